/*
 * Shows order-history rows in read-only form: each row has the bet number from numbers and the
 * company logo from the matching bet entry. It has no delete control and makes no network call.
 * The two lists must stay aligned by index.
 */
package com.example.fourdliveresults.functions

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.example.fourdliveresults.R
import com.example.fourdliveresults.models.BetCheckoutList
import com.squareup.picasso.Picasso

/**
 * numbers drives the row count through ArrayAdapter, so bet needs an entry at every index numbers
 * has.
 */
class GridItemOrderHistoryNumber(private val context: Activity, private val numbers: ArrayList<String>, private val bet: List<BetCheckoutList>, private val parent: View) :
    ArrayAdapter<String>(context, R.layout.activity_history_item_number, numbers) {

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val inflater = context.layoutInflater
        val rowView = inflater.inflate(R.layout.activity_history_item_number, null)
        val listItem = numbers[position]
        val item = bet[position]
        val drawDatesArr = ArrayList<String>()
        val logoImageView = rowView.findViewById<ImageView>(R.id.orderCartCompanyLogo)
        val numberTextView = rowView.findViewById<TextView>(R.id.orderCartNumber)

        numberTextView.text = listItem
        // Picasso fills the logo asynchronously after the row is returned.
        Picasso.get().load(item.data.logo).into(logoImageView);
        for (arr in item.date) {
            drawDatesArr.add(arr.name)
        }

        return rowView
    }
}
