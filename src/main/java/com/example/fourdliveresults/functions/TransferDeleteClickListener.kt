/*
 * On confirm, passes the owning dialog listener's context, activity id and status colour to its
 * BuildInflater's transfer delete.
 */
package com.example.fourdliveresults.functions

import android.view.View

class TransferDeleteClickListener(val owner: TransferLoadDeleteDialogListener): View.OnClickListener {
    override fun onClick(v: View?) {
        owner.buildInflater.transferDelete(
            owner.context,
            owner.activityId,
            owner.statusColor
        )
    }
}
