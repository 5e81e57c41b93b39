/*
 * When the dialog button is pressed, shows the password modal with InvoiceList's shared animation
 * and points the modal's confirm button at an InvoiceDeleteClickListener. That listener gets this
 * object and reads its fields only when the user confirms.
 */
package com.example.fourdliveresults.functions

import android.app.Activity
import android.content.DialogInterface
import android.widget.Button
import com.example.fourdliveresults.InvoiceList
import com.example.fourdliveresults.R

class InvoiceLoadDeleteDialogListener(val buildInflater: BuildInflater, val context: Activity, val activityId: String, val statusColor: String): DialogInterface.OnClickListener{

    override fun onClick(dialog: DialogInterface?, which: Int) {
        Common().loadShowModalPassword(context, InvoiceList.animShowGlobal)

        // Looked up only after the modal is shown. The button must be in this activity's views by
        // then.
        val modalConfirmVoidButton = context.findViewById<Button>(R.id.modalConfirmVoidButton)

        modalConfirmVoidButton.setOnClickListener(
            InvoiceDeleteClickListener(this)
        )
    }
}
