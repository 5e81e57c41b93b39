/*
 * Sends a click on the modal button to doWithdrawDelete, using the confirming listener's context,
 * activityId and statusColor.
 */
package com.example.fourdliveresults.functions

import android.view.View

internal class WithdrawDeleteButtonListener(private val listener: WithdrawConfirmListener) : View.OnClickListener {
    override fun onClick(v: View) {
        listener.buildInflater.doWithdrawDelete(listener.context, listener.activityId, listener.statusColor)
    }
}
