package com.example.fourdliveresults

import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

/**
 * Runs on the UI thread to show the socket failure text, switch printing off and warn that the
 * printer is unreachable.
 */
class HistoryResultNavigationPrintFailure(private val outer: HistoryResultNavigationSocketCallback, private var result: HashMap<String, Any>): Runnable {
    override fun run() {
        val printInfo: TextView = outer.outer.outer.outer.findViewById(R.id.printInfo)
        // The map's "text" entry is shown as is; a missing entry prints as "null".
        printInfo.text = result.get("text").toString()

        val switchButton: Switch = outer.outer.outer.outer.findViewById(R.id.printSwitch)
        switchButton.isChecked = false

        Toast.makeText(outer.outer.outer.outer, outer.outer.outer.outer.resources.getString(
                R.string.alert_cannot_connect_to_printer), Toast.LENGTH_SHORT).show()
    } // end run
}
