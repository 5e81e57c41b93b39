/*
 * Builds one row per cart label from the activity_buy_ticket_cart_item layout. It reads the
 * BetCheckout at the same position, so game_digits must be at least as long as labels. For that
 * entry it gathers the game names and bet numbers into local lists, then returns the inflated row.
 */
package com.example.fourdliveresults.functions

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.RelativeLayout
import com.example.fourdliveresults.R
import com.example.fourdliveresults.models.BetCheckout

class GridItemOrderCart (
    private val context: Activity,
    private val progressBar: RelativeLayout,
    private val labels: ArrayList<String>,
    private val game_digits: List<BetCheckout>
): ArrayAdapter<String>(context, R.layout.activity_buy_ticket_cart_item, labels) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val layoutInflater = context.layoutInflater
        // A fresh row is inflated on every call, and convertView is not reused.
        val rowView = layoutInflater.inflate(R.layout.activity_buy_ticket_cart_item, null)
        val entry = game_digits[position]
        val game_list: ArrayList<String> = arrayListOf()
        val digit_list: ArrayList<Any> = arrayListOf()

        for (game in entry.list_game) {
            game_list.add(game.name)
        }
        for (bet in entry.bet) {
            digit_list.add(bet.data.number)
        }

        return rowView
    }
}
