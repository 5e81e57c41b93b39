/*
 * Builds one row per bet-history entry, showing the draw number, date, time, status and total
 * taken from five parallel lists at the same position. The row count comes from dates, so every
 * other list needs an entry at each date index. The status text picks the status background
 * colour, and an empty draw number hides its field.
 */
package com.example.fourdliveresults.functions

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.example.fourdliveresults.R

import java.util.ArrayList

class GridItemHistoryList (private val context: Activity, private val draw_numbers: ArrayList<String> ,private val dates: ArrayList<String> ,private val times: ArrayList<String>,
                           private val bet_status: ArrayList<String>, private val totals: ArrayList<String>) :

    ArrayAdapter<String>(context, R.layout.activity_history_list_item, dates) {
    public override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val layoutInflater = context.layoutInflater
        val rowView = layoutInflater.inflate(R.layout.activity_history_list_item, null)

        val arrDrawNumber    = rowView.findViewById(R.id.historyItemDrawNumber) as TextView
        val arrDate         = rowView.findViewById(R.id.historyItemDate) as TextView
        val arrTime         = rowView.findViewById(R.id.historyItemTime) as TextView
        val arrStatus         = rowView.findViewById(R.id.historyItemStatus) as TextView
        val arrTotal        = rowView.findViewById(R.id.historyItemTotal) as TextView
        val status = bet_status[position]
        val draw_number = draw_numbers[position]

        arrDate.text        = dates[position]
        arrTime.text        = times[position]
        arrStatus.text       = status
        arrTotal.text        = totals[position]
        // An empty draw number sets the view to GONE, so it takes no space in the row instead of
        // leaving a blank gap.
        if(draw_number != ""){
            arrDrawNumber.text   = draw_number
        }else{
            arrDrawNumber.visibility = View.GONE
        }
        // Lowercasing lets "WIN", "Win" and "win" reach the same branch. "win", "won" and
        // "winning" share one green, and a status not listed here keeps the layout's background.
        when (status.lowercase()) {
            "void" -> {
                arrStatus.setBackgroundColor(Color.parseColor("#b22b30"))
            }
            "win" -> {
                arrStatus.setBackgroundColor(Color.parseColor("#008975"))
            }
            "won" -> {
                arrStatus.setBackgroundColor(Color.parseColor("#008975"))
            }
            "winning" -> {
                arrStatus.setBackgroundColor(Color.parseColor("#008975"))
            }
            "lose" -> {
                arrStatus.setBackgroundColor(Color.parseColor("#2f2e2a"))
            }
        }

        return rowView
    }
}
