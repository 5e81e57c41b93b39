package com.example.fourdliveresults

import android.widget.TextView

/**
 * Callback that writes an already formatted game total string into its text view.
 */
class BuyTicketLoadCartGameTotalUpdater(private var orderCartGameTotal: TextView): (String) -> Unit {
    /**
     * Replaces the whole text; the caller passes the finished, formatted total.
     */
    override fun invoke(result: String) {
        orderCartGameTotal.text = result
    }

}
