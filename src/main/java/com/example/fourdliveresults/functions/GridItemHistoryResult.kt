/*
 * Inflates a cart-item row for each label and, for the BetCheckout at the same position, collects
 * its game names and bet numbers into local lists. The count comes from labels while game_digits
 * is indexed by the same position, so it needs at least as many entries.
 */
package com.example.fourdliveresults.functions

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.example.fourdliveresults.R
import com.example.fourdliveresults.models.BetCheckout
import com.example.fourdliveresults.models.BetCheckoutList
import com.example.fourdliveresults.models.Game

import java.util.ArrayList

class GridItemHistoryResult (private val context: Activity, private val labels :ArrayList<String>, private val game_digits:List<BetCheckout>) :
    ArrayAdapter<String>(context, R.layout.activity_buy_ticket_cart_item, labels) {
    public override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val layoutInflater = context.layoutInflater
        val rowView = layoutInflater.inflate(R.layout.activity_buy_ticket_cart_item, null)
        val betData = game_digits[position]
        val game_names: ArrayList<String?> = ArrayList()
        val game_numbers: ArrayList<String?> = ArrayList()
        // list_game is nullable and force-unwrapped here, so a BetCheckout without it throws
        // NullPointerException.
        for (games: Game in betData.list_game!!) {
            game_names.add(games.name)
        }
        for (bets: BetCheckoutList in betData.bet) {
            game_numbers.add(bets.data.number)
        }

        return rowView
    }
}
