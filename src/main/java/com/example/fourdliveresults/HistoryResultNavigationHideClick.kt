/*
 * A click handler that hides the Bluetooth printer panel of the HistoryResult reached through the
 * listener, using INVISIBLE so the panel keeps its layout space.
 */
package com.example.fourdliveresults

import android.view.View
import android.widget.LinearLayout

class HistoryResultNavigationHideClick(private val listener: HistoryResultNavigationListener): View.OnClickListener {
    override fun onClick(v: View?) {
        // HIDDEN
        val ticketPrinterBluetooth: LinearLayout = listener.historyResult.findViewById(R.id.ticketPrinterBluetooth)
        ticketPrinterBluetooth.visibility = View.INVISIBLE
    }
}
