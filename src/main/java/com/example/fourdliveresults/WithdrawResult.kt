/*
 * Shows one withdrawal fetched from the server and lets the user void it while it is pending, or
 * delete it once it is void, paid or expired. Each resume runs checkLogin, which checks the
 * session and app version and then calls loadWithdraw to fill the screen and set the endpoint held
 * in apiurl_void. Cancelling goes through a confirm dialog, a password modal and then
 * doCancelPayment, which checks the password before posting to that endpoint. The set_timer flag
 * and the shared Timer clear the stored user some time after the screen is paused, unless the
 * screen is leaving on purpose.
 */
package com.example.fourdliveresults

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.functions.AccountManager
import com.example.fourdliveresults.functions.Common
import com.example.fourdliveresults.models.BetVoidResponse
import com.example.fourdliveresults.models.LoginCheckResponse
import com.example.fourdliveresults.models.WithdrawResultResponse
import com.example.fourdliveresults.storage.SharedPrefManager

import java.util.Timer
import java.util.TimerTask

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Reads Withdraw.id, Withdraw.data_from and Withdraw.date_to from its intent, and sends the two
 * dates back to Withdraw when it leaves.
 */
class WithdrawResult : AppCompatActivity() {
    /**
     * Holds the seconds left to void, as sent by the server. The pending branch of loadWithdraw
     * converts it to milliseconds in place before starting timer_countdown.
     */
    var start_countdown = 0L
    /**
     * This is a lateinit property, so reading it before loadWithdraw assigns it throws. That is
     * why the reload path checks isInitialized before cancelling it.
     */
    lateinit var timer_countdown: CountDownTimer
    /**
     * Holds the pause-timer state: "on" after onPause has scheduled the session clear, "off" once
     * the screen is leaving on purpose so that no clear gets scheduled, and "" otherwise.
     */
    var set_timer = ""
    /**
     * Runs the delayed session clear. A cancelled java.util.Timer cannot schedule again, so
     * onResume replaces it after cancelling it.
     */
    var timer = Timer()
    /**
     * This is the endpoint that doCancelPayment posts to. loadWithdraw overwrites it with
     * apiurl_delete for void, paid or expired withdrawals, and nothing here sets it back, so after
     * that this screen can only delete.
     */
    var apiurl_void = "/withdraws/void.json"
    var apiurl_delete = "/transactions/withdraw_delete.json"
    /**
     * These three are filled by loadWithdraw from the intent. A missing extra becomes the text
     * "null", because toString is called on a null String.
     */
    var withdraw_id = ""
    var dateFrom = ""
    var dateTo = ""

    /**
     * These animations are loaded in onCreate and passed to Common's modal helpers to show and
     * hide the password prompt. Because they live in the companion, each new instance overwrites
     * them.
     */
    companion object{
        var animShowGlobal: Animation? = null
        var animHideGlobal: Animation? = null
    }

