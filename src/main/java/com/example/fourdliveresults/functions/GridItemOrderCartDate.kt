/*
 * Produces one row per cart date, showing the date text. It reads the BetDate at the same index,
 * converts each total string to a Double and passes it through Common().formatNumber, whose
 * callback appends the formatted text to a local list. The bet statuses are copied into a second
 * local list.
 */
package com.example.fourdliveresults.functions

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.example.fourdliveresults.R
import com.example.fourdliveresults.models.BetDate

class GridItemOrderCartDate (
    private val context: Activity,
    private val dates: ArrayList<String>,
    private val betDates: ArrayList<BetDate>
): ArrayAdapter<String>(context, R.layout.activity_buy_ticket_cart_item_date, dates) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val layoutInflater = context.layoutInflater
        val rowView = layoutInflater.inflate(R.layout.activity_buy_ticket_cart_item_date, null)
        // betDates must be at least as long as dates, since both are read at the same position.
        val entry = betDates[position]
        val total_value: ArrayList<String> = arrayListOf()
        val total_status: ArrayList<String> = arrayListOf()
        val dateLabel: TextView = rowView.findViewById(R.id.orderCartDate)

        dateLabel.text = dates[position]

        for (t in entry.total) {
            val t_value = t.toDouble()
            Common().formatNumber(t_value) {
                total_value.add(it)
            }
        }

        for (s in entry.bet_status) {
            total_status.add(s)
        }

        return rowView
    }
}
