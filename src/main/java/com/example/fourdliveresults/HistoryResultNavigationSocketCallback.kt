package com.example.fourdliveresults

import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

/**
 * Handles the Bluetooth socket result: an explicit false "success" reports failure, and anything
 * else, including a missing key, prints.
 */
class HistoryResultNavigationSocketCallback(val outer: HistoryResultNavigationPrintClick): Function1<HashMap<String, Any>, Unit> {
    override fun invoke(result: HashMap<String, Any>) {
        if (result.get("success") == false) {
            // BtPrint runs the callback on the main thread; the failure still goes through
            // runOnUiThread, which then runs it at once.
            outer.outer.outer.runOnUiThread(HistoryResultNavigationPrintFailure(this, result))
        } else {
            // The trailing blank lines feed paper past the tear bar; a null note throws on the
            // cast.
            val txt: String = (outer.outer.outer.buy_ticket_note as CharSequence).trim().toString() + "\n\n\n\n"
            HistoryResult.getBtPrint(outer.outer.outer)
                    .doPrint(txt)

            val ticketPrinterBluetooth: LinearLayout = outer.outer.outer.findViewById(R.id.ticketPrinterBluetooth)
            // The printer panel hides only after the print call returns.
            ticketPrinterBluetooth.visibility = View.INVISIBLE

            Toast.makeText(outer.outer.outer, outer.outer.outer.resources.getString(
                    R.string.alert_successfully_print_report), Toast.LENGTH_SHORT).show()
        }
    }
}