    /**
     * Wires the toolbar, the cancel row and the password modal buttons, but loads no data itself.
     * The first load comes from onResume through checkLogin.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw_result)

        supportActionBar?.hide()

        findViewById<Toolbar>(R.id.tool_bar).setNavigationOnClickListener { onBackPressed() }

        // Whether the row voids or deletes depends on the value of apiurl_void at the moment of
        // the tap.
        findViewById<LinearLayout>(R.id.withdrawCancel).setOnClickListener {
            loadCancelPayment()
        }

        // show gone global animation
        animShowGlobal = AnimationUtils.loadAnimation(this, R.anim.view_show)
        animHideGlobal = AnimationUtils.loadAnimation(this, R.anim.view_hide)

        // others section
        findViewById<TextView>(R.id.keyinPasswordCancel).setOnClickListener{ Common().loadCloseModalPassword(this@WithdrawResult,
            animHideGlobal) }
        // Submitting the password starts doCancelPayment. The modal stays open until a void
        // succeeds and closes it, or a delete succeeds and the screen leaves.
        findViewById<Button>(R.id.keyinPasswordButton).setOnClickListener{ doCancelPayment() }
        // Only registers the pull-to-refresh listener; it does not refresh now.
        callRefresh()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Goes back by launching Withdraw with the saved date range rather than popping the stack, and
     * clearing the task drops this screen. set_timer is set to "off" first so that the onPause
     * which follows schedules no session clear.
     */
    override fun onBackPressed() {
        set_timer="off"
        var intent = Intent(this, Withdraw::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("Withdraw.data_from", dateFrom)
        intent.putExtra("Withdraw.date_to", dateTo)
        startActivity(intent)
    }

    /**
     * Fetches the withdrawal named by the intent and renders it. The response also decides whether
     * the cancel row voids or deletes and whether a void countdown runs.
     */
    fun loadWithdraw() {
        withdraw_id = intent?.extras?.getString("Withdraw.id").toString()
        dateFrom = intent?.extras?.getString("Withdraw.data_from").toString()
        dateTo = intent?.extras?.getString("Withdraw.date_to").toString()

        // The cancel row stays hidden until a response branch shows it, so a failed call leaves no
        // action available.
        findViewById<LinearLayout>(R.id.withdrawCancel).visibility = View.GONE
        findViewById<TextView>(R.id.withdrawResultStatus).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.withdrawResultWrapperProgressBar).visibility = View.VISIBLE

        // Token, device, app version, passkey and language make up the parameter set shared by
        // every request in this class. The language falls back to "en".
        val apiservice = RetrofitClient.getInstance().api
        apiservice.withdrawResult(
            SharedPrefManager.getInstance(this).user.token,
            GlobalData().device,
            GlobalData().appversion,
            GlobalData().passkey,
            getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang", "en"),
            withdraw_id
        ).enqueue( object : Callback<WithdrawResultResponse> {
            override fun onResponse(
                call: Call<WithdrawResultResponse>,
                response: Response<WithdrawResultResponse>
            ) {
                val checkdata = response.body()
                findViewById<RelativeLayout>(R.id.withdrawResultWrapperProgressBar).visibility = View.INVISIBLE

                // A null body or missing data makes this test false, which leads to the toast
                // branch with an empty message.
                if (checkdata?.data?.status == 1) {
                    val amount = checkdata?.data?.data?.amount
                    val amount_format = amount!!.toDouble()
                    val currency = checkdata?.data?.data?.currency
                    val status = checkdata?.data?.data?.status
                    val transaction_status = checkdata?.data?.data?.transaction_status
                    val expired_timer = checkdata?.data?.data?.expired_void_timer

                    // For example, an expired_void_timer of 90 gives 90 here, and 90000 ms once
                    // the pending branch multiplies it by 1000.
                    start_countdown = expired_timer!!.toLong()

                    findViewById<TextView>(R.id.withdrawTitle).text = "Withdraw #" + checkdata?.data?.data?.withdraw_number
                    findViewById<TextView>(R.id.withdrawSubTitle).text = checkdata?.data?.data?.date
                    Common().formatNumber(amount_format) { result ->
                        findViewById<TextView>(R.id.withdrawTotal).text = "$currency $result"
                    }

                    findViewById<TextView>(R.id.topbarTitle).text = "withdraw #" + checkdata?.data?.data?.withdraw_number
                    findViewById<TextView>(R.id.withdrawResultStatus).text = status

                    // Void, paid and expired all show the row as a delete action. Any other status
                    // is treated as pending, which can still be voided while the countdown lasts.
                    when(transaction_status!!) {
                        "void" -> {
                            loadVisibleWithdraw()
                            findViewById<TextView>(R.id.withdrawResultStatus).setBackgroundColor(Color.parseColor("#b22b30"))
                            findViewById<TextView>(R.id.withdrawCancelText).text = resources.getString(R.string.default_delete_withdraw)
                            // From here on, loadCancelPayment asks about deleting and
                            // doCancelPayment posts to the delete endpoint.
                            apiurl_void = apiurl_delete
                        }
                        "paid" -> {
                            loadVisibleWithdraw()
                            findViewById<TextView>(R.id.withdrawResultStatus).setBackgroundColor(resources.getColor(R.color.colorAccent))
                            findViewById<TextView>(R.id.withdrawCancelText).text = resources.getString(R.string.default_delete_withdraw)
                            apiurl_void = apiurl_delete
                        }
                        "expired" -> {
                            loadVisibleWithdraw()
                            findViewById<TextView>(R.id.withdrawResultStatus).setBackgroundColor(Color.parseColor("#b22b30"))
                            findViewById<TextView>(R.id.withdrawCancelText).text = resources.getString(R.string.default_delete_withdraw)
                            apiurl_void = apiurl_delete
                        }
                        else -> {
                            // In the pending case the row keeps the void endpoint, and the
                            // countdown below rewrites its label every second.
                            loadVisiblePending()

                            if (start_countdown > 0) {
                                start_countdown *= 1_000

                                // A reload (resume or refresh) stops the countdown of the load
                                // before, so only one writes the label.
                                if (this@WithdrawResult::timer_countdown.isInitialized) timer_countdown.cancel()
                                // The timer ticks every second. onTick shows the whole seconds
                                // left using integer division, so 89999 ms reads as (89), and
                                // onFinish hides the row when the window closes.
                                timer_countdown = object : CountDownTimer(start_countdown, 1_000) {
                                    override fun onTick(millisUntilFinished: Long) {
                                        var countdown = (millisUntilFinished/1_000).toString()
                                        findViewById<TextView>(R.id.withdrawCancelText).text = resources.getString(R.string.default_cancel_withdraw) + " ($countdown)"
                                    }

                                    override fun onFinish() {
                                        findViewById<LinearLayout>(R.id.withdrawCancel).visibility = View.GONE
                                    }
                                }

                                timer_countdown.start()
                            } else {
                                // No time is left on arrival, so voiding is not offered at all.
                                findViewById<LinearLayout>(R.id.withdrawCancel).visibility = View.GONE
                            }
                        }
                    }
                } else {
                    Toast.makeText(this@WithdrawResult, checkdata?.data?.msg ?: "", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<WithdrawResultResponse>, t: Throwable) {
                Toast.makeText(this@WithdrawResult, t.message, Toast.LENGTH_SHORT).show()
                findViewById<RelativeLayout>(R.id.withdrawResultWrapperProgressBar).visibility = View.INVISIBLE
            }
        })
    }

    /**
     * First step of cancelling: a confirm dialog whose wording follows apiurl_void. Yes opens the
     * password modal, and No only dismisses the dialog.
     */
    fun loadCancelPayment() {
        val builder = AlertDialog.Builder(this)
        var localeText = resources.getString(R.string.alert_are_you_sure_want_to_cancel_this_data)

        if(apiurl_void == apiurl_delete) {
            localeText = resources.getString(R.string.alert_are_you_sure_want_to_delete_this_data)
        }

        builder.setTitle(resources.getString(R.string.default_warning) + "!!!")
        builder.setMessage(localeText)

        builder.setPositiveButton(resources.getString(R.string.default_yes)){
                dialogInterface, which ->
            Common().loadShowModalPassword(this@WithdrawResult,
                animShowGlobal)
        }

        //performing cancel action
        builder.setNegativeButton(resources.getString(R.string.default_no)){
                dialogInterface, which ->
        }

        // Create Alert using Builder
        val alertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * Second step: checks the typed password with the server and, only on status 1, posts
     * withdraw_id to apiurl_void. The calls are nested, so the void or delete never starts before
     * the check passes.
     */
    fun doCancelPayment() {
        findViewById<RelativeLayout>(R.id.withdrawResultWrapperProgressBar).visibility = View.VISIBLE
        val keyinPasswordText = findViewById<View>(R.id.keyinPasswordText) as TextView
        val password = keyinPasswordText.text.toString()
        val apiservice = RetrofitClient.getInstance().api
        apiservice.checkPasswordLogin(
            SharedPrefManager.getInstance(this).user.token,
            GlobalData().device,
            GlobalData().appversion,
            GlobalData().passkey,
            getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang", "en"),
            password
        ).enqueue( object : Callback<LoginCheckResponse> {
            override fun onResponse(
                call: Call<LoginCheckResponse>,
                response: Response<LoginCheckResponse>
            ) {
                val checkData = response.body()

                if (checkData?.data?.status == 1) {
                    val apiservice = RetrofitClient.getInstance().api
                    apiservice.voidWithdraw(
                        apiurl_void,
                        SharedPrefManager.getInstance(this@WithdrawResult).user.token,
                        GlobalData().device,
                        GlobalData().appversion,
                        GlobalData().passkey,
                        getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang", "en"),
                        withdraw_id
                    ).enqueue( object : Callback<BetVoidResponse> {
                        override fun onResponse(
                            call: Call<BetVoidResponse>,
                            response: Response<BetVoidResponse>
                        ) {
                            val checkData = response.body()

                            if(checkData?.data?.status == 1) {
                                // On the delete path the withdrawal is gone, so a tinted toast
                                // confirms it and the screen returns to the list.
                                if (apiurl_void == apiurl_delete) {
                                    val toast = Toast.makeText(this@WithdrawResult, checkData?.data?.msg, Toast.LENGTH_LONG)
                                    toast.view?.background?.setColorFilter(resources.getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN)
                                    toast.view?.findViewById<TextView>(android.R.id.message)?.setTextColor(resources.getColor(R.color.colorWhite))
                                    toast.show()
                                    // onBackPressed also sets set_timer to "off", so the pause
                                    // that follows schedules no clear.
                                    onBackPressed()
                                } else {
                                    // On the void path the old countdown is stopped and the modal
                                    // closed before loadWithdraw reloads the record and sets the
                                    // endpoint again.
                                    timer_countdown.cancel();
                                    Common().loadCloseModalPassword(this@WithdrawResult,
                                        animHideGlobal)
                                    loadWithdraw()
                                }
                            } else {
                                // A negative status means the session is no longer valid, so the
                                // user is logged out before the message is shown. A null body (an
                                // HTTP error) counts as status 0 and shows no text.
                                if( (checkData?.data?.status ?: 0) < 0) {
                                    AccountManager().logOut(this@WithdrawResult)
                                    Toast.makeText(this@WithdrawResult, checkData?.data?.msg, Toast.LENGTH_LONG).show()
                                } else {
                                    Toast.makeText(this@WithdrawResult, checkData?.data?.msg ?: "", Toast.LENGTH_LONG).show()
                                }
                            }

                            findViewById<RelativeLayout>(R.id.withdrawResultWrapperProgressBar).visibility = View.INVISIBLE
                        }

                        override fun onFailure(call: Call<BetVoidResponse>, t: Throwable) {
                            Toast.makeText(this@WithdrawResult, t.message, Toast.LENGTH_LONG).show()
                            findViewById<RelativeLayout>(R.id.withdrawResultWrapperProgressBar).visibility = View.INVISIBLE
                        }
                    })
                } else {
                    // On a wrong password the field is cleared and focused, so the user can retry
                    // in the modal, which stays open.
                    Toast.makeText(this@WithdrawResult, checkData?.data?.msg ?: "", Toast.LENGTH_LONG).show()
                    keyinPasswordText.requestFocus()
                    keyinPasswordText.setText("")
                }

                // This runs as soon as the password check answers, before any void or delete reply
                // arrives. The inner callbacks hide the bar again when that request ends.
                findViewById<RelativeLayout>(R.id.withdrawResultWrapperProgressBar).visibility = View.GONE
            }

            override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                Toast.makeText(this@WithdrawResult, t.message, Toast.LENGTH_LONG).show()
                findViewById<RelativeLayout>(R.id.withdrawResultWrapperProgressBar).visibility = View.GONE
            }
        })
    }

    /**
     * Shows the cancel row. loadVisiblePending does the same thing, so the branches that call them
     * differ only in label and endpoint.
     */
    fun loadVisibleWithdraw() {
        findViewById<LinearLayout>(R.id.withdrawCancel).visibility = View.VISIBLE
    }

    fun loadVisiblePending() {
        findViewById<LinearLayout>(R.id.withdrawCancel).visibility = View.VISIBLE
    }

    /**
     * Runs on every resume and refresh. A user id of "0" goes straight to Login. Otherwise the
     * server's answer either logs the user out, forces an update, or stores fresh user data and
     * loads the withdrawal.
     */
    fun checkLogin() {
        var context = this
        findViewById<RelativeLayout>(R.id.withdrawResultWrapperProgressBar).visibility = View.VISIBLE

        if(SharedPrefManager.getInstance(context).user.id.toString() == "0") {
            findViewById<RelativeLayout>(R.id.withdrawResultWrapperProgressBar).visibility = View.INVISIBLE
            set_timer="off"

            var intent = Intent(this, Login::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        } else {
            val apiService = RetrofitClient.getInstance().api
            apiService.checkLogin(
                SharedPrefManager.getInstance(context).user.token,
                GlobalData().device,
                GlobalData().appversion,
                GlobalData().passkey,
                getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang", "en")
            ).enqueue(object : Callback<LoginCheckResponse> {
                override fun onResponse(
                    call: Call<LoginCheckResponse>,
                    response: Response<LoginCheckResponse>
                ) {
                    val checkdata = response.body()

                    findViewById<RelativeLayout>(R.id.withdrawResultWrapperProgressBar).visibility = View.INVISIBLE

                    // toString turns a missing version into "null", which the checks below treat
                    // the same as an empty one.
                    var appversion = checkdata?.data?.appversion.toString()

                    //check status
                    if ((checkdata?.data?.status ?: 0) < 0) {
                        // A negative status ends the session. set_timer is set to "off" first so
                        // that leaving for Login schedules no clear, and then the cart session and
                        // stored user are wiped.
                        set_timer="off"

                        // unset cart session
                        val settings =
                            getSharedPreferences("Setting", Context.MODE_PRIVATE)
                        val editor = settings.edit()
                        // Writing an empty cart_session_id to the Setting prefs drops the cart
                        // along with the login.
                        editor.putString("cart_session_id", "")
                        editor.apply()
                        
                        SharedPrefManager.getInstance(context).clear()
                        Toast.makeText(
                            context,
                            checkdata?.data?.msg,
                            Toast.LENGTH_LONG
                        ).show()
                        
                        var intent = Intent(context, Login::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                    } else if (appversion != "" && appversion != "null" && appversion != "NULL") {
                        // A version that differs from the app's sends the user to Download with
                        // the link and version, and finish closes this screen.
                        if(checkdata?.data?.appversion != GlobalData().appversion) {
                            set_timer="off"
                            var intent = Intent(context, Download::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                            intent.putExtra("ResultDownloadUrl", checkdata?.data?.link)
                            intent.putExtra("ResultDownloadVersion", checkdata?.data?.appversion)
                            startActivity(intent)
                            finish()
                        } else {
                            // Keeps the current token while replacing the stored user details with
                            // the returned ones, then loads the withdrawal.
                            SharedPrefManager.getInstance(applicationContext).saveUser(
                                checkdata?.data?.data,
                                SharedPrefManager.getInstance(context).user.token
                            )
                            loadWithdraw()
                        }
                    } else {
                        // Reached when the body has no usable version, which includes a null body.
                        val builder = AlertDialog.Builder(context)
                        builder.setTitle("Warning!!!")
                        builder.setMessage("Invalid request or lost connection. Please try again or restart applications.")
                        builder.setIcon(android.R.drawable.ic_dialog_alert)
                        builder.setPositiveButton("OK") { dialogInterface, which ->
                            dialogInterface.cancel()
                        }

                        // Create Alert using Builder
                        val alertDialog: AlertDialog = builder.create()
                        // With setCancelable(false), a back press or an outside tap cannot close
                        // the dialog; only OK does.
                        alertDialog.setCancelable(false)
                        alertDialog.show()
                    }
                }

                // A network failure only hides the progress bar. No message is shown and the
                // withdrawal is not loaded.
                override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                    findViewById<RelativeLayout>(R.id.withdrawResultWrapperProgressBar).visibility = View.INVISIBLE
                }
            })
        }
    }

    /**
     * Styles the swipe spinner and makes a pull run checkLogin again. The swipe indicator is
     * cleared at once, so the page's own progress bar shows the loading.
     */
    fun callRefresh() {
        val swipe_container = findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        swipe_container.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(this, R.color.colorPrimary))
        swipe_container.setColorSchemeColors(ContextCompat.getColor(this,R.color.colorPrimaryDark))

        // Setup refresh listener which triggers new data loading
        swipe_container.setOnRefreshListener {
            checkLogin()
            // hide the refresh indicator
            swipe_container.isRefreshing = false
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            // If onPause scheduled a clear, returning cancels it and swaps in a fresh Timer before
            // checkLogin reloads the data.
            if (set_timer == "on") {
                timer.cancel()
                timer = Timer()
                set_timer = ""
            }
            checkLogin()
        } catch (Ex: Exception) {
        }
    }

    /**
     * Unless the screen is leaving on purpose, schedules the stored user to be cleared after
     * GlobalData's timer_interval. Coming back before then cancels the clear in onResume.
     */
    override fun onPause() {
        super.onPause()
        val timer_interval = GlobalData().timer_interval
        if (set_timer != "off"){
            set_timer="on"
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // This runs on the Timer's background thread, not on the UI thread.
                    SharedPrefManager.getInstance(this@WithdrawResult).clear()
                }
            }, timer_interval)
        }
    }

    /**
     * Cancelling the Timer discards any clear still scheduled, so none fires after the screen is
     * gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        timer.cancel()
    }
}
