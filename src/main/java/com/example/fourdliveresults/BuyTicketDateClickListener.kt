/*
 * Toggles one draw date in BuyTicket's listSelectedDate when tapped and restyles the date's
 * TextView. A selected date gets an accent background, white bold text, and a deselected date
 * returns to grey with the default colour and normal weight. Nothing else is reloaded here, so the
 * date list changes but no other part of the screen does.
 */
package com.example.fourdliveresults

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class BuyTicketDateClickListener(private var drawDateItem: TextView,
                                 private var dateId: Ref.ObjectRef<String>,
                                 private var buyTicket: BuyTicket,
                                 private var layoutInflater: Ref.ObjectRef<LayoutInflater?>,
                                 private val context: BuyTicket,
                                 private var drawDateList: Ref.ObjectRef<ArrayList<String?>>,
                                 private var idx: Ref.IntRef,
                                 private var viewList: Ref.ObjectRef<View?>,
                                 private var buyTicketListDate: Ref.ObjectRef<LinearLayout?>
): OnClickListener {
    override fun onClick(v: View?) {

        // The TextView given at construction is styled, not the clicked view v.
        val dateViewItem = drawDateItem
        val date_id = dateId.element

        // An absent date is added and a present one removed, so tapping twice restores both the
        // list and the style.
        if(buyTicket.listSelectedDate.indexOf(date_id) < 0) {


                buyTicket.listSelectedDate.add(date_id)
                dateViewItem.setBackgroundColor(context.resources.getColor(R.color.colorAccent))
                dateViewItem.setTextColor(context.resources.getColor(R.color.colorWhite))
                dateViewItem.setTypeface(null, Typeface.BOLD)

        }else {
                buyTicket.listSelectedDate.remove(date_id)
                dateViewItem.setBackgroundColor(context.resources.getColor(R.color.colorGrey))
                dateViewItem.setTextColor(context.resources.getColor(R.color.colorDefault))
                dateViewItem.setTypeface(null, Typeface.NORMAL)
        }

    }

}
