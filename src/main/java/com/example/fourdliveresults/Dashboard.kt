/*
 * Shows the signed-in user's home: each tile opens its screen as a new task, the options menu logs
 * out or switches language, and AccountManager fills the balance once the menu exists. Two timers
 * follow the lifecycle. timer_backprocess polls notifications from onResume to onPause. timer,
 * armed in onPause, clears the stored session after a delay unless set_timer marks the exit as the
 * app's own, and resuming in time cancels that pending clear.
 */
package com.example.fourdliveresults

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.example.fourdliveresults.functions.AccountManager
import com.example.fourdliveresults.functions.Common
import com.example.fourdliveresults.storage.SharedPrefManager

import java.util.Timer
import java.util.TimerTask

/**
 * The logged-in home: the balance, the tiles of the member screens and the account entry. Every
 * screen's Back, Login and Register lead here.
 */
class Dashboard : AppCompatActivity() {

    /**
     * A cancelled java.util.Timer accepts no new tasks, so onResume replaces this one after
     * cancelling it; it only holds the one-shot clear from onPause.
     */
    var timer = Timer()
    var timer_backprocess = Timer()
    /**
     * "on": onPause armed the clear and onResume should cancel it; "off": the screen is being left
     * through its own items, so onPause arms nothing; "": neither.
     */
    var set_timer = ""
    private var menu: Menu? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Common().loadLocale(this)
        setContentView(R.layout.activity_dashboard)
        supportActionBar?.title = SharedPrefManager.getInstance(this).user.full_name

        open(R.id.grdTopUp, TopUp::class.java)
        open(R.id.grdBuyNumber, BuyTicketCompany::class.java)
        open(R.id.grdResult, Result::class.java)
        open(R.id.grdWithdraw, Withdraw::class.java)
        open(R.id.grdBetHistory, History::class.java)
        open(R.id.grdMeaning, Meaning::class.java)
        open(R.id.grdPrizes, Prize::class.java)
        open(R.id.grdNextDraw, NextDraw::class.java)
        open(R.id.grdGuideline, Guideline::class.java)
        open(R.id.grdInvoice, InvoiceList::class.java)
        open(R.id.grdAccount, Account::class.java)
    }

    private fun open(tile: Int, screen: Class<*>) {
        findViewById<LinearLayout>(tile).setOnClickListener {
            set_timer = "off"
            val intent = Intent(this@Dashboard, screen)
            // NEW_TASK with CLEAR_TASK empties the task first, so the opened screen becomes its
            // root; set_timer is switched off beforehand because the pause that follows checks it.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.top_action_dashboard, menu)
        this.menu = menu
        checkLogin()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.log_out -> {
                set_timer = "off"
                AccountManager().logOut(this@Dashboard)
            }
            R.id.en, R.id.chi -> {
                // Finishing and restarting with the same intent reruns onCreate, whose loadLocale
                // applies the language just saved.
                Common().setLocale(this@Dashboard, if (item.itemId == R.id.en) "en" else "zh")
                set_timer = "off"
                finish()
                startActivity(getIntent())
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The elvis return skips the call while menu is null, so nothing happens before
     * onCreateOptionsMenu.
     */
    fun checkLogin() {
        AccountManager().checkLoginDashboard(
            this,
            findViewById<TextView>(R.id.dashboardBalance),
            findViewById<RelativeLayout>(R.id.dashboardWrapperProgressBar),
            menu ?: return
        )
    }

    fun loadNotification() {
        // Cancel-and-replace keeps one poll running however often onResume calls this; it polls at
        // once, then every GlobalData().timer_backprocess milliseconds, on the Timer's thread.
        timer_backprocess.cancel()
        timer_backprocess = Timer()
        timer_backprocess.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                Common().callNotification(this@Dashboard)
            }
        }, 0, GlobalData().timer_backprocess)

        findViewById<Button>(R.id.notificationView).setOnClickListener {
            set_timer = "off"
            val intent = Intent(this@Dashboard, Transfer::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        if (set_timer == "on") {
            timer.cancel()
            timer = Timer()
            set_timer = ""
        }
        loadNotification()
        // The first check runs once the menu exists (onCreateOptionsMenu); later resumes check here.
        checkLogin()
    }

    override fun onPause() {
        super.onPause()
        timer_backprocess.cancel()
        if (set_timer != "off") {
            set_timer = "on"
            // Clears the stored session after GlobalData().timer_interval milliseconds unless
            // onResume or onDestroy cancels it first.
            timer.schedule(object : TimerTask() {
                override fun run() {
                    SharedPrefManager.getInstance(this@Dashboard).clear()
                }
            }, GlobalData().timer_interval)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Timer.cancel also discards a clear still pending from onPause.
        timer.cancel()
    }
}
