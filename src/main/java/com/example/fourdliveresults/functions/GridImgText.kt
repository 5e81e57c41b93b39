/*
 * Fills each grid cell with a title, a description and an image that Picasso fetches from
 * GlobalData's base_url joined to the cell's image path, reading all three lists at the same
 * position. Tapping a cell starts BuyTicket and passes the title as the "BuyTicket.number" extra,
 * or starts Login instead when the stored user id is "0". Either way the existing task is cleared
 * first.
 */
package com.example.fourdliveresults.functions

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.example.fourdliveresults.BuyTicket
import com.example.fourdliveresults.GlobalData
import com.example.fourdliveresults.Login
import com.example.fourdliveresults.R
import com.example.fourdliveresults.storage.SharedPrefManager
import com.squareup.picasso.Picasso

import java.util.ArrayList

/**
 * The base adapter takes its item count from title alone, so img and desc need an entry at every
 * title index or getView throws IndexOutOfBoundsException.
 */
class GridImgText (private val context: Activity, private val title :ArrayList<String>, private val img :ArrayList<String>, private val desc:ArrayList<String>) :
    ArrayAdapter<String>(context, R.layout.activity_meaning_result, title) {
    public override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val layoutInflater = context.layoutInflater
        // A fresh row is inflated on every call and convertView is never reused, so scrolling
        // recreates every cell's views.
        val rowView = layoutInflater.inflate(R.layout.activity_meaning_result, null)

        val arr_title         = rowView.findViewById(R.id.grdMeaningItemText) as TextView
        val arr_desc          = rowView.findViewById(R.id.grdMeaningItemDesc) as TextView
        val arr_img           = rowView.findViewById(R.id.grdMeaningItemImg) as ImageView
        val arr_wrapper       = rowView.findViewById(R.id.grdMeaningWrapper) as RelativeLayout

        arr_title.text       = title[position]
        arr_desc.text        = desc[position]

        // The image path is appended to base_url with no separator, so one of the two must already
        // carry the joining slash.
        Picasso.get().load(GlobalData().base_url+img[position]).into(arr_img)

        arr_wrapper.setOnClickListener(){
            var buyTicketIntent = Intent(context, BuyTicket::class.java)

            // A user id of "0" means nobody is logged in, so go to login instead
            var shared = SharedPrefManager.getInstance(context)
            if(shared.user.id.toString() == "0"){
                buyTicketIntent = Intent(context, Login::class.java)
            }

            // CLEAR_TASK together with NEW_TASK makes the target the root of a new task, so Back
            // cannot return to this grid.
            buyTicketIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            buyTicketIntent.putExtra("BuyTicket.number", title[position])

            context.startActivity(buyTicketIntent)
        }

        return rowView
    }
}
