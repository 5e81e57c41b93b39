/*
 * Receives the result map of the socket connect started by HistoryResultNavigationPrintClick. A
 * "success" value of false hands the map to HistoryResultNavigationPrintFailure. Any other value,
 * including a missing key, prints the stored ticket note, hides the printer panel and shows a
 * success toast.
 */
package com.example.fourdliveresults

import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

class HistoryResultNavigationSocketCallback(val printClick: HistoryResultNavigationPrintClick): Function1<HashMap<String, Any>, Unit> {
    override fun invoke(result: HashMap<String, Any>) {
        // The check compares against false only, so a null or absent "success" entry is handled as
        // a successful connection.
        if (result.get("success") == false) {
            // BtPrint runs the callback on the main thread; the failure still goes through
            // runOnUiThread, which then runs it at once.
            printClick.listener.historyResult.runOnUiThread(HistoryResultNavigationPrintFailure(this, result))
        } else {
            // buy_ticket_note is trimmed and then given four newlines; for example, "  ABC \n"
            // becomes "ABC\n\n\n\n". The cast throws if the note is null.
            val txt: String = (printClick.listener.historyResult.buy_ticket_note as CharSequence).trim().toString() + "\n\n\n\n"
            HistoryResult.getBtPrint(printClick.listener.historyResult)
                    .doPrint(txt)

            val ticketPrinterBluetooth: LinearLayout = printClick.listener.historyResult.findViewById(R.id.ticketPrinterBluetooth)
            // The same panel that HistoryResultNavigationHideClick hides is hidden here once the
            // print has been sent.
            ticketPrinterBluetooth.visibility = View.INVISIBLE

            Toast.makeText(printClick.listener.historyResult, printClick.listener.historyResult.resources.getString(
                    R.string.alert_successfully_print_report), Toast.LENGTH_SHORT).show()
        }
    }
}
