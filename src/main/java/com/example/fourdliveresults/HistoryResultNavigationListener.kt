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
class HistoryResultNavigationListener(val outer: HistoryResult): BottomNavigationView.OnNavigationItemSelectedListener {
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.navTicketVoid -> {
                outer.loadTicketVoid()
            }
            R.id.navTicketPrint -> {
                val ticketPrinterBluetooth: LinearLayout = outer.findViewById(R.id.ticketPrinterBluetooth)
                ticketPrinterBluetooth.visibility = View.VISIBLE

                // A new BtPrint is made each time the print item is chosen, and the print button
                // reads it through HistoryResult.getBtPrint, so it always uses the latest one.
                HistoryResult.setBtPrint(outer, BtPrint(
                        outer.findViewById<Switch>(R.id.printSwitch),
                        outer.findViewById<ProgressBar>(R.id.printLoading),
                        outer.findViewById<TextView>(R.id.printInfo),
                        outer.findViewById<Button>(R.id.transactionButton)
                ))

                outer.findViewById<Button>(R.id.transactionButton).setOnClickListener(HistoryResultNavigationPrintClick(this))
                outer.findViewById<Button>(R.id.transactionButtonClose).setOnClickListener(HistoryResultNavigationHideClick(this))
            }
        }
        return false
    }
}
