/*
 * Hosts a top-up screen where the user picks or types an amount, which must be at least 50 before
 * the user can move on to the payment screen. The modal's text field, its confirm button and the
 * top-up button each check that same minimum. Confirmed amounts are copied into the main amount
 * field, and that field's watcher recolours the top-up button. Each resume re-validates the stored
 * session with the server, which can send the user to login, a warning dialog, a download screen
 * or a refreshed user record. Each pause may schedule a background session wipe, and the set_timer
 * flag decides whether it is armed or cancelled.
 */
package com.example.fourdliveresults

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.functions.BuildInflater
import com.example.fourdliveresults.functions.Common
import com.example.fourdliveresults.functions.EventKeyboard
import com.example.fourdliveresults.models.LoginCheckResponse
import com.example.fourdliveresults.storage.SharedPrefManager

import java.util.Timer
import java.util.TimerTask

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TopUp : AppCompatActivity() {

    /**
     * Holds "" at first, "on" once onPause has scheduled a session wipe, and "off" once the user
     * is leaving for another screen, so that no wipe is scheduled.
     */
    var set_timer  = ""
    /**
     * A cancelled Timer cannot schedule again, so onResume replaces it after cancelling a pending
     * wipe.
     */
    var timer  = Timer()
    private lateinit var animShow: Animation
    private lateinit var animHide: Animation
    /**
     * Two rows of three preset amounts, all at or above the 50 minimum, handed to BuildInflater in
     * loadSelectedAmount.
     */
    val topupAmount = arrayOf(
        arrayOf(50,100,200),
        arrayOf(300,400,500)
    )

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_topup)

        supportActionBar?.hide()
        val toolbar: Toolbar = findViewById(R.id.tool_bar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        animShow = AnimationUtils.loadAnimation(this, R.anim.view_show)
        animHide = AnimationUtils.loadAnimation(this, R.anim.view_hide)

        // Tapping the amount row opens the modal; the cancel link and the dimmed overflow area
        // both close it.
        findViewById<LinearLayout>(R.id.topUpWrapperAmount).setOnClickListener {
            loadShowModalSelectAmount()
        }

        findViewById<TextView>(R.id.topUpCancel).setOnClickListener {
            loadCloseModalSelectAmount()
        }

        findViewById<LinearLayout>(R.id.topUpSelectAmountOverflow).setOnClickListener {
            loadCloseModalSelectAmount()
        }

        // Swallows clicks so they do not reach the overflow behind the modal
        findViewById<RelativeLayout>(R.id.topUpSelectAmountWrapper).setOnClickListener {

        }

        findViewById<Button>(R.id.topUpAmountButton).setOnClickListener {
            selectAmount()
        }

        loadSelectedAmount()

        // Greys or greens the modal's confirm button as the user types, using the same 50
        // threshold that selectAmount enforces.
        findViewById<EditText>(R.id.topUpModalAmountText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Re-reads the field instead of using s. Empty text leaves the colour as it was. Text
            // too large for an Int, such as "99999999999", throws and is ignored, so the colour
            // also stays unchanged.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val topupmodalamount = findViewById<EditText>(R.id.topUpModalAmountText).text.toString()
                if (topupmodalamount!="") {
                    try{
                        if(topupmodalamount.toInt() >= 50){
                            findViewById<Button>(R.id.topUpAmountButton).setBackgroundResource(R.drawable.button_green)
                        }else{
                            findViewById<Button>(R.id.topUpAmountButton).setBackgroundResource(R.drawable.button_grey)
                        }
                    } catch (e: NumberFormatException) { }
                }
            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        // Fires whenever selectAmount or the preset options write into the amount field, so the
        // top-up button's colour follows every change of amount.
        findViewById<TextView>(R.id.topUpAmountText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val topupamount = findViewById<TextView>(R.id.topUpAmountText).text.toString()
                if (topupamount!="") {
                    try{
                        if(topupamount.toInt() >= 50){
                            findViewById<Button>(R.id.topUpButton).setBackgroundResource(R.drawable.button)
                        }else{
                            findViewById<Button>(R.id.topUpButton).setBackgroundResource(R.drawable.button_grey)
                        }
                    } catch (e: NumberFormatException) { }
                }
            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        findViewById<Button>(R.id.topUpButton).setOnClickListener {
            submitTopUp()
        }

    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Does not call super. The clear-task flags finish this activity as the dashboard starts.
     * Setting "off" first stops the coming onPause from scheduling a session wipe.
     */
    override fun onBackPressed(){
        set_timer = "off"
        val dashboard = Intent(this@TopUp, Dashboard::class.java)
        dashboard.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(dashboard)
    }

    /**
     * Hides the wrapper and animates it out, then hides the outer container. This is the reverse
     * of the order used in loadShowModalSelectAmount.
     */
    fun loadCloseModalSelectAmount(){
        findViewById<RelativeLayout>(R.id.topUpSelectAmountWrapper).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.topUpSelectAmountWrapper).startAnimation(animHide)
        findViewById<RelativeLayout>(R.id.topUpSelectAmount).visibility = View.GONE
    }

    /**
     * Focuses the typed-amount field and opens the keyboard so the user can type at once.
     */
    fun loadShowModalSelectAmount(){
        findViewById<RelativeLayout>(R.id.topUpSelectAmount).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.topUpSelectAmountWrapper).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.topUpSelectAmountWrapper).startAnimation(animShow)

        findViewById<EditText>(R.id.topUpModalAmountText).requestFocus()
        EventKeyboard().openKeyboard(this, findViewById<EditText>(R.id.topUpModalAmountText))

    }

    fun loadSelectedAmount(){
        BuildInflater().topUpAmountOptions(this, topupAmount)
    }

    /**
     * Examples: "30" gives the minimum-amount toast and leaves the modal open. "0" or "-5" gives
     * the generic amount alert. "120" closes the modal and writes 120 into the amount field.
     */
    fun selectAmount(){

        try {

            val enteredAmount = findViewById<EditText>(R.id.topUpModalAmountText).text.toString().toInt()

            if(enteredAmount <= 0){

                Toast.makeText(this, resources.getString(R.string.alert_topup_amount), Toast.LENGTH_SHORT).show()

            }else{

                if(enteredAmount >= 50){

                    loadCloseModalSelectAmount()
                    findViewById<TextView>(R.id.topUpAmountText).text = enteredAmount.toString()

                }else{

                    Toast.makeText(this, resources.getString(R.string.alert_minimum_topup), Toast.LENGTH_SHORT).show()

                }

            }

        } catch (e: NumberFormatException) {
            // Empty or non-numeric input writes "0". The amount watcher then greys the top-up
            // button, since 0 is below 50.
            findViewById<TextView>(R.id.topUpAmountText).text = "0"
        }

    }

    /**
     * Re-checks the amount because the field can hold any text, including the "0" written by
     * selectAmount.
     */
    fun submitTopUp(){

        var amount = findViewById<TextView>(R.id.topUpAmountText).text.toString()

        // An empty or non-integer amount counts as 0 and fails the 50 minimum.
        if((amount.toIntOrNull() ?: 0) >= 50){

            // Marks the screen as being left, so that the onPause which follows startActivity
            // schedules no session wipe.
            set_timer = "off"
            val topup = Intent(this@TopUp, TopUpPayment::class.java)
            topup.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK

            // The formatted result goes into amount, but the extra below reads the field text
            // again, so the payment screen gets the unformatted digits.
            Common().formatNumber(amount.toDouble()){ res ->
                amount = res
            }

            val payment_detail = "Top-Up Balance"

            topup.putExtra("Invoice.detail", payment_detail)
            topup.putExtra("Invoice.amount", findViewById<TextView>(R.id.topUpAmountText).text.toString())

            startActivity(topup)

        }else{

            Toast.makeText(this, resources.getString(R.string.alert_minimum_topup), Toast.LENGTH_SHORT).show()

        }

    }

    /**
     * Shows the progress overlay while checking. Every exit path hides it: no user, a server
     * response, or a network failure.
     */
    fun checkLogin() {

        val activity = this@TopUp
        val layout = findViewById<RelativeLayout>(R.id.topUpLayoutProgressBar)

        layout.visibility = View.VISIBLE

        // No logged-in user: go straight to the login screen
        if (SharedPrefManager.getInstance(activity).user.id.toString() == "0") {
            set_timer = "off"
            layout.visibility = View.INVISIBLE
            val login = Intent(this@TopUp, Login::class.java)
            login.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(login)
            return
        }

        // Sends the stored token along with the device, app version, passkey and chosen language
        // (default "en") to the login-check endpoint.
        val token = SharedPrefManager.getInstance(activity).user.token
        val device = GlobalData().device
        val appversion = GlobalData().appversion
        val passkey = GlobalData().passkey

        val settings: SharedPreferences = getSharedPreferences("Setting", MODE_PRIVATE)
        val language = settings.getString("My_Lang", "en")

        RetrofitClient.getInstance().api.checkLogin(token, device, appversion, passkey, language)
            .enqueue(object : Callback<LoginCheckResponse?> {

                override fun onResponse(
                    call: Call<LoginCheckResponse?>,
                    response: Response<LoginCheckResponse?>
                ) {

                    val loginCheckResult = response.body()

                    layout.visibility = View.INVISIBLE
                    // String interpolation turns a missing version into the text "null", which is
                    // why the warning branch below compares against "null".
                    val appverinfo = "${loginCheckResult?.data?.appversion}"
                    // A null body, data or status, for example on a non-2xx response where
                    // body() is null, counts as 0 and ends at the warning below.
                    val statusInfo = loginCheckResult?.data?.status ?: 0

                    // A negative status means the server rejected the session.
                    if (statusInfo < 0) {

                        set_timer = "off"

                        // Wipes the stored cart session id and the stored user before showing the
                        // server's message and sending the user to login.
                        val cart_checkout_session_id = ""
                        val settings: SharedPreferences = getSharedPreferences("Setting", MODE_PRIVATE)
                        val editor = settings.edit()
                        editor.putString("cart_session_id", cart_checkout_session_id)
                        editor.apply()

                        SharedPrefManager.getInstance(activity).clear()

                        Toast.makeText(
                            activity,
                            response.body()?.data?.msg,
                            Toast.LENGTH_LONG
                        ).show()

                        val intent = Intent(activity, Login::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)

                    } else if (appverinfo == "" || appverinfo == "null" || appverinfo == "NULL") {

                        // Reached when the status is 0 or more but no version came back. The
                        // dialog cannot be dismissed except through OK, and the user stays on this
                        // screen.
                        val builder = AlertDialog.Builder(activity)
                        builder.setTitle("Warning!!!")
                        builder.setMessage("Invalid request or lost connection. Please try again or restart applications.")
                        builder.setIcon(android.R.drawable.ic_dialog_alert)
                        builder.setPositiveButton("OK") { dialog, which ->
                            dialog.cancel()
                        }

                        val alert = builder.create()
                        alert.setCancelable(false)
                        alert.show()

                    } else if (loginCheckResult?.data!!.appversion != GlobalData().appversion) {

                        // The server reports a version other than the local one. The user is sent
                        // to the download screen with the link and that version, and this activity
                        // finishes.
                        set_timer = "off"
                        val downloadIntent =
                            Intent(activity, Download::class.java)
                        downloadIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK

                        val downloadLink = loginCheckResult?.data!!.link

                        downloadIntent.putExtra("ResultDownloadUrl", downloadLink)
                        downloadIntent.putExtra("ResultDownloadVersion", loginCheckResult?.data!!.appversion)

                        startActivity(downloadIntent)

                        finish()

                    } else {

                        // The session is valid and up to date, so the returned user record is
                        // saved with the token that is already stored.
                        SharedPrefManager.getInstance(applicationContext)
                            .saveUser(loginCheckResult?.data!!.data, SharedPrefManager.getInstance(activity).user.token)

                    }
                }

                // A network failure only hides the overlay; the stored session is kept and no
                // message is shown.
                override fun onFailure(call: Call<LoginCheckResponse?>, t: Throwable) {
                    layout.visibility = View.INVISIBLE
                }
            })
    }

    override fun onResume() {

        super.onResume()
        try {
            // Returning before the delay cancels the pending wipe. A new Timer is made because the
            // cancelled one cannot be reused by the next onPause.
            if (set_timer == "on") {
                this.timer.cancel()
                this.timer = Timer()
                this.set_timer = ""
            }

            // Runs on every resume, including the first one after onCreate. Any exception it
            // throws is swallowed by the empty catch.
            checkLogin()

        } catch (e: Exception) {
        }
    }

    override fun onPause() {
        super.onPause()

        // Used as a delay in milliseconds by Timer.schedule.
        val delay = GlobalData().timer_interval

        // Clears the stored session if the activity stays in the background too long
        if (set_timer != "off"){
            set_timer = "on"

            val activity = this@TopUp

            // Runs on the Timer's own background thread. If the screen is not resumed before the
            // delay ends, the stored user is cleared and the next checkLogin sends the user to
            // login.
            timer.schedule(object : TimerTask() {
                override fun run() {
                    SharedPrefManager.getInstance(activity).clear()
                }
            }, delay)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any pending wipe so it cannot run after the activity is gone.
        timer.cancel()
    }
}
