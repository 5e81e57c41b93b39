/*
 * Fills each invoice-detail row with a logo that Picasso loads from its URL, plus number, game,
 * date and total text, all read from parallel lists at the same position. The item count comes
 * from logos, so every other list needs an entry at each logo index.
 */
package com.example.fourdliveresults.functions

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.example.fourdliveresults.R
import com.squareup.picasso.Picasso

import java.util.ArrayList

class GridItemInvoiceResultDetail (private val context: Activity, private val logos :ArrayList<String>, private val numbers:ArrayList<String>, private val games:ArrayList<String>, private val dates:ArrayList<String>, private val totals:ArrayList<String>) :
    ArrayAdapter<String>(context, R.layout.activity_invoice_result_detail_item, logos) {
    public override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val layoutInflater = context.layoutInflater
        // A new row is inflated with a null parent on each call, and convertView is ignored.
        val rowView = layoutInflater.inflate(R.layout.activity_invoice_result_detail_item, null)

        val invoiceLogo         = rowView.findViewById(R.id.invoiceDetailLogo) as ImageView
        val invoiceNumber        = rowView.findViewById(R.id.invoiceDetailNumber) as TextView
        val invoiceGame          = rowView.findViewById(R.id.invoiceDetailGame) as TextView
        val invoiceTotal         = rowView.findViewById(R.id.invoiceDetailTotal) as TextView
        val invoiceDate          = rowView.findViewById(R.id.invoiceDetailDate) as TextView

        // Picasso loads the image asynchronously, so the logo can appear after the row is already
        // shown.
        Picasso.get().load(logos[position]).into(invoiceLogo)
        invoiceNumber.text     = numbers[position]
        // The game name is wrapped in square brackets, so "4D" is shown as "[4D]".
        invoiceGame.text       = "["+games[position]+"]"
        invoiceDate.text       = dates[position]
        invoiceTotal.text       = totals[position]

        return rowView
    }
}
