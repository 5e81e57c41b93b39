/*
 * Writes each string it is invoked with into the given TextView, replacing the text already shown
 * there.
 */
package com.example.fourdliveresults

import android.widget.TextView

class HistoryResultLoadTicketsTotalCallback(private val orderCartGameTotal: TextView): Function1<String, Unit> {
    override fun invoke(result: String) {
        orderCartGameTotal.text = result
    } // end invoke
} // end class
