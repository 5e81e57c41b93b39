/*
 * Runs the balance top-up confirmation screen. The amount and detail come from the launching
 * intent. A bank request checks the amount against the minimum deposit and shows the formatted
 * total, and either payment button sends a checkout that opens the invoice list. The shared
 * set_timer flag links the lifecycle methods: onPause schedules a delayed session clear unless a
 * navigation path has set it to "off", onResume cancels a pending clear and re-checks the login,
 * and onDestroy cancels the timer.
 */
package com.example.fourdliveresults

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.wifi.WifiManager
import android.os.Bundle
import android.text.format.Formatter
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.functions.Common
import com.example.fourdliveresults.models.BankResponse
import com.example.fourdliveresults.models.LoginCheckResponse
import com.example.fourdliveresults.models.PaymentResponse
import com.example.fourdliveresults.storage.SharedPrefManager

import java.util.Timer
import java.util.TimerTask

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TopUpPayment : AppCompatActivity() {
    /**
     * Three values are used: "" means idle, "on" means onPause has scheduled a session clear, and
     * "off" means the screen is being left on purpose, so onPause schedules nothing.
     */
    var set_timer: String = ""
    /**
     * Replaced with a new Timer after each cancel, because a cancelled java.util.Timer cannot
     * schedule further tasks.
     */
    var timer: Timer = Timer()
    /**
     * Falls back to 0 when the "Invoice.amount" extra is missing, and loadBanks treats 0 as an
     * invalid amount.
     */
    var amount: Int = 0
    /**
     * Reassigned to a fresh list on every successful bank response.
     */
    var bank_codes = ArrayList<String>()
    var bank_code: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_ticket_payment)

        supportActionBar?.hide()

        // Hides three sections of the reused layout that this screen does not fill.
        findViewById<LinearLayout>(R.id.ticketPaymentWrapperTerms).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ticketPaymentWrapperGrandtotal).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ticketPaymentWrapperTopup).visibility = View.GONE

        // Calling toString on a null value gives the text "null", so a missing detail extra is
        // shown literally as "null".
        val paymentDetail = intent?.extras?.getString("Invoice.detail").toString()
        amount = intent?.extras?.getString("Invoice.amount")?.toInt() ?: 0

        findViewById<ImageView>(R.id.invoiceIcon).setImageResource(R.drawable.icon_balance)
        findViewById<TextView>(R.id.orderPaymentNumber).text = paymentDetail

        // The back row and the details text both return to TopUp.
        findViewById<LinearLayout>(R.id.ticketPaymentBack).setOnClickListener {
            loadBack()
        }

        findViewById<TextView>(R.id.ticketPaymentDetails).setOnClickListener {
            loadBack()
        }

        findViewById<LinearLayout>(R.id.ticketPaymentCancel).setOnClickListener {
            loadCancel()
        }

        // Each button passes its own method string, which loadPayment forwards as payment_method
        // to topupCheckout.
        findViewById<LinearLayout>(R.id.topupButton).setOnClickListener {
            loadPayment("bank_transfer")
        }

        findViewById<LinearLayout>(R.id.topupByWallet).setOnClickListener {
            loadPayment("ewallet")
        }

        // Runs once per creation; the screen's labels stay unfilled until this response arrives.
        loadBanks()
    }

    fun loadBack() {
        // Marked "off" first so the onPause that follows does not schedule a session clear.
        set_timer = "off"
        val intent = Intent(this, TopUp::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(intent)
    }

    fun loadCancel() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.default_warning) + "!!!")
        builder.setMessage(resources.getString(R.string.alert_are_you_sure_want_to_cancel_this_data))
        // Only Yes leaves the screen, and No just closes the dialog.
        builder.setPositiveButton(
            resources.getString(R.string.default_yes),
            DialogInterface.OnClickListener { dialog, which ->
                set_timer = "off"
                val intent = Intent(this, Dashboard::class.java).apply {
                    // CLEAR_TASK with NEW_TASK makes Dashboard the root of a fresh task, so Back
                    // cannot return here.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                }
                startActivity(intent)
            })
        builder.setNegativeButton(
            resources.getString(R.string.default_no),
            DialogInterface.OnClickListener { dialog, which -> })
        val alert: AlertDialog = builder.create()
        alert.show()
    }

    fun loadBanks() {
        val progressBarMain = findViewById<RelativeLayout>(R.id.ticketPaymentLayoutProgressBar)
        progressBarMain.visibility = View.VISIBLE
        // Navigates back but does not return, so the bank request below is still sent.
        if(amount <= 0) loadBack()
        val call: Call<BankResponse> = RetrofitClient.getInstance().api.banks(
            SharedPrefManager.getInstance(this).user.token,
            GlobalData().device,
            GlobalData().appversion,
            GlobalData().passkey,
            getSharedPreferences(
                "Setting", Context.MODE_PRIVATE
            ).getString("My_Lang", "en"), ""
        )

        call.enqueue(object : Callback<BankResponse> {

            override fun onResponse(
                call: Call<BankResponse>,
                response: Response<BankResponse>
            ) {

                val bank: BankResponse? = response.body()

                // Success requires a body, a data object and a status of exactly 1; any other
                // status takes the else branch.
                if (bank != null && bank.data != null && bank.data?.status!! == 1) {

                    val bankNames: MutableList<String> = ArrayList()
                    bank_codes = ArrayList()

                    var bank_min_deposit = (bank.data?.min_deposit)!!
                    val currency = (bank.data?.currency)

                    // For example, an amount of 50 with a min_deposit of 100 shows the minimum in
                    // a toast and opens TopUp. There is no return, so the labels below are still
                    // filled.
                    if (amount < bank_min_deposit) {
                        Toast.makeText(
                            this@TopUpPayment,
                            resources.getString(R.string.alert_min_topup) + " " + currency + "" + bank_min_deposit,
                            Toast.LENGTH_LONG
                        ).show()
                        loadBack()
                    }


                    findViewById<TextView>(R.id.ticketPaymentLabelTotal).text = resources.getString(R.string.alert_total_topup)
                    findViewById<TextView>(R.id.orderPaymentDate).text = bank.data?.date
                    findViewById<TextView>(R.id.ticketPaymentDetails).visibility = View.GONE

                    // The total is shown as the currency, a space, then the amount as formatted by
                    // Common's callback.
                    Common().formatNumber(amount) { formattedAmount ->
                        findViewById<TextView>(R.id.ticketPaymentTotal).text =
                            "$currency $formattedAmount"
                    }


                } else {
                    // Shows the server's message, or an empty toast when the body or data is null.
                    Toast.makeText(this@TopUpPayment, bank?.data?.msg ?: "", Toast.LENGTH_SHORT)
                        .show()
                }

                // Hidden on both branches so the overlay never stays up after a response.
                progressBarMain.visibility = View.INVISIBLE
            }

            override fun onFailure(call: Call<BankResponse>, t: Throwable) {
                Toast.makeText(this@TopUpPayment, t.message, Toast.LENGTH_SHORT).show()
                progressBarMain.visibility = View.INVISIBLE
            }
        })
    }

    fun loadPayment(payment_method: String) {

        var progressBarMain = findViewById<RelativeLayout>(R.id.ticketPaymentLayoutProgressBar)
        // The overlay stays visible until one of the checkout callbacks hides it.
        progressBarMain?.visibility = View.VISIBLE

        // The device's Wi-Fi IP address is sent along with the checkout request
        val wifiManager =
            applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val ip: String
        val wifiInfo = wifiManager.connectionInfo
        val ipInt = wifiInfo.ipAddress
        ip = Formatter.formatIpAddress(ipInt)

        // The amount is sent as its decimal string, together with the language from the "Setting"
        // preferences, which defaults to "en".
        val call: Call<PaymentResponse> = RetrofitClient.getInstance().api.topupCheckout(
            SharedPrefManager.getInstance(this).user.token,
            GlobalData().device,
            GlobalData().appversion,
            GlobalData().passkey,
            getSharedPreferences(
                "Setting",
                Context.MODE_PRIVATE
            ).getString("My_Lang", "en"),
            amount.toString(),
            ip,
            payment_method
        )

        call.enqueue(object : Callback<PaymentResponse> {

            override fun onResponse(
                call: Call<PaymentResponse>,
                response: Response<PaymentResponse>
            ) {

                val payment: PaymentResponse? = response.body()

                // On status 1, the timer flag is turned off before leaving. InvoiceList then gets
                // the invoice id, the payment URL and the type "topup", in a cleared task.
                if (payment != null && payment.data != null && payment.data!!.status == 1) {
                    set_timer = "off"
                    val intent = Intent(this@TopUpPayment, InvoiceList::class.java).apply {
                        putExtra("Invoice.id", payment?.data?.invoice_id)
                        putExtra("Invoice.payment_url", payment?.data?.payment_url)
                        putExtra("Invoice.type", "topup")
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    startActivity(intent)
                } else {
                    // Any non-success response keeps the user on this screen so another method can
                    // be tried.
                    Toast.makeText(
                        this@TopUpPayment,
                        payment?.data?.msg ?: "",
                        Toast.LENGTH_SHORT
                    ).show()
                }

                progressBarMain?.visibility = View.INVISIBLE
            }

            override fun onFailure(call: Call<PaymentResponse>, t: Throwable) {
                Toast.makeText(this@TopUpPayment, t.message, Toast.LENGTH_SHORT)
                    ?.show()
                progressBarMain?.visibility = View.INVISIBLE
            }
        })
    }

    /**
     * Called from every onResume; its outcome may send the user to Login or Download instead of
     * leaving them here.
     */
    fun checkLogin() {

        val context = this
        val progressBarMain = findViewById<RelativeLayout>(R.id.ticketPaymentLayoutProgressBar)
        progressBarMain.visibility = View.VISIBLE

        // A stored user id of "0" skips the network call and goes straight to Login.
        if (SharedPrefManager.getInstance((context)).user.id.toString() == "0") {
            set_timer = "off"
            progressBarMain.visibility = View.INVISIBLE

            val intent = Intent(this, Login::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            startActivity(intent)
        } else {
            val call: Call<LoginCheckResponse> = RetrofitClient.getInstance().api.checkLogin(
                SharedPrefManager.getInstance(context).user.token,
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

                    val check: LoginCheckResponse? = response.body()

                    progressBarMain.visibility = View.INVISIBLE

                    // A missing version becomes the string "null", which the second branch below
                    // checks for.
                    val version = check?.data?.appversion.toString()

                    // A missing status counts as 0, so only an explicit negative status logs the
                    // user out.
                    if ((check?.data?.status ?: 0) < 0) {
                        set_timer = "off"
                        val editor: SharedPreferences.Editor =
                            getSharedPreferences("Setting", Context.MODE_PRIVATE).edit();
                        // The stored cart session id is blanked before the user prefs are cleared
                        // and Login opens.
                        editor.putString("cart_session_id", "");
                        editor.apply();

                        SharedPrefManager.getInstance(context).clear()
                        Toast.makeText(context, check?.data?.msg, Toast.LENGTH_LONG).show()

                        val intent = Intent(context, Login::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                        startActivity(intent)
                    } else if (version == "" || version == "null" || version == "NULL") {
                        // An empty or "null" version leaves the user on this screen with a dialog
                        // that only the OK button can close.
                        val builder = AlertDialog.Builder(context)

                        builder.setTitle("Warning!!!")
                        builder.setMessage("Invalid request or lost connection. Please try again or restart applications.")
                        builder.setIcon(android.R.drawable.ic_dialog_alert)

                        builder.setPositiveButton(
                            "OK",
                            DialogInterface.OnClickListener { dialog, which ->
                                dialog.cancel()
                            })

                        val alertDialogue: AlertDialog = builder.create()
                        alertDialogue.setCancelable(false)
                        alertDialogue.show()

                    } else if (check?.data?.appversion != GlobalData().appversion) {
                        // A server version that differs from GlobalData's opens Download with the
                        // link and version, and this activity finishes.
                        set_timer = "off"
                        val intent = Intent(context, Download::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                            putExtra("ResultDownloadUrl", check?.data?.link)
                            putExtra("ResultDownloadVersion", check?.data?.appversion)
                        }
                        context.startActivity(intent)
                        finish()

                    } else {
                        // When the versions match, the refreshed user data is saved under the
                        // token already stored.
                        SharedPrefManager.getInstance(this@TopUpPayment.applicationContext)
                            .saveUser(
                                check?.data?.data,
                                SharedPrefManager.getInstance(context).user.token
                            );
                    }

                }

                // Network failures are silent apart from hiding the overlay.
                override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                    progressBarMain.visibility = View.INVISIBLE
                }
            })
        }
    }

    override fun onResume() {
        super.onResume()
        // Any exception from the timer handling or checkLogin is swallowed, so resuming never
        // crashes here.
        try {
            // "on" means a clear is pending from onPause; it is cancelled and a new Timer is made,
            // since a cancelled one cannot be reused.
            if (set_timer == "on") {
                timer.cancel()
                timer = Timer()
                set_timer = ""
            }
            checkLogin()
        } catch (e: Exception) {

        }
    }

    override fun onPause() {
        super.onPause()

        // Passed to Timer.schedule as a delay in milliseconds; resuming before it elapses cancels
        // the clear.
        var timer_interval: Long = GlobalData().timer_interval
        // Clear the stored session if the app stays in the background longer than the interval
        if (set_timer != "off") {
            set_timer = "on"
            // The task runs on the Timer's own background thread, not the UI thread.
            timer.schedule(object : TimerTask() {
                override fun run() {
                    SharedPrefManager.getInstance(this@TopUpPayment).clear()
                }
            }, timer_interval)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dropping the timer here also discards any clear still pending from onPause.
        timer.cancel()
    }
}
