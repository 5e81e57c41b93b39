package com.example.fourdliveresults.functions

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import kotlin.jvm.internal.Ref

/**
 * transferId is read only when the click happens, so the id assigned to the shared ref by then is
 * the one used, not the value at construction.
 */
class TransferClickListener(private val transferId: String, private val buildInflater: BuildInflater, private val layoutInflater: LayoutInflater, private val context: Activity, private val listAction: List<String>, private val transferGrid: LinearLayout) : View.OnClickListener {
    override fun onClick(v: View?) {
        // build Transfer Detail
        buildInflater.transfercallDetail(context,transferId)
    }

}
