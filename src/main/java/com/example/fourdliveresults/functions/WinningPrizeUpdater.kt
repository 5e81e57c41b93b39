/*
 * A String callback that writes each result unchanged into the held winning-prize TextView.
 */
package com.example.fourdliveresults.functions

import android.widget.TextView

class WinningPrizeUpdater(private val historyWinningItemWinPrize: TextView) : (String)->Unit {
    override fun invoke(result: String) {
        historyWinningItemWinPrize.text = result
    }
}
