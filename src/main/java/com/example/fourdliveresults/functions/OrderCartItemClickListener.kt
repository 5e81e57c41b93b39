/*
 * Click listener for one cart row. A click deletes that row's bet through BuildInflater, handing
 * over the activity, the progress bar, the clicked row view and its BetCheckoutList entry.
 */
package com.example.fourdliveresults.functions

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.example.fourdliveresults.models.BetCheckoutList

class OrderCartItemClickListener(val viewItemNumber: View, val betNumber: BetCheckoutList, val historyResultItemNumbers: LinearLayout, val buildInflater: BuildInflater, val gameDigits: List<*>, val idx: Int, val labels: List<String>, val layoutInflater: LayoutInflater, val historyResultItems: LinearLayout, val context: Activity, val progressBar: RelativeLayout) : View.OnClickListener {
    override fun onClick(view: View?) {
        buildInflater.deleteCart(context, progressBar, viewItemNumber, betNumber)
    }

}
