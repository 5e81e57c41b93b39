/*
 * Shows each company as a grid cell with a title and an image loaded straight from the URL in img,
 * and highlights the cells whose id appears in listSelectedCompany. title, img and listCompanyId
 * are indexed by the same position, so they must stay aligned. When the selection is empty no
 * colour or typeface is set, and every cell keeps its layout defaults.
 */
package com.example.fourdliveresults.functions

import android.app.Activity
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.example.fourdliveresults.R
import com.squareup.picasso.Picasso

import java.util.ArrayList

/**
 * The superclass is handed activity_meaning_result, but getView inflates grid_item_company itself,
 * so the base adapter uses only title, for the count.
 */
class GridItemCompany (private val context: Activity, private val title: ArrayList<String>, private val img: ArrayList<String>, private val listCompanyId: ArrayList<String>, private val listSelectedCompany: ArrayList<String>) :
    ArrayAdapter<String>(context, R.layout.activity_meaning_result, title) {
    public override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val layoutInflater = context.layoutInflater
        val rowView = layoutInflater.inflate(R.layout.grid_item_company, null)

        val companyItemTitle         = rowView.findViewById(R.id.grdItemCompanyText) as TextView
        val companyItemImg          = rowView.findViewById(R.id.grdItemCompanyImg) as ImageView
        val companyItemWrapper       = rowView.findViewById(R.id.grdItemCompanyWrapper) as LinearLayout

        companyItemTitle.text       = title[position]
        Picasso.get().load(img[position]).into(companyItemImg)

        // Skipped for an empty selection, so cells then keep the layout's look rather than the
        // explicit white unselected style below.
        if(listSelectedCompany.isNotEmpty()){
            // indexOf gives -1 when the id is absent: with selection ["3"] and id "5" the result
            // is -1, so the cell gets white, dark grey and normal weight.
            val itemInIndex = listSelectedCompany.indexOf(listCompanyId[position])
            if(itemInIndex < 0){
                companyItemWrapper.setBackgroundColor(context.resources.getColor(R.color.colorWhite))
                companyItemTitle.setTextColor(context.resources.getColor(R.color.colorDarkGrey))
                companyItemTitle.setTypeface(null, Typeface.NORMAL)
            }
            else{
                companyItemWrapper.setBackgroundColor(context.resources.getColor(R.color.colorAccent))
                companyItemTitle.setTextColor(context.resources.getColor(R.color.colorWhite))
                companyItemTitle.setTypeface(null, Typeface.BOLD)
            }
        }

        return rowView
    }
}
