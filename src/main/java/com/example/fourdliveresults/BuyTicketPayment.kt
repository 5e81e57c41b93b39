/*
 * Runs the payment step of a ticket purchase. It reads the cart session id from the "Setting"
 * preferences, shows the numbers and dates passed in the intent, then asks the server for banks
 * for that session; tapping a bank stores its code in bank_code and sends the payment. session_id
 * feeds the bank, void and payment calls, while total and currency come from the bank reply. Each
 * way off this screen sets set_timer to "off" so onPause skips its one-shot timer that clears the
 * stored user. onResume cancels a pending one and restarts notification polling and the login
 * check.
 */
package com.example.fourdliveresults

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.net.wifi.WifiManager
import android.os.Bundle
import android.text.format.Formatter
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.functions.BuildInflater
import com.example.fourdliveresults.functions.Common
import com.example.fourdliveresults.models.BankResponse
import com.example.fourdliveresults.models.BetVoidResponse
import com.example.fourdliveresults.models.LoginCheckResponse
import com.example.fourdliveresults.models.PaymentResponse
import com.example.fourdliveresults.storage.SharedPrefManager

import java.util.Timer
import java.util.TimerTask

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BuyTicketPayment : AppCompatActivity() {
    /**
     * Holds "" at start, "on" while onPause has a clearing task pending on timer, and "off" once a
     * navigation away has begun so onPause schedules nothing.
     */
    var set_timer : String = "";
    /**
     * One-shot timer armed in onPause; onResume swaps in a new Timer after cancelling, because a
     * cancelled java.util.Timer cannot schedule again.
     */
    var timer: Timer = Timer();
    /**
     * Repeating notification poller, started in loadNotification and cancelled in onPause.
     */
    var timer_backprocess: Timer = Timer();
    /**
     * Cart session id read once in onCreate; sent with the bank, void and payment requests.
     */
    var session_id: String = "";
    /**
     * Code of the bank last tapped; set right before loadPayment reads it.
     */
    var bank_code: String = "";
    var currency: String = "";
    /**
     * Cart total from the bank reply; 0.0 until that reply arrives or when the field is missing.
     */
    var total: Double = 0.0;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_ticket_payment)

        supportActionBar?.hide();
        // The same "Setting" preferences also hold the language under "My_Lang", read before every
        // request.
        var cfg = getSharedPreferences("Setting", MODE_PRIVATE);
        session_id = cfg.getString("cart_session_id", "").toString();

        var ticketPaymentWrapperTerms: LinearLayout = findViewById(R.id.ticketPaymentWrapperTerms);
        // Terms, grand total and top-up rows start hidden and are shown only when the bank reply
        // finds the total below a minimum deposit.
        ticketPaymentWrapperTerms.visibility = View.GONE;
        var ticketPaymentWrapperGrandtotal: LinearLayout = findViewById(R.id.ticketPaymentWrapperGrandtotal);
        ticketPaymentWrapperGrandtotal.visibility = View.GONE;
        var ticketPaymentWrapperTopup: LinearLayout = findViewById(R.id.ticketPaymentWrapperTopup);
        ticketPaymentWrapperTopup.visibility = View.GONE;

        // toString() on a missing extra yields the text "null", which is then shown as is.
        var Numbers = intent?.extras?.getString("BuyTicketPayment.Numbers").toString();
        var Dates = intent?.extras?.getString("BuyTicketPayment.Dates").toString();
        var Total = intent?.extras?.getString("BuyTicketPayment.Total").toString();

        var orderPaymentNumber: TextView = findViewById(R.id.orderPaymentNumber);
        orderPaymentNumber.text = Numbers;
        var orderPaymentDate: TextView = findViewById(R.id.orderPaymentDate);
        orderPaymentDate.text = Dates;

        var ticketPaymentBack = findViewById<LinearLayout>(R.id.ticketPaymentBack);
        ticketPaymentBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                loadBack();
            }
        })

        var ticketPaymentDetails = findViewById<TextView>(R.id.ticketPaymentDetails);
        // The details link acts the same as the back button.
        ticketPaymentDetails.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                loadBack();
            }
        })

        var ticketPaymentCancel = findViewById<LinearLayout>(R.id.ticketPaymentCancel);
        ticketPaymentCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                loadCancel()
            }
        })

        loadBanks();
    }

    /**
     * Sets set_timer to "off" first so the onPause that follows does not arm the clearing timer.
     * CLEAR_TASK with NEW_TASK starts the cart as a fresh task, dropping this screen from the back
     * stack.
     */
    fun loadBack() {
        set_timer = "off";
        var toPaymentCart = Intent(this, BuyTicketCart::class.java)
        toPaymentCart.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(toPaymentCart)
    }

    /**
     * Asks for confirmation, then voids the cart session on the server. The "no" button only
     * dismisses the dialog.
     */
    fun loadCancel() {
        val alertDialog = AlertDialog.Builder(this);
        alertDialog.setTitle(resources.getString(R.string.default_warning) + "!!!")
        alertDialog.setMessage(resources.getString(R.string.alert_are_you_sure_want_to_cancel_this_data))
        alertDialog.setPositiveButton(resources.getString(R.string.default_yes),
                DialogInterface.OnClickListener { dialog, which ->
                    var ticketPaymentLayoutProgressBar: RelativeLayout = findViewById(R.id.ticketPaymentLayoutProgressBar);
                    ticketPaymentLayoutProgressBar.visibility = View.VISIBLE;
                    var getApi = RetrofitClient.getInstance().getApi();
                    var user = SharedPrefManager.getInstance(this).getUser();
                    var token = user.token;
                    var device = GlobalData().getDevice();
                    var version = GlobalData().getAppversion();
                    var passkey = GlobalData().getPasskey();
                    var language = getSharedPreferences("Setting", MODE_PRIVATE).getString("My_Lang", "en")!!
                    // The user is read again here, so uid comes from the account stored at the
                    // moment of the tap.
                    var uid = SharedPrefManager.getInstance(this).getUser().account.id.toString();
                    var sid = session_id;

                    getApi.voidTicket(
                            token,
                            device,
                            version,
                            passkey,
                            language,
                            uid,
                            sid
                    ).enqueue(object : Callback<BetVoidResponse> {
                        override fun onResponse(
                                call: Call<BetVoidResponse>,
                                response: Response<BetVoidResponse>
                        ) {
                            var result: BetVoidResponse? = response.body();
                            // The server message is shown for any reply, before the status is
                            // checked, so a refusal is reported as well.
                            Toast.makeText(this@BuyTicketPayment, result?.data?.msg, Toast.LENGTH_SHORT).show();
                            if(result != null) {
                                var data = result.data;

                                // Only a status of 1 counts as voided; then the stored cart
                                // session id is blanked so no later screen reuses it, and the
                                // dashboard opens as a new task.
                                if(data != null && data.status == 1) {
                                    set_timer = "off";
                                    var cfg = getSharedPreferences("Setting", MODE_PRIVATE).edit();
                                    cfg.putString("cart_session_id", "");
                                    cfg.apply();
                                    var intent = Intent(
                                            this@BuyTicketPayment,
                                            Dashboard::class.java
                                    )
                                    intent.flags =
                                            Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                    startActivity(intent)
                                }
                            }

                            // The spinner is hidden whatever the outcome, including after
                            // navigation has started.
                            ticketPaymentLayoutProgressBar.visibility = View.INVISIBLE;
                        }

                        override fun onFailure(call: Call<BetVoidResponse>, t: Throwable) {
                            Toast.makeText(this@BuyTicketPayment, t.message, Toast.LENGTH_SHORT).show()
                            ticketPaymentLayoutProgressBar.visibility = View.INVISIBLE;
                        }
                    })
                })

        alertDialog.setNegativeButton(resources.getString(R.string.default_no),
                DialogInterface.OnClickListener { dialog, which ->
                })

        val alert = alertDialog.create();
        alert.show();
    }

    /**
     * Shows the spinner, fetches banks for session_id and, on success, fills the totals and the
     * bank list. A blank id or one stored as the text "null" sends the user back to the cart.
     */
    fun loadBanks() {
        var ticketPaymentLayoutProgressBar: RelativeLayout = findViewById(R.id.ticketPaymentLayoutProgressBar);
        ticketPaymentLayoutProgressBar.visibility = View.VISIBLE;
        if(session_id == "" || session_id == "null"){
            loadBack();
        }else{
            if(session_id.isEmpty()){
                loadBack();
            }
        }
        var getApi = RetrofitClient.getInstance().getApi();
        var user = SharedPrefManager.getInstance(this).getUser();
        var token = user.token;
        var device = GlobalData().getDevice();
        var version = GlobalData().getAppversion();
        var passkey = GlobalData().getPasskey();
        var language = getSharedPreferences("Setting", MODE_PRIVATE).getString("My_Lang", "en")!!

        getApi.banks(
                token,
                device,
                version,
                passkey,
                language,
                session_id
        ).enqueue(object : Callback<BankResponse> {
            override fun onResponse(
                    call: Call<BankResponse>,
                    response: Response<BankResponse>
            ) {
                var result: BankResponse? = response.body();
                var data = result?.data;
                // Success needs a body, a data block and status 1; anything else only shows the
                // server message.
                if(result != null && data != null && data.status == 1) {
                    // A missing minimum deposit becomes 0.0, which always takes the else branch
                    // below.
                    var min_deposit: Double = result.data?.min_deposit ?: 0.0;
                    total = result.data?.total ?: 0.0
                    currency = result.data?.currency ?: ""
                    // Example: min_deposit 50 and total 30 show a top-up of 20, a grand total of
                    // the currency plus 50, and the total in normal weight without a currency.
                    // With min_deposit 0, or total 50 or more, only the total is shown, with
                    // currency and in bold.
                    if(min_deposit > 0 && total < min_deposit) {
                        var ticketPaymentWrapperTerms: LinearLayout = findViewById(R.id.ticketPaymentWrapperTerms)
                        ticketPaymentWrapperTerms.visibility = View.VISIBLE
                        var ticketPaymentWrapperGrandtotal: LinearLayout = findViewById(R.id.ticketPaymentWrapperGrandtotal);
                        ticketPaymentWrapperGrandtotal.visibility = View.VISIBLE;
                        var ticketPaymentWrapperTopup: LinearLayout = findViewById(R.id.ticketPaymentWrapperTopup);
                        ticketPaymentWrapperTopup.visibility = View.VISIBLE;

                        // Never negative here, because this branch needs total below min_deposit.
                        var topup = min_deposit - total;
                        var ticketPaymentTotal: TextView = findViewById(R.id.ticketPaymentTotal);
                        Common().formatNumber(total, { formattedNumber ->
                            ticketPaymentTotal.text = formattedNumber;
                        });
                        var ticketPaymentTopup: TextView = findViewById(R.id.ticketPaymentTopup);
                        Common().formatNumber(topup, { formattedNumber ->
                            ticketPaymentTopup.text = formattedNumber;
                        });
                        var ticketPaymentGrandtotal: TextView = findViewById(R.id.ticketPaymentGrandtotal);
                        Common().formatNumber(min_deposit, { formattedNumber ->
                            ticketPaymentGrandtotal.text = currency + " " + formattedNumber;
                        });

                        var ticketPaymentLabelTotal: TextView = findViewById(R.id.ticketPaymentLabelTotal);
                        // Normal weight here, against bold in the else branch, so the grand total
                        // stands out when a top-up is needed.
                        ticketPaymentLabelTotal.setTypeface(null, Typeface.NORMAL);
                        ticketPaymentTotal.setTypeface(null, Typeface.NORMAL);
                    }else{
                        var ticketPaymentTotal: TextView = findViewById(R.id.ticketPaymentTotal);
                        Common().formatNumber(total, { formattedNumber ->
                            ticketPaymentTotal.text = currency + " " + formattedNumber;
                        });

                        var ticketPaymentLabelTotal: TextView = findViewById(R.id.ticketPaymentLabelTotal);
                        ticketPaymentLabelTotal.setTypeface(null, Typeface.BOLD);
                        ticketPaymentTotal.setTypeface(null, Typeface.BOLD);
                    }

                    // Build and load
                    var buildInflater: BuildInflater = BuildInflater();
                    // Rows must be added to topUp_grid in list order, since the loop below matches
                    // the child at each index to the element at the same index.
                    buildInflater.ListBank(
                            this@BuyTicketPayment,
                            data.data
                    );
                    // As in InvoiceResultBank: a tapped bank row sets bank_code and pays with it.
                    data.data.forEachIndexed { index, element ->
                        findViewById<LinearLayout>(R.id.topUp_grid).getChildAt(index)
                                .findViewById<LinearLayout>(R.id.listBankLogoWrapper)
                                .setOnClickListener {
                                    // bank_code must be set before loadPayment, which reads the
                                    // field and not a parameter.
                                    bank_code = element.code
                                    loadPayment()
                                }
                    }
                } else {
                    Toast.makeText(
                            this@BuyTicketPayment,
                            result?.data?.msg,
                            Toast.LENGTH_SHORT
                    ).show()
                }

                // Reached on both success and refusal, so the spinner never stays up after a
                // reply.
                ticketPaymentLayoutProgressBar.visibility = View.INVISIBLE;
            }

            override fun onFailure(call: Call<BankResponse>, t: Throwable) {
                Toast.makeText(this@BuyTicketPayment, t.message, Toast.LENGTH_SHORT).show()
                ticketPaymentLayoutProgressBar.visibility = View.INVISIBLE;
            }
        });
    }

    /**
     * Sends the payment for session_id with the chosen bank_code and the device's Wi-Fi IPv4
     * address. On status 1 it blanks the stored cart session and opens the invoice screen as a new
     * task.
     */
    fun loadPayment() {
        var ticketPaymentLayoutProgressBar: RelativeLayout = findViewById(R.id.ticketPaymentLayoutProgressBar);
        ticketPaymentLayoutProgressBar.visibility = View.VISIBLE;

        //Get IPAddress
        var wm = getApplicationContext().getSystemService(WIFI_SERVICE) as WifiManager
        var registered_ip = wm.connectionInfo
        // WifiInfo gives the address as an int; Formatter turns it into dotted text for the
        // request.
        var ip = Formatter.formatIpAddress(registered_ip.ipAddress)

        //Send Request
        var getApi = RetrofitClient.getInstance().getApi();
        var user = SharedPrefManager.getInstance(this).getUser();
        var token = user.token;
        var device = GlobalData().getDevice();
        var version = GlobalData().getAppversion();
        var passkey = GlobalData().getPasskey();
        var language = getSharedPreferences("Setting", MODE_PRIVATE).getString("My_Lang", "en")!!

        getApi.ticketPayment(
                token,
                device,
                version,
                passkey,
                language,
                session_id,
                ip,
                bank_code
        ).enqueue(object : Callback<PaymentResponse> {
            override fun onResponse(
                    call: Call<PaymentResponse>,
                    response: Response<PaymentResponse>
            ) {
                var result: PaymentResponse? = response.body();
                var data = result?.data;
                if(result != null && data != null && data.status == 1) {
                    // Turned off before leaving so onPause does not schedule the clearing timer.
                    set_timer = "off";
                    var cfg = getSharedPreferences("Setting", MODE_PRIVATE).edit();
                    cfg.putString("cart_session_id", "");
                    cfg.apply();

                    //Load InvoiceResult activity
                    var toInvoiceResult = Intent(this@BuyTicketPayment, InvoiceResult::class.java)
                    // The invoice screen gets the invoice id and the payment URL from this reply;
                    // either may be null when the server leaves it out.
                    toInvoiceResult.putExtra("Invoice.id", result.data?.invoice_id);
                    toInvoiceResult.putExtra("Invoice.payment_url", result.data?.payment_url);
                    toInvoiceResult.flags =
                            Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(toInvoiceResult)
                } else {
                    Toast.makeText(
                            this@BuyTicketPayment,
                            result?.data?.msg,
                            Toast.LENGTH_SHORT
                    ).show()
                }

                ticketPaymentLayoutProgressBar.visibility = View.INVISIBLE;
            }

            override fun onFailure(call: Call<PaymentResponse>, t: Throwable) {
                Toast.makeText(this@BuyTicketPayment, t.message, Toast.LENGTH_SHORT).show()
                ticketPaymentLayoutProgressBar.visibility = View.INVISIBLE;
            }
        });
    }

    /**
     * Sends a user with id "0" straight to login without a network call. Otherwise it asks the
     * server whether the login is still valid, and on that reply logs out, forces an update or
     * refreshes the stored user.
     */
    fun checkLogin() {
        var context: Activity = this;
        var ticketPaymentLayoutProgressBar: RelativeLayout = findViewById(R.id.ticketPaymentLayoutProgressBar);
        ticketPaymentLayoutProgressBar.visibility = View.VISIBLE;

        var user = SharedPrefManager.getInstance(context).getUser();
        // The id is compared as text, so "0" is the only value taken as no logged-in user.
        if(user.id.toString() == "0") {
            //Go to login screen
            set_timer = "off";
            ticketPaymentLayoutProgressBar.visibility = View.INVISIBLE;
            var toLogout = Intent(this, Login::class.java)
            toLogout.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(toLogout)
        } else {
            var getApi = RetrofitClient.getInstance().getApi();
            var token = SharedPrefManager.getInstance(context).getUser().token;
            var device = GlobalData().getDevice();
            var version = GlobalData().getAppversion();
            var passkey = GlobalData().getPasskey();
            var language = getSharedPreferences("Setting", MODE_PRIVATE).getString("My_Lang", "en")!!
            getApi.checkLogin(
                    token,
                    device,
                    version,
                    passkey,
                    language
            ).enqueue(object : Callback<LoginCheckResponse> {
                override fun onResponse(
                        call: Call<LoginCheckResponse>,
                        response: Response<LoginCheckResponse>
                ) {
                    var result: LoginCheckResponse? = response.body();

                    //Remove progressbar
                    ticketPaymentLayoutProgressBar.visibility = View.INVISIBLE;
                    when {
                        // A null body or data leaves the screen as it is, as a failed call does.
                        (result?.data?.status ?: return) < 0 -> {
                            // A negative status ends the session: the cart id is blanked, all
                            // stored user data cleared, and login opened as a new task.
                            set_timer = "off";
                            var cfg = getSharedPreferences("Setting", MODE_PRIVATE).edit();
                            cfg.putString("cart_session_id", "");
                            cfg.apply();

                            SharedPrefManager.getInstance(context).clear()
                            Toast.makeText(context, result?.data?.msg, Toast.LENGTH_LONG).show();
                            var toLogout = Intent(context, Login::class.java)
                            toLogout.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(toLogout)
                        } else -> {
                            // Any difference from the local app version, not only a newer one,
                            // opens the download screen with the server's link and version.
                            if(result?.data?.appversion != GlobalData().getAppversion()) {
                                set_timer = "off";
                                //Go to download activity
                                var toDownload = Intent(context, Download::class.java)
                                toDownload.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                toDownload.putExtra("ResultDownloadUrl", result?.data?.link);
                                toDownload.putExtra("ResultDownloadVersion", result?.data?.appversion);
                                startActivity(toDownload)
                                // finish() is called only on this path; the other exits rely on
                                // CLEAR_TASK alone.
                                finish();
                            } else {
                                // The stored user is replaced by the server's copy while the token
                                // already stored is kept.
                                SharedPrefManager.getInstance(applicationContext).saveUser(
                                        result?.data?.data,
                                        SharedPrefManager.getInstance(context).getUser().token
                                );
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                    // A failed check leaves the current state as it is, with only the spinner
                    // hidden.
                    ticketPaymentLayoutProgressBar.visibility = View.INVISIBLE;
                }
            });
        }
    }

    override fun onResume() {
        super.onResume();
        try {
            // A pending clearing task from onPause is dropped when the user returns in time; the
            // timer is rebuilt because a cancelled Timer rejects new tasks.
            if(set_timer == "on"){
                timer.cancel();
                timer = Timer();
                set_timer = "";
            }

            // Polling starts first, then the login check, on every return to the screen, not only
            // the first.
            loadNotification();
            checkLogin();
        } catch (e: Exception) {
        }
    }

    fun loadNotification(){
        // The period comes from getTimer_backprocess; a delay of 0 makes the first call run at
        // once.
        var timer_delay: Long = GlobalData().getTimer_backprocess();
        // Any earlier poller is cancelled and replaced, so repeated resumes never leave two
        // running.
        timer_backprocess.cancel()
        timer_backprocess = Timer()
        timer_backprocess.scheduleAtFixedRate( object : TimerTask(){
            override fun run() {
                // Runs on the Timer's own background thread, not the main thread.
                Common().callNotification(this@BuyTicketPayment);
            }
        }, 0, timer_delay)
        (findViewById(R.id.notificationView) as Button).setOnClickListener {
            set_timer = "off";
            var gotoTransfer = Intent(this@BuyTicketPayment, Transfer::class.java)
            gotoTransfer.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(gotoTransfer);
        }
    }

    /**
     * Stops polling, then, unless a navigation set set_timer to "off", schedules one task that
     * clears the stored user after getTimer_interval milliseconds; returning first cancels it in
     * onResume.
     */
    override fun onPause() {
        super.onPause();
        timer_backprocess.cancel();
        var timer_delay: Long = GlobalData().getTimer_interval();
        if(set_timer != "off") {
            // Marked "on" so onResume knows a clearing task is pending and must cancel it.
            set_timer = "on";
            timer.schedule(object : TimerTask(){
                override fun run() {
                    // Clears all stored user data, so checkLogin on the next resume sees no user
                    // and goes to login.
                    SharedPrefManager.getInstance(this@BuyTicketPayment).clear()
                }
            }, timer_delay)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only the one-shot timer is cancelled here; the poller was already stopped in onPause.
        timer.cancel()
    }
}
