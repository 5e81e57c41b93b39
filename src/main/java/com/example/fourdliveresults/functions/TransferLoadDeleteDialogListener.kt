/*
 * When the dialog button is pressed, shows the password modal with Transfer's shared animation and
 * points its confirm button at a TransferDeleteClickListener. That listener reads this object's
 * fields when the user confirms.
 */
package com.example.fourdliveresults.functions

import android.app.Activity
import android.content.DialogInterface
import android.widget.Button
import com.example.fourdliveresults.R
import com.example.fourdliveresults.Transfer

class TransferLoadDeleteDialogListener(val buildInflater: BuildInflater, val context: Activity, val activityId: String, val statusColor: String): DialogInterface.OnClickListener{

    override fun onClick(dialog: DialogInterface?, which: Int) {
        Common().loadShowModalPassword(context, Transfer.animShowGlobal)

        val modalConfirmVoidButton = context.findViewById<Button>(R.id.modalConfirmVoidButton)

        modalConfirmVoidButton.setOnClickListener(TransferDeleteClickListener(this))
    }
}
