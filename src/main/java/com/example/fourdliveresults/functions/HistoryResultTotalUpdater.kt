/*
 * Callback that writes each string it receives, unchanged, into the given total TextView.
 */
package com.example.fourdliveresults.functions

import android.widget.TextView

class HistoryResultTotalUpdater(val totalText: TextView) : (String) -> Unit {
    override fun invoke(result: String) {
        totalText.text = result
    }
}
