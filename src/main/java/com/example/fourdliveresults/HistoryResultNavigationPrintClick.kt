/*
 * A print-button click handler: when the print switch is on, it asks HistoryResult.getBtPrint for
 * a socket connection and passes a HistoryResultNavigationSocketCallback that holds this click;
 * when the switch is off, it only shows a not-connected toast.
 */
package com.example.fourdliveresults

import android.view.View
import android.widget.Switch
import android.widget.Toast

/**
 * listener stays public because the socket callback and the failure runnable reach HistoryResult
 * through printClick.listener.
 */
class HistoryResultNavigationPrintClick(val listener: HistoryResultNavigationListener): View.OnClickListener {
    override fun onClick(v: View?) {
        // PRINT FUNCTIONALITY
        val switchButton: Switch = listener.historyResult.findViewById(R.id.printSwitch)
        if (switchButton.isChecked) {

            // CONNECT SOCKET
            HistoryResult.getBtPrint(listener.historyResult)
                    .socketConnect(HistoryResultNavigationSocketCallback(this))

        } else {
            Toast.makeText(listener.historyResult, listener.historyResult.resources.getString(
                    R.string.alert_bluetooth_not_conneted), Toast.LENGTH_SHORT).show()
        }
    }
}
