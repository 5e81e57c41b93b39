package com.example.fourdliveresults.functions

import android.widget.TextView

class WinningTotalUpdater(private val historyResultWinningTotal: TextView) : (String)->Unit  {
    override fun invoke(p1: String) {
        // Shows the string exactly as passed, with no currency or formatting added.
        historyResultWinningTotal.text = p1
    }
}
