/*
 * A String callback that writes each result unchanged into the held winning-total TextView.
 */
package com.example.fourdliveresults.functions

import android.widget.TextView

class WinningTotalUpdater(private val historyResultWinningTotal: TextView) : (String)->Unit  {
    override fun invoke(result: String) {
        historyResultWinningTotal.text = result
    }
}
