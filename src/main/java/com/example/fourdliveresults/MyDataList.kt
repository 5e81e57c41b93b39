/*
 * List adapter that shows each string in a listview_datalist row and alternates background shades
 * by position to give striped rows.
 */
package com.example.fourdliveresults

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class MyDataList(private val context: Activity,
                 private val title: ArrayList<String>)
    : ArrayAdapter<String>(context, R.layout.listview_datalist, title) {

    /**
     * A new row is inflated on every call and the recycled view is ignored. Odd positions get the
     * light grey shade and even ones white, so position 3 is grey and position 4 is white.
     */
    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val inflater = context.layoutInflater
        val rowView = inflater.inflate(R.layout.listview_datalist, null)
        val Content = rowView.findViewById(R.id.datalist_content) as TextView
        Content.text = title[position]
        if ( (position % 2) == 1 ) {
            rowView.setBackgroundColor(Color.parseColor("#f9f9f9"))
        }
        else {
            rowView.setBackgroundColor(Color.parseColor("#FFFFFF"))
        }
        return rowView
    }
}
