/*
 * Adapter that pairs each title with the drawable resource at the same index in imgid and draws
 * each pair with the grid_item_draw_date layout.
 */
package com.example.fourdliveresults

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

class MyListMenu(private val context: Activity,
               private val title: Array<String?>,
               private val imgid: Array<Int?>)
    : ArrayAdapter<String>(context, R.layout.grid_item_draw_date, title) {

    /**
     * Inflates a fresh row on every call. imgid must be at least as long as title and hold no null
     * at any shown position, because each entry is force-unwrapped.
     */
    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val inflater = context.layoutInflater
        val rowView = inflater.inflate(R.layout.grid_item_draw_date, null)
        val title= rowView.findViewById(R.id.title) as TextView
        val icon= rowView.findViewById(R.id.icon) as ImageView
        title.text = this.title[position]
        icon.setImageResource(imgid[position]!!)
        return rowView
    }
}
