/*
 * Turns a list of game names into header rows, inflating activity_buy_ticket_cart_header anew for
 * each position without reusing convertView.
 */
package com.example.fourdliveresults.functions

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.example.fourdliveresults.R

class GridItemOrderCartHeader (
    private val context: Activity,
    private val games: ArrayList<String>
): ArrayAdapter<String>(context, R.layout.activity_buy_ticket_cart_header, games) {
    /**
     * Each header row shows one game name.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val layoutInflater = context.layoutInflater
        val rowView = layoutInflater.inflate(R.layout.activity_buy_ticket_cart_header, null)
        val resultTableHeader: TextView = rowView.findViewById(R.id.orderCartHeaderGame)
        // The name at this position is set as given, so an empty entry produces an empty header.
        resultTableHeader.text = games[position]
        return rowView
    }
}
