/*
 * Lists draw dates as text rows and marks the row whose id equals selectedDateId with an accent
 * background and white bold text. title and listDateId are read at the same position, so they must
 * be aligned, and the count comes from title.
 */
package com.example.fourdliveresults.functions

import android.app.Activity
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.example.fourdliveresults.R

class GridItemDrawDate (private val context: Activity, private val title :Array<String>, private val listDateId: Array<String>, private val selectedDateId: String) :
    ArrayAdapter<String>(context, R.layout.listview_draw_date, title) {
    public override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val layoutInflater = context.layoutInflater
        val rowView = layoutInflater.inflate(R.layout.listview_draw_date, null)

        val arr_title         = rowView.findViewById(R.id.drawDateItem) as TextView

        arr_title.text       = title[position]

        // Ids are compared as strings; unmatched rows keep the layout's default style, and
        // repeated ids would mark several rows.
        if(listDateId[position] == selectedDateId){
            rowView.findViewById<TextView>(R.id.drawDateItem).setBackgroundColor(context.resources.getColor(R.color.colorAccent))
            rowView.findViewById<TextView>(R.id.drawDateItem).setTextColor(context.resources.getColor(R.color.colorWhite))
            rowView.findViewById<TextView>(R.id.drawDateItem).setTypeface(null, Typeface.BOLD)
        }

        return rowView
    }
}
