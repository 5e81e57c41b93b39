/*
 * Shows the signed-in user's account menu and keeps that session checked while the screen is
 * visible. On each resume, onResume restarts a repeating notification poll and calls checkLogin.
 * checkLogin asks the server for the user's status. Its reply either sends the user to Login or
 * Download, shows a warning, or saves fresh user data and builds the menu through loadMenu. The
 * set_timer string is shared by every navigation path and the pause and resume hooks. It decides
 * whether leaving the screen arms a delayed task that clears the SharedPrefManager store.
 */
package com.example.fourdliveresults

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.functions.Common
import com.example.fourdliveresults.models.LoginCheckResponse
import com.example.fourdliveresults.storage.SharedPrefManager

import java.util.Timer
import java.util.TimerTask

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The ListView stays without an adapter until checkLogin gets a valid reply with the current app
 * version, because loadMenu is called only from there.
 */
class Account : AppCompatActivity() {

    /**
     * Holds the one-shot clear task armed in onPause. A cancelled Timer cannot schedule again, so
     * onResume replaces it with a new instance after cancelling.
     */
    var timer = Timer()
    /**
     * Runs the repeating notification poll; loadNotification replaces it on every resume and
     * onPause cancels it.
     */
    var timer_backprocess = Timer()
    /**
     * Has three states. "" means idle, "on" means a clear task is pending in timer, and "off"
     * means the screen is being left through its own navigation, so onPause must not arm the
     * clear.
     */
    var set_timer = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)
        supportActionBar?.hide()

        // The title comes from the cached user, so it shows whatever SharedPrefManager held before
        // checkLogin refreshes it.
        findViewById<TextView>(R.id.topbarTitle).text = SharedPrefManager.getInstance(this).user.full_name

        val toolbar: Toolbar = findViewById(R.id.tool_bar)
        toolbar.setNavigationOnClickListener(View.OnClickListener {
            //Handle Navigation Up button
            onBackPressed()
        })
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * The base implementation is not called. Back always replaces the task with Dashboard, and
     * "off" keeps onPause from arming the clear.
     */
    override fun onBackPressed() {
        set_timer = "off"

        val intent = Intent(this, Dashboard::class.java)
        // CLEAR_TASK with NEW_TASK drops this activity and the rest of the back stack, so
        // returning here creates a fresh Account instance.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * Builds one of four menus from two flags. A commission above zero adds the setting entry, and
     * a reference_id of 0 adds the scan entry. For example, with a reference and commission 5 the
     * menu has seven entries with setting at index 5, while with neither it has six entries. Each
     * title array must match its icon array entry for entry, and the click handler below must use
     * the same order.
     */
    fun loadMenu() {
        var account_commission = SharedPrefManager.getInstance(this).user.account.check_commission * 1
        var AccountMenu: Array<String?> = arrayOf(
            getResources().getString(R.string.menu_account_status),
            getResources().getString(R.string.menu_edit_profile),
            getResources().getString(R.string.menu__user_code),
            getResources().getString(R.string.menu_scan_referral_code),
            getResources().getString(R.string.menu_share_to_friend),
            getResources().getString(R.string.menu_change_password),
            getResources().getString(R.string.menu_setting),
            getResources().getString(R.string.menu_report_wl)
        )
        var AccountMenuIcon: Array<Int?> = arrayOf(
            R.drawable.icon_info_black,
            R.drawable.icon_account,
            R.drawable.icon_qr,
            R.drawable.icon_scan_qr_2,
            R.drawable.icon_share_brown,
            R.drawable.ic_password,
            R.drawable.icon_account_circle,
            R.drawable.icon_report
        )

        // Without commission the setting entry is hidden
        if (account_commission <= 0) {
            // This is the no-commission, no-reference case: seven entries without the setting
            // item, and scan stays at index 3.
            AccountMenu = arrayOf(
                getResources().getString(R.string.menu_account_status),
                getResources().getString(R.string.menu_edit_profile),
                getResources().getString(R.string.menu__user_code),
                getResources().getString(R.string.menu_scan_referral_code),
                getResources().getString(R.string.menu_share_to_friend),
                getResources().getString(R.string.menu_change_password),
                getResources().getString(R.string.menu_report_wl)
            )
            AccountMenuIcon = arrayOf(
                R.drawable.icon_info_black,
                R.drawable.icon_account,
                R.drawable.icon_qr,
                R.drawable.icon_scan_qr_2,
                R.drawable.icon_share_brown,
                R.drawable.ic_password,
                R.drawable.icon_report
            )
        }

        // Users that already have a reference cannot scan a referral code
        if (SharedPrefManager.getInstance(this).user.account.reference_id != 0) {
            // The referenced user never sees scan, so every entry after user code moves up by one
            // compared with the unreferenced menus.
            if (account_commission <= 0) {
                AccountMenu = arrayOf(
                    getResources().getString(R.string.menu_account_status),
                    getResources().getString(R.string.menu_edit_profile),
                    getResources().getString(R.string.menu__user_code),
                    getResources().getString(R.string.menu_share_to_friend),
                    getResources().getString(R.string.menu_change_password),
                    getResources().getString(R.string.menu_report_wl)
                )
                AccountMenuIcon = arrayOf(
                    R.drawable.icon_info_black,
                    R.drawable.icon_account,
                    R.drawable.icon_qr,
                    R.drawable.icon_share_brown,
                    R.drawable.ic_password,
                    R.drawable.icon_report
                )
            } else {
                AccountMenu = arrayOf(
                    getResources().getString(R.string.menu_account_status),
                    getResources().getString(R.string.menu_edit_profile),
                    getResources().getString(R.string.menu__user_code),
                    getResources().getString(R.string.menu_share_to_friend),
                    getResources().getString(R.string.menu_change_password),
                    getResources().getString(R.string.menu_setting),
                    getResources().getString(R.string.menu_report_wl)
                )
                AccountMenuIcon = arrayOf(
                    R.drawable.icon_info_black,
                    R.drawable.icon_account,
                    R.drawable.icon_qr,
                    R.drawable.icon_share_brown,
                    R.drawable.ic_password,
                    R.drawable.icon_account_circle,
                    R.drawable.icon_report
                )
            }
        }


        // The adapter gets the titles and icons chosen above as two parallel arrays.
        val adapter = MyListMenu(this@Account, AccountMenu, AccountMenuIcon)
        findViewById<ListView>(R.id.accountMenu).adapter = adapter

        // Turns a position back into a screen by checking the same two flags as the array
        // building. If entries are added or reordered above, these indexes must change with them,
        // or a tap opens the wrong activity.
        findViewById<ListView>(R.id.accountMenu).onItemClickListener =
            AdapterView.OnItemClickListener { adapterView: AdapterView<*>?, view: View?, position: Int, id: Long ->
                set_timer = "off"
                // This default is used when no branch matches a position, so any unmatched index
                // opens the profile screen.
                var intent: Intent = Intent(this@Account, AccountProfile::class.java)

                // The reference_id is read again from SharedPrefManager at click time, while
                // account_commission is the value captured when loadMenu ran.
                if (SharedPrefManager.getInstance(this@Account).user.account.reference_id != 0) {
                    if (account_commission <= 0) {
                        if (position == 0) {
                            intent = Intent(this@Account, AccountStatus::class.java)
                        } else if (position == 1) {
                            intent = Intent(this@Account, AccountProfile::class.java)
                        } else if (position == 2) {
                            intent = Intent(this@Account, AccountCode::class.java)
                        } else if (position == 3) {
                            intent = Intent(this@Account, AccountShareFriend::class.java)
                        } else if (position == 4) {
                            intent = Intent(this@Account, AccountPassword::class.java)
                        } else if (position == 5) {
                            intent = Intent(this@Account, ReportWL::class.java)
                        }
                    } else {
                        if (position == 0) {
                            intent = Intent(this@Account, AccountStatus::class.java)
                        } else if (position == 1) {
                            intent = Intent(this@Account, AccountProfile::class.java)
                        } else if (position == 2) {
                            intent = Intent(this@Account, AccountCode::class.java)
                        } else if (position == 3) {
                            intent = Intent(this@Account, AccountShareFriend::class.java)
                        } else if (position == 4) {
                            intent = Intent(this@Account, AccountPassword::class.java)
                        } else if (position == 5) {
                            intent = Intent(this@Account, AccountSetting::class.java)
                        } else if (position == 6) {
                            intent = Intent(this@Account, ReportWL::class.java)
                        }
                    }

                } else {
                    // Here the layout is the seven-entry menu without setting. Position 3 is scan
                    // and position 6 is the report.
                    if (account_commission <= 0) {
                        if (position == 0) {
                            intent = Intent(this@Account, AccountStatus::class.java)
                        } else if (position == 1) {
                            intent = Intent(this@Account, AccountProfile::class.java)
                        } else if (position == 2) {
                            intent = Intent(this@Account, AccountCode::class.java)
                        } else if (position == 3) {
                            intent = Intent(this@Account, AccountScan::class.java)
                        } else if (position == 4) {
                            intent = Intent(this@Account, AccountShareFriend::class.java)
                        } else if (position == 5) {
                            intent = Intent(this@Account, AccountPassword::class.java)
                        } else if (position == 6) {
                            intent = Intent(this@Account, ReportWL::class.java)
                        }
                    } else {
                        // This is the full eight-entry menu. For example, position 6 opens
                        // AccountSetting and position 7 opens ReportWL.
                        if (position == 0) {
                            intent = Intent(this@Account, AccountStatus::class.java)
                        } else if (position == 1) {
                            intent = Intent(this@Account, AccountProfile::class.java)
                        } else if (position == 2) {
                            intent = Intent(this@Account, AccountCode::class.java)
                        } else if (position == 3) {
                            intent = Intent(this@Account, AccountScan::class.java)
                        } else if (position == 4) {
                            intent = Intent(this@Account, AccountShareFriend::class.java)
                        } else if (position == 5) {
                            intent = Intent(this@Account, AccountPassword::class.java)
                        } else if (position == 6) {
                            intent = Intent(this@Account, AccountSetting::class.java)
                        } else if (position == 7) {
                            intent = Intent(this@Account, ReportWL::class.java)
                        }
                    }
                }

                // Every menu target replaces the task the same way as back navigation, so this
                // activity does not stay underneath it.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }
    }

    /**
     * The progress overlay is shown first and is hidden in every outcome: the local not-logged-in
     * path, a server reply, or a failure.
     */
    fun checkLogin() {
        val progressBar = findViewById<RelativeLayout>(R.id.accountLayoutProgressBar)
        progressBar.visibility = View.VISIBLE

        // A stored user id of "0" is taken to mean no session, so no request is sent and the user
        // goes straight to Login.
        if (SharedPrefManager.getInstance(this).user.id.toString() == "0") {
            set_timer = "off"

            progressBar.visibility = View.INVISIBLE
            val intent = Intent(this, Login::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        } else {
            // The language falls back to "en" when the Setting preferences hold no My_Lang value.
            val call = RetrofitClient.getInstance().api.checkLogin(
                SharedPrefManager.getInstance(this).user.token,
                GlobalData().device,
                GlobalData().appversion,
                GlobalData().passkey,
                getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang", "en")
            )

            call.enqueue(object : Callback<LoginCheckResponse> {
                override fun onResponse(
                    call: Call<LoginCheckResponse>,
                    response: Response<LoginCheckResponse>
                ) {
                    val loginResponse = response.body()
                    progressBar.visibility = View.INVISIBLE

                    // toString on a null appversion yields "null", which the check below treats as
                    // an invalid reply.
                    val result: String = loginResponse?.data?.appversion.toString()
                    // A reply without a body or data counts as status 0, so it reaches the warning
                    // below through its missing appversion.
                    var status: Int = loginResponse?.data?.status ?: 0

                    // A negative status is checked before the version, so a rejected session goes
                    // to Login even when the reply also carries a version.
                    if (status < 0) {
                        set_timer = "off"
                        val editor =
                            getSharedPreferences("Setting", Context.MODE_PRIVATE).edit()
                        // The cart session id is blanked along with the SharedPrefManager store,
                        // so a later login does not pick up the old cart.
                        editor.putString("cart_session_id", "")
                        editor.apply()
                        // This runs before Login starts, so the Login screen sees an emptied
                        // store.
                        SharedPrefManager.getInstance(this@Account).clear()
                        Toast.makeText(
                            this@Account,
                            loginResponse?.data?.msg,
                            Toast.LENGTH_LONG
                        ).show()

                        val intent =
                            Intent(this@Account, Login::class.java)
                        intent.flags =
                            Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                    } else if (result != "" && result != "null" && result != "NULL") {
                        // The server version is compared for any difference, not just a higher
                        // number. Any mismatch with GlobalData().appversion sends the user to
                        // Download.
                        if (loginResponse?.data?.appversion != GlobalData().appversion) {
                            set_timer = "off"

                            val intent =
                                Intent(this@Account, Download::class.java)
                            intent.flags =
                                Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                            // Download receives the link and the server version through these two
                            // extras. A null value is passed through unchanged.
                            intent.putExtra("ResultDownloadUrl", loginResponse?.data?.link)
                            intent.putExtra(
                                "ResultDownloadVersion",
                                loginResponse?.data?.appversion
                            )
                            startActivity(intent)
                            // finish is called only on this path. The flags already clear the
                            // task, so this also ends the activity right away.
                            finish()
                        } else {
                            // The old token is kept, because only the user data from the reply is
                            // saved.
                            SharedPrefManager.getInstance(applicationContext)
                                .saveUser(
                                    loginResponse?.data?.data,
                                    SharedPrefManager.getInstance(this@Account).user.token
                                )
                            // The menu is rebuilt on every successful check, so it reflects the
                            // commission and reference_id just saved.
                            loadMenu()
                        }

                    } else {
                        // This branch also covers a null body, because a missing data field leaves
                        // the status at 0 and appversion as "null".
                        val build: AlertDialog.Builder = AlertDialog.Builder(this@Account)
                        build.setTitle("Warning!!!")
                        build.setMessage("Invalid request or lost connection. Please try again or restart applications.")
                        build.setIcon(android.R.drawable.ic_dialog_alert)
                        build.setPositiveButton(
                            "OK"
                        ) { dialog, which ->
                            dialog.cancel()
                        }

                        val dialog: AlertDialog = build.create()
                        // Making the dialog non-cancelable means only OK closes it. The activity
                        // stays on screen with an empty menu until the next resume.
                        dialog.setCancelable(false)
                        dialog.show()
                    }
                }

                // A network failure only hides the overlay: no message, no retry, and no menu.
                override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                    progressBar.visibility = View.INVISIBLE
                }
            })
        }
    }

    /**
     * Requires a layout that contains notificationView, and is meant to be called from onResume so
     * that polling runs only while the screen is visible.
     */
    fun loadNotification() {
        val interval_check_transaction = GlobalData().timer_backprocess
        // Any earlier poll is cancelled before a new Timer is made, so repeated resumes never
        // leave two polls running.
        timer_backprocess.cancel()
        timer_backprocess = Timer()
        // With a delay of 0, the first poll runs at once. It then repeats every
        // GlobalData().timer_backprocess milliseconds on the Timer's background thread, not the
        // main thread.
        timer_backprocess.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                Common().callNotification(this@Account)
            }
        }, 0, interval_check_transaction)

        // Tapping the notification button sets "off" first, like every other in-app navigation, so
        // leaving for Transfer does not arm the clear.
        findViewById<Button>(R.id.notificationView).setOnClickListener(View.OnClickListener {
            set_timer = "off"

            val intent = Intent(this@Account, Transfer::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        })
    }

    /**
     * Exceptions from the timer reset, loadNotification or checkLogin are caught here, and the
     * rest of this method is skipped.
     */
    override fun onResume() {
        super.onResume()
        try {
            // Coming back while the clear is still pending cancels it. For example, with a 60000
            // ms interval, a return after 30 s keeps the stored user.
            if (set_timer == "on") {
                timer.cancel()
                timer = Timer()
                set_timer = ""
            }

            // Polling starts before the login check, so notifications are polled even while the
            // session check is still in flight.
            loadNotification()
            checkLogin()
        } catch (e: Exception) {

        }
    }

    /**
     * Every pause stops the notification poll. The clear is armed only when the pause did not come
     * from this screen's own navigation.
     */
    override fun onPause() {
        super.onPause()
        timer_backprocess.cancel()

        val timer_interval_value = GlobalData().timer_interval
        // A pause from leaving the app, such as pressing home, arms the clear, because set_timer
        // is still "" or "on".
        if (set_timer != "off") {
            set_timer = "on"
            // schedule is called on the current timer without replacing it. This relies on
            // onResume having made a fresh Timer after any earlier cancel.
            timer.schedule(object : TimerTask() {
                override fun run() {
                    SharedPrefManager.getInstance(this@Account).clear()
                }
            }, timer_interval_value)
        }
    }

    /**
     * Only the clear timer is cancelled here; the poll timer was already cancelled in onPause,
     * which runs before this.
     */
    override fun onDestroy() {
        super.onDestroy()
        // This also drops a clear armed in onPause, so the store is cleared only if the delay
        // passes while the activity is still alive.
        timer.cancel()
    }
}
