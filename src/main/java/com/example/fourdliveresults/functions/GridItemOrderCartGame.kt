/*
 * Shows one total per row and colours it with colorAccent when the status at the same index is
 * "win", "won" or "winning". The comparison ignores case, and status must be at least as long as
 * totals.
 */
package com.example.fourdliveresults.functions

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.example.fourdliveresults.R

class GridItemOrderCartGame (
    private val context: Activity,
    private val totals: ArrayList<String>,
    private val status: ArrayList<String>
): ArrayAdapter<String>(context, R.layout.activity_buy_ticket_cart_item_game, totals) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val layoutInflater = context.layoutInflater
        val rowView = layoutInflater.inflate(R.layout.activity_buy_ticket_cart_item_game, null)
        val entry = status[position]
        val totalField: TextView = rowView.findViewById(R.id.orderCartGameTotal)

        totalField.text = totals[position]

        // lowercase() lets "WON" and "Won" match as well. Any other status, including an empty
        // one, keeps the layout's default colour.
        when (entry.lowercase()) {
            "win", "won", "winning" -> {
                totalField.setTextColor(context.resources.getColor(R.color.colorAccent))
            }
            else -> {
            }
        }

        return rowView
    }
}
