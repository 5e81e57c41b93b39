/*
 * Dialog button handler for a withdraw confirmation. It opens the password modal with the show
 * animation from Withdraw, then wires the modal's commission button to
 * WithdrawDeleteButtonListener, which reads this object's public fields.
 */
package com.example.fourdliveresults.functions

import android.app.Activity
import android.content.DialogInterface
import android.widget.Button
import com.example.fourdliveresults.R
import com.example.fourdliveresults.Withdraw

internal class WithdrawConfirmListener(
    val buildInflater: BuildInflater,
    val context: Activity,
    val activityId: String,
    val statusColor: String
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        val common = Common()
        common.loadShowModalPassword(context, Withdraw.animShowGlobal)

        val buttonCommission = context.findViewById<Button>(R.id.keyinPasswordCommission)
        // Each confirmation replaces the button's previous listener, so only the latest activityId
        // and statusColor are used.
        buttonCommission.setOnClickListener(WithdrawDeleteButtonListener(this))
    }
}
