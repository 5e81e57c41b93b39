/*
 * Lists the game names of a prize package, one text row per PrizePackageGames entry.
 */
package com.example.fourdliveresults.functions

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.example.fourdliveresults.R
import com.example.fourdliveresults.models.PrizePackageGames

class GridItemPrizeGames(private val context: Activity, private val data: List<PrizePackageGames>) :
    ArrayAdapter<PrizePackageGames>(context, R.layout.grid_item_prize_games, data) {
    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val inflater = context.layoutInflater
        val rowView = inflater.inflate(R.layout.grid_item_prize_games, null)
        val gameNameTextView = rowView.findViewById<TextView>(R.id.prizeGameName)

        // Only game_name is shown; the other fields of the entry are not used here.
        gameNameTextView.text = data[position].game_name

        return rowView
    }
}
