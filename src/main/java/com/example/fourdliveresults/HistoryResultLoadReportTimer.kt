/*
 * Runs the time window in which a ticket can still be cancelled. Each tick writes the remaining
 * whole seconds into the cancel label and the void menu item title. On finish the cancel bar and
 * the void menu item are hidden. Views are looked up by id on every call.
 */
package com.example.fourdliveresults

import android.os.CountDownTimer
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView

class HistoryResultLoadReportTimer internal constructor(
    private val history: HistoryResult,
    millisInFuture: Long,
    countDownInterval: Long
) : CountDownTimer(millisInFuture, countDownInterval) {
    /**
     * When time runs out, both ways to void are hidden.
     */
    override fun onFinish() {
        val historyResultCancel =
            history.findViewById<View>(R.id.historyResultCancel) as LinearLayout
        historyResultCancel.visibility = View.GONE

        val historyResultBottomNavAction =
            history.findViewById<View>(R.id.historyResultBottomNavAction) as BottomNavigationView
        val menuNav = historyResultBottomNavAction.menu
        menuNav.findItem(R.id.navTicketVoid).isVisible = false
    }

    override fun onTick(millisUntilFinished: Long) {
        // Integer division drops the remainder, so 4999 ms shows as 4.
        val count = (millisUntilFinished / 1000).toString() // sec count

        val historyResultCancelText =
            history.findViewById<View>(R.id.historyResultCancelText) as TextView
        historyResultCancelText.text = history.resources.getString(R.string.default_cancel_ticket) + " (" + count + ")"

        val historyResultBottomNavAction =
            history.findViewById<View>(R.id.historyResultBottomNavAction) as BottomNavigationView
        val menuNav = historyResultBottomNavAction.menu
        menuNav.findItem(R.id.navTicketVoid).title = history.resources.getString(R.string.action_void) + " (" + count + ")"
    }
}
