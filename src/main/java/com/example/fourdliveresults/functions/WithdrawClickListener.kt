/*
 * On each click, passes the held activity and withdrawId to buildInflater.withdrawcallDetail to
 * build the withdraw detail. The withdraw id is fixed at construction, so each withdraw row needs
 * its own listener.
 */
package com.example.fourdliveresults.functions

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

class WithdrawClickListener(private val withdrawId: String, private val buildInflater: BuildInflater, private val layoutInflater: LayoutInflater, private val context: Activity, private val listAction: List<String>, private val withdrawGrid: LinearLayout) : View.OnClickListener {
    override fun onClick(v: View?) {

        // build withdraw Detail
        buildInflater.withdrawcallDetail(context,withdrawId)
    }
}
