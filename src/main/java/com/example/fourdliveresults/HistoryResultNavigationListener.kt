package com.example.fourdliveresults

import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * Bottom navigation of the ticket detail: void asks to cancel the ticket, print opens the
 * Bluetooth printer panel. No item is marked as selected, since false is returned.
 */
class HistoryResultNavigationListener(val historyResult: HistoryResult): BottomNavigationView.OnNavigationItemSelectedListener {
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Other items do nothing, and false is still returned.
        when (item.itemId) {
            R.id.navTicketVoid -> {
                historyResult.loadTicketVoid()
            }
            R.id.navTicketPrint -> {
                // The printer panel stays hidden until print is chosen, and transactionButtonClose
                // hides it again.
                val ticketPrinterBluetooth: LinearLayout = historyResult.findViewById(R.id.ticketPrinterBluetooth)
                ticketPrinterBluetooth.visibility = View.VISIBLE

                // A new BtPrint is made each time the print item is chosen, and the print button
                // reads it through HistoryResult.getBtPrint, so it always uses the latest one.
                HistoryResult.setBtPrint(historyResult, BtPrint(
                        historyResult.findViewById<Switch>(R.id.printSwitch),
                        historyResult.findViewById<ProgressBar>(R.id.printLoading),
                        historyResult.findViewById<TextView>(R.id.printInfo),
                        historyResult.findViewById<Button>(R.id.transactionButton)
                ))

                // Setting the listeners anew each time replaces the earlier ones, so one click
                // runs one handler.
                historyResult.findViewById<Button>(R.id.transactionButton).setOnClickListener(HistoryResultNavigationPrintClick(this))
                historyResult.findViewById<Button>(R.id.transactionButtonClose).setOnClickListener(HistoryResultNavigationHideClick(this))
            }
        }
        return false
    }
}
