/*
 * On each click, passes the held activity and transferId to buildInflater.transfercallDetail to
 * build the transfer detail. The transfer id is fixed at construction, so each transfer row needs
 * its own listener.
 */
package com.example.fourdliveresults.functions

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

class TransferClickListener(private val transferId: String, private val buildInflater: BuildInflater, private val layoutInflater: LayoutInflater, private val context: Activity, private val listAction: List<String>, private val transferGrid: LinearLayout) : View.OnClickListener {
    override fun onClick(v: View?) {
        // build Transfer Detail
        buildInflater.transfercallDetail(context,transferId)
    }

}
