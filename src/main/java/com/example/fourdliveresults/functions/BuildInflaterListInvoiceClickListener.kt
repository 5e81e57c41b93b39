/*
 * Opens an invoice's detail on tap by passing the activity and invoice id to
 * BuildInflater.invoicecallDetail; the other constructor values are kept but not read.
 */
package com.example.fourdliveresults.functions

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class BuildInflaterListInvoiceClickListener(val invoiceId: String,val buildInflater: BuildInflater,val layoutInflater: LayoutInflater,val listAction: List<String>,val context: Activity,val invoiceListGrid: LinearLayout): View.OnClickListener {
    override fun onClick(v: View) {
        buildInflater.invoicecallDetail(context,invoiceId)
    }
}
