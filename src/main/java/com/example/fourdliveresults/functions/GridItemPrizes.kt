/*
 * Shows one row per prize package. Each row has the package name and two nested grids: the
 * package's game names, and its prize types with their per-game amounts. The editable flag passes
 * from here to GridItemPrizeAmount and on to GridItemPrizeAmountPrice, so one setting switches
 * every amount in the tree between text and spinners.
 */
package com.example.fourdliveresults.functions

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.example.fourdliveresults.R
import com.example.fourdliveresults.models.PrizePackages

class GridItemPrizes(private val context: Activity, private val data: List<PrizePackages>, private val editable: Boolean) :
    ArrayAdapter<PrizePackages>(context, R.layout.grid_item_prize, data) {
    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val inflater = context.layoutInflater
        val rowView = inflater.inflate(R.layout.grid_item_prize, null)
        val tvTitle = rowView.findViewById<TextView>(R.id.prizeDigit)

        tvTitle.text = data[position].name

        // The games grid always uses a read-only adapter, whatever the editable setting.
        val gamesAdapter = GridItemPrizeGames(context, data[position].packageGame)
        val gamesGrid = rowView?.findViewById<GridViewDrawDate>(R.id.prizeGamesGrid)
        gamesGrid!!.adapter = gamesAdapter

        // Only this branch gets the editable flag, because only amounts can be chosen.
        val gridAdapter = GridItemPrizeAmount(context, data[position].packageType, editable)
        val priceGrid = rowView?.findViewById<GridViewDrawDate>(R.id.prizeAmountGrid)
        priceGrid!!.adapter = gridAdapter

        return rowView
    }
}
