package com.example.fourdliveresults.functions

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class BuildInflaterListInvoiceClickListener(val invoiceId: Ref.ObjectRef<Any?>,val buildInflater: BuildInflater,val layoutInflater: LayoutInflater,val listAction: Ref.ObjectRef<Any?>,val context: Activity,val invoiceListGrid: LinearLayout): View.OnClickListener {
    override fun onClick(v: View) {
        // The id is read when clicked; the cast throws if the element is not a String.
        buildInflater.invoicecallDetail(context,(invoiceId.element as String))
    }
}
