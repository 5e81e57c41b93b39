/*
 * Shows one row per prize type, with the type's name as a title above a nested grid of per-game
 * amounts. The editable flag is passed unchanged to that inner grid, which decides whether amounts
 * are shown as text or as a selectable spinner.
 */
package com.example.fourdliveresults.functions

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.example.fourdliveresults.R
import com.example.fourdliveresults.models.PrizePackageTypes

class GridItemPrizeAmount(private val context: Activity, private val data: List<PrizePackageTypes>, private val editable: Boolean) :
    ArrayAdapter<PrizePackageTypes>(context, R.layout.grid_item_prize_amount, data) {
    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val inflater = context.layoutInflater
        val rowView = inflater.inflate(R.layout.grid_item_prize_amount, null)
        val titleTextView = rowView.findViewById<TextView>(R.id.prizeTitle)
        titleTextView.text = data[position].name
        // A type with an empty name is hidden but still takes a position in the adapter.
        if (data[position].name.equals("")){
            rowView.visibility = View.GONE
        }
        // Each row gets its own inner adapter over that type's packageGame list.
        val gridAdapter = GridItemPrizeAmountPrice(context, data[position].packageGame, editable)
        val priceGrid = rowView?.findViewById<GridViewDrawDate>(R.id.prizeAmountPriceGrid)
        priceGrid!!.adapter = gridAdapter
        return rowView
    }
}
