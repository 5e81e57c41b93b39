/*
 * Binds five parallel lists of receipt data to rows of a list or grid view. Each position's logo,
 * number, game name, total and date fill one inflated row, and Picasso loads the logo image
 * asynchronously.
 */
package com.example.fourdliveresults.functions

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.example.fourdliveresults.GlobalData
import com.example.fourdliveresults.R
import com.squareup.picasso.Picasso
import java.util.ArrayList

/**
 * The row count comes from numbers, which is passed to the superclass. The other four lists are
 * read at the same index, so each must be at least as long.
 */
class GridItemReceipt  (
    private val context: Activity,
    private val logos: ArrayList<String>,
    private val numbers: ArrayList<String>,
    private val dates: ArrayList<String>,
    private val game_names: ArrayList<String>,
    private val game_totals: ArrayList<String>,
) : ArrayAdapter<String>(context, R.layout.activity_buy_ticket_result_items, numbers) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val inflater: LayoutInflater = context.layoutInflater
        // A new row is inflated on every call, and convertView is never reused.
        val rowView = inflater.inflate(R.layout.activity_buy_ticket_result_items, null)
        val number = rowView.findViewById(R.id.receiptNumber) as TextView
        val total = rowView.findViewById(R.id.receiptTotal) as TextView
        val game = rowView.findViewById(R.id.receiptGame) as TextView
        val date = rowView.findViewById(R.id.receiptDate) as TextView
        val logo = rowView.findViewById(R.id.receiptLogo) as ImageView
        Picasso.get().load(GlobalData().img_url + logos[position]).into(logo)
        number.text = numbers[position]
        game.text = "[" + game_names[position] + "]"
        total.text = game_totals[position]
        date.text = dates[position]
        return rowView
    }
}
