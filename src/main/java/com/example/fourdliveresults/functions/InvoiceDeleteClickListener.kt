/*
 * On click, passes the owning dialog listener's context, activity id and status colour to its
 * BuildInflater's invoice delete.
 */
package com.example.fourdliveresults.functions

import android.view.View

class InvoiceDeleteClickListener(val owner: InvoiceLoadDeleteDialogListener): View.OnClickListener {
    override fun onClick(v: View?) {
        owner.buildInflater.doInvoiceDelete(
            owner.context,
            owner.activityId,
            owner.statusColor
        )
    }
}
