/*
 * A runnable that reports a failed printer connection: it writes the map's "text" entry into
 * printInfo, turns the print switch off and shows a cannot-connect toast.
 */
package com.example.fourdliveresults

import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

class HistoryResultNavigationPrintFailure(private val socketCallback: HistoryResultNavigationSocketCallback, private var result: HashMap<String, Any>): Runnable {
    override fun run() {
        val printInfo: TextView = socketCallback.printClick.listener.historyResult.findViewById(R.id.printInfo)
        // If the map has no "text" key, get returns null and toString writes the word "null".
        printInfo.text = result.get("text").toString()

        val switchButton: Switch = socketCallback.printClick.listener.historyResult.findViewById(R.id.printSwitch)
        // With the switch off, the next print click takes the not-connected toast branch instead
        // of connecting again.
        switchButton.isChecked = false

        Toast.makeText(socketCallback.printClick.listener.historyResult, socketCallback.printClick.listener.historyResult.resources.getString(
                R.string.alert_cannot_connect_to_printer), Toast.LENGTH_SHORT).show()
    } // end run
}
