/*
 * Fills the inner logo grid of a next-draw cell. Each entry in companies is an image location
 * handed to Picasso, which loads it into the cell's ImageView.
 */
package com.example.fourdliveresults.functions

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import com.example.fourdliveresults.R
import com.squareup.picasso.Picasso

class GridItemNextDrawCompany (
    private val context: Activity,
    private val companies: ArrayList<String>
): ArrayAdapter<String>(context, R.layout.grid_item_next_draw_company, companies) {
    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val layoutInflater = context.layoutInflater
        val rowView = layoutInflater.inflate(R.layout.grid_item_next_draw_company, null)
        val companyLogo: ImageView = rowView.findViewById(R.id.nextDrawItemCompanyLogo)

        // Loading is asynchronous, so the row is returned before the image arrives and Picasso
        // fills the view later.
        Picasso.get().load(companies[position]).into(companyLogo)

        return rowView
    }
}
