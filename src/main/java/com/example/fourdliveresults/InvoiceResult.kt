/*
 * Shows one invoice fetched from the server and lets the user pay it, change its bank, open its
 * details, or cancel or delete it after typing their password again. Each resume starts a
 * notification poll and runs checkLogin. checkLogin checks the session and the app version, and
 * only then calls loadInvoice. loadInvoice fills the screen from the response and, when the launch
 * intent carries a payment URL, sends it to the browser through openPayment. Cancelling runs
 * loadCancelPayment, then the password modal, then doCancelPayment, which checks the password
 * before posting to apiurl_void. The set_timer string links onPause, onResume and every
 * navigation: leaving through a button marks it "off", while an ordinary pause schedules a delayed
 * clear of the stored session that the next resume cancels.
 */
package com.example.fourdliveresults

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Bundle
import android.text.format.Formatter
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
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
import com.example.fourdliveresults.functions.BuildInflater
import com.example.fourdliveresults.functions.Common
import com.example.fourdliveresults.models.Bank
import com.example.fourdliveresults.models.LoginCheckResponse
import com.example.fourdliveresults.models.PaymentResponse
import com.example.fourdliveresults.models.InvoiceResultResponse
import com.example.fourdliveresults.models.BetVoidResponse
import com.example.fourdliveresults.storage.SharedPrefManager
import com.squareup.picasso.Picasso

import java.util.Timer
import java.util.TimerTask

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Every launch of another app screen from here uses NEW_TASK plus CLEAR_TASK, and browser intents
 * are the only exception. So this instance is removed, its fields are not carried over, and a
 * later return rebuilds them from the new intent's extras.
 */
class InvoiceResult : AppCompatActivity() {

    /**
     * Polls notifications at a fixed rate while the screen is in front. onPause cancels it, and
     * loadNotification replaces it with a fresh Timer, because a cancelled java.util.Timer cannot
     * schedule again.
     */
    var timer_backprocess = Timer()

    /**
     * Has three states: empty at start, "on" after onPause has scheduled the session clear, and
     * "off" once the user leaves on purpose, which stops onPause from scheduling it. Only onResume
     * turns "on" back to empty, and nothing in this class resets "off".
     */
    var set_timer: String = "";
    /**
     * Holds the one-shot session-clear task scheduled by onPause; onResume and onDestroy cancel
     * it.
     */
    var timer = Timer()

    /**
     * Path that doCancelPayment hands to voidInvoice. It starts as the void endpoint, and
     * loadInvoice overwrites it with apiurl_delete for void, expired and paid invoices.
     * loadCancelPayment and the void callback compare it with apiurl_delete to choose their
     * wording and follow-up.
     */
    var apiurl_void = "/transactions/invoice_void.json"
    var apiurl_delete = "/transactions/invoice_delete.json"

    /**
     * Read from intent extras in loadInvoice. invoice_type is then overwritten by the server's
     * type, and bank_code is set only by a bank tap wired in loadBanks.
     */
    var invoice_id = "";
    var invoice_type = "";
    var bank_code = "";

    /**
     * session_id comes from the invoice response and is appended to payment URLs for non-topup
     * invoices. payment_url is the launch extra that openPayment consumes.
     */
    var session_id = ""
    var payment_url = "";

    /**
     * Passed through unchanged so onBackPressed can reopen InvoiceList with the same date range.
     */
    var dateFrom = "";
    var dateTo = "";
    /* animation */
    companion object {
        /**
         * Companion fields are shared by all instances; each onCreate reloads them, and the modal
         * show and hide calls on Common receive them.
         */
        var animShowGlobal: Animation? = null
        var animHideGlobal: Animation? = null
    }

    /**
     * Only wires up views and the swipe listener. Data is loaded later from onResume, which runs
     * after onCreate, through checkLogin.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice_result)

        /**** hide action bar ****/
        supportActionBar?.hide()
        /**** hide action bar ****/

        val myToolbar = findViewById<Toolbar>(R.id.tool_bar)
        myToolbar.setNavigationOnClickListener { onBackPressed() }

        /*** animation ****/
        animShowGlobal = AnimationUtils.loadAnimation(this, R.anim.view_show)
        animHideGlobal = AnimationUtils.loadAnimation(this@InvoiceResult, R.anim.view_hide)
        /*** end animation ****/

        findViewById<TextView>(R.id.invoiceDetail).setOnClickListener {
            loadDetail()
        }

        // Opens the confirmation dialog; the password modal and the actual request come after it.
        findViewById<LinearLayout>(R.id.invoiceCancel).setOnClickListener {
            loadCancelPayment()
        }

        // A pending invoice is paid, or its bank changed, on InvoiceResultBank, whose Back returns
        // here with the same id and type.
        findViewById<RelativeLayout>(R.id.invoiceResultNav).setOnClickListener {
            // Marked "off" before the launch so the onPause that follows does not schedule the
            // session clear.
            set_timer = "off"
            val intent = Intent(this, InvoiceResultBank::class.java)
            intent.putExtra("Invoice.id", invoice_id)
            intent.putExtra("Invoice.type", invoice_type)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }

        // Closes the password modal without sending anything.
        findViewById<TextView>(R.id.keyinPasswordCancel).setOnClickListener {
            Common().loadCloseModalPassword(this@InvoiceResult, animHideGlobal);
        }

        // Sends whatever the password field holds; doCancelPayment has the server check it before
        // anything is voided.
        findViewById<Button>(R.id.keyinPasswordButton).setOnClickListener {
            doCancelPayment()
        }

        // Registers pull-to-refresh only and loads nothing itself.
        callRefresh()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Does not call super, so the stack is not popped. It starts InvoiceList in a cleared task
     * with the same date range instead. doCancelPayment also calls this after a successful delete
     * to leave the screen.
     */
    override fun onBackPressed() {
        set_timer = "off"

        val intent = Intent(this, InvoiceList::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("Invoice.data_from", dateFrom)
        intent.putExtra("Invoice.date_to", dateTo)
        startActivity(intent)
    }

    /**
     * Re-reads every extra on each call, so an extra changed through intent.putExtra, as
     * openPayment does, takes effect on the next load. It first hides every optional row and
     * warning so a reload keeps nothing from the previous response. The progress overlay then
     * stays up until the call answers.
     */
    fun loadInvoice() {

        // An absent extra becomes the text "null" through toString, not a null value; the payment
        // URL guard below checks for that text.
        payment_url = this.intent?.extras?.getString("Invoice.payment_url").toString()
        invoice_type = this.intent?.extras?.getString("Invoice.type").toString()
        invoice_id = this.intent?.extras?.getString("Invoice.id").toString()
        dateFrom = this.intent?.extras?.getString("Invoice.data_from").toString()
        dateTo = this.intent?.extras?.getString("Invoice.date_to").toString()

        findViewById<LinearLayout>(R.id.invoiceWrapperTopup).visibility = View.GONE
        findViewById<LinearLayout>(R.id.invoiceWrapperGrandtotal).visibility = View.GONE
        findViewById<LinearLayout>(R.id.invoiceWrapperTerms).visibility = View.GONE

        findViewById<TextView>(R.id.invoiceResultStatus).visibility = View.GONE
        findViewById<LinearLayout>(R.id.invoiceCancel).visibility = View.GONE
        findViewById<LinearLayout>(R.id.invoiceDetailWrapper).visibility = View.VISIBLE

        findViewById<TextView>(R.id.invoiceLabelTotal).setTypeface(null, Typeface.BOLD);
        findViewById<TextView>(R.id.invoiceTotal).setTypeface(null, Typeface.BOLD);

        findViewById<LinearLayout>(R.id.historyWarning).visibility = View.GONE;
        findViewById<TextView>(R.id.historyWarningSO).visibility = View.GONE;
        findViewById<TextView>(R.id.historyWarningLM).visibility = View.GONE;

        findViewById<RelativeLayout>(R.id.invoiceResultWrapperProgressBar).visibility = View.VISIBLE

        // Sends the user token, device, app version, passkey, language (default "en") and invoice
        // id. Every request in this class starts with the same first five values.
        val api = RetrofitClient.getInstance().api
        val sp = SharedPrefManager.getInstance(this@InvoiceResult)
        val call = api.invoiceResult(
            sp.user.token,
            GlobalData().getDevice(),
            GlobalData().getAppversion(),
            GlobalData().getPasskey(),
            getSharedPreferences("Setting", MODE_PRIVATE).getString("My_Lang", "en"),
            invoice_id
        )

        call.enqueue(object : Callback<InvoiceResultResponse> {
            override fun onResponse(call: Call<InvoiceResultResponse>, response: Response<InvoiceResultResponse>) {
                // The overlay is hidden before the body is checked, so it goes away on success and
                // on an error status alike.
                findViewById<RelativeLayout>(R.id.invoiceResultWrapperProgressBar).visibility = View.INVISIBLE;

                run {
                    val result = response.body()
                    val data = result?.data
                    // Only status 1 fills the screen. Any other status shows the server message,
                    // and a missing body shows an empty toast.
                    if (data?.status  == 1) {

                        val invoice = data.data
                        val amount = invoice?.amount as Double
                        val topup = invoice?.topup as Double
                        val grand_total = invoice?.grandtotal as Double
                        val currency = invoice?.currency
                        val status = invoice?.status
                        val type: String = invoice?.type as String

                        // The server's type replaces the extra, so the bank tap in loadBanks and
                        // openPayment branch on the type reported by the server.
                        invoice_type = type

                        Picasso.get().load(invoice?.icon).into(findViewById<ImageView>(R.id.invoiceIcon))
                        findViewById<TextView>(R.id.invoiceTitle).text = invoice?.title
                        findViewById<TextView>(R.id.invoiceSubTitle).text = invoice?.sub_title

                        // Both flags can be set at once; each shows the shared warning box plus
                        // its own line, and both were hidden at the top of this method.
                        if(invoice?.flag_so == true){
                            findViewById<LinearLayout>(R.id.historyWarning).visibility = View.VISIBLE;
                            findViewById<TextView>(R.id.historyWarningSO).visibility = View.VISIBLE;
                        }

                        if(invoice?.flag_lm == true){
                            findViewById<LinearLayout>(R.id.historyWarning).visibility = View.VISIBLE;
                            findViewById<TextView>(R.id.historyWarningLM).visibility = View.VISIBLE;
                        }

                        // A topup invoice shows only its topup sum. Other invoices show either a
                        // breakdown or a single total, depending on whether topup is above zero.
                        when (type) {
                            "topup" -> {

                                // Topup invoices get no detail link.
                                findViewById<LinearLayout>(R.id.invoiceDetailWrapper).visibility = View.GONE

                                findViewById<TextView>(R.id.invoiceLabelTotal).text = resources.getString(R.string.alert_total_topup)

                                findViewById<TextView>(R.id.invoiceLabelTotal).setTypeface(null, Typeface.BOLD);
                                findViewById<TextView>(R.id.invoiceTotal).setTypeface(null, Typeface.BOLD);

                                Common().formatNumber(topup) { result_str ->
                                    findViewById<TextView>(R.id.invoiceTotal).text = currency + " " + result_str
                                }

                            } else -> {

                                // With a topup, three rows appear. For example, amount 10, topup 2
                                // and grand total 12 show as 10, 2 and "<currency> 12". The
                                // currency appears only on the grand total, and the amount row
                                // drops to normal weight.
                                if( topup > 0 ){

                                    findViewById<TextView>(R.id.invoiceLabelTotal).setTypeface(null, Typeface.NORMAL)
                                    findViewById<TextView>(R.id.invoiceTotal).setTypeface(null, Typeface.NORMAL);

                                    findViewById<LinearLayout>(R.id.invoiceWrapperTopup).visibility = View.VISIBLE
                                    findViewById<LinearLayout>(R.id.invoiceWrapperGrandtotal).visibility = View.VISIBLE
                                    findViewById<LinearLayout>(R.id.invoiceWrapperTerms).visibility = View.VISIBLE

                                    /* set info */
                                    Common().formatNumber(amount) { result_str ->
                                        findViewById<TextView>(R.id.invoiceTotal).text = result_str
                                    }

                                    Common().formatNumber(topup) { result_str ->
                                        findViewById<TextView>(R.id.invoiceTopup).text = result_str
                                    }

                                    Common().formatNumber(grand_total) { result_str ->
                                        findViewById<TextView>(R.id.invoiceGrandtotal).text = currency + " " + result_str
                                    }

                                } else {

                                    // Without a topup only the amount row is shown, bold, with the
                                    // currency in front.
                                    findViewById<TextView>(R.id.invoiceLabelTotal).setTypeface(null, Typeface.BOLD)
                                    findViewById<TextView>(R.id.invoiceTotal).setTypeface(null, Typeface.BOLD);

                                    Common().formatNumber(amount) { result_str ->
                                        findViewById<TextView>(R.id.invoiceTotal).text = currency + " " + result_str
                                    }
                                }
                            }
                        }

                        // Kept for loadPayment and openPayment, which append it to the payment URL
                        // for non-topup invoices.
                        session_id = invoice?.session_id as String

                        findViewById<TextView>(R.id.topbarTitle).text = resources.getString(R.string.dashboardmenu_invoice) + " #" + invoice?.invoice_number

                        findViewById<TextView>(R.id.invoiceResultStatus).text = status
                        // Void and expired invoices are treated as settled: cancel becomes delete,
                        // the status badge turns red and the selected-bank block stays hidden.
                        if (status == "void" || status == "expired") {

                            loadVisibleInvoice()

                            findViewById<TextView>(R.id.invoiceResultStatus).setBackgroundColor(
                                Color.parseColor("#b22b30")
                            )

                            if (invoice.SelectedBank.id <= 0) {
                                findViewById<LinearLayout>(R.id.wrapperSelectedBank).visibility =
                                    View.GONE
                            }

                            findViewById<TextView>(R.id.invoiceCancelText).text = resources.getString(R.string.default_delete_invoice)

                            // This switch is one-way within the activity; no code here restores
                            // the void endpoint.
                            apiurl_void = apiurl_delete

                        } else if (status == "paid") {

                            // Paid invoices are settled too. They get the accent-coloured badge
                            // and, when a bank was chosen (id above 0), its logo.
                            loadVisibleInvoice()

                            findViewById<TextView>(R.id.invoiceResultStatus).setBackgroundColor(
                                resources.getColor(R.color.colorAccent)
                            )

                            findViewById<TextView>(R.id.invoiceCancelText).text = resources.getString(R.string.default_delete_invoice)

                            val selectedBank = invoice.SelectedBank

                            if (selectedBank.id > 0) {

                                Picasso.get().load(selectedBank.logo).into(findViewById<ImageView>(R.id.invoiceBankLogo))
                            }

                            apiurl_void = apiurl_delete
                        } else {
                            // Any other status counts as pending: cancel and the bank navigation
                            // are shown, and the status badge keeps its GONE.
                            loadVisiblePending();
                        }


                        // Runs after session_id and invoice_type are set from the response. A
                        // payment_url of "" or "null" means there is nothing to open.
                        if(payment_url != "" && payment_url != "null"){
                            openPayment();
                        }

                    } else {
                        Toast.makeText(this@InvoiceResult, data?.msg ?: "", Toast.LENGTH_SHORT).show()
                    }
                }
            }

            override fun onFailure(call: Call<InvoiceResultResponse>, t: Throwable) {
                Toast.makeText(this@InvoiceResult, t.message, Toast.LENGTH_SHORT).show()
                findViewById<RelativeLayout>(R.id.invoiceResultWrapperProgressBar).visibility = View.INVISIBLE;
            }

        })
    }

    /**
     * Leaves for InvoiceResultDetail with only the invoice id.
     */
    fun loadDetail(){

        set_timer = "off"

        val intent = Intent(this, InvoiceResultDetail::class.java)
        intent.putExtra("Invoice.id", invoice_id)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    /**
     * Starts a payment for a non-topup invoice, using the session_id from loadInvoice and the
     * bank_code from the last bank tap. On status 1 it opens the returned payment_url with
     * "/session_id:" and the session appended, so P with session S becomes P/session_id:S. The
     * overlay is hidden after either branch.
     */
    fun loadPayment() {

        findViewById<RelativeLayout>(R.id.invoiceResultWrapperProgressBar).visibility = View.VISIBLE

        val wm = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        // The Wi-Fi connection info gives the address as an int, which is formatted as dotted IPv4
        // text for the request.
        val device_ip: String = Formatter.formatIpAddress(wm.connectionInfo.ipAddress)

        val api = RetrofitClient.getInstance().api
        val sp = SharedPrefManager.getInstance(this@InvoiceResult)
        val call = api.ticketPayment(
            sp.user.token,
            GlobalData().getDevice(),
            GlobalData().getAppversion(),
            GlobalData().getPasskey(),
            getSharedPreferences("Setting", MODE_PRIVATE).getString("My_Lang", "en"),
            session_id,
            device_ip,
            bank_code
        )

        call.enqueue(object : Callback<PaymentResponse> {
            override fun onResponse(call: Call<PaymentResponse>, response: Response<PaymentResponse>) {
                val result = response.body()
                val data = result?.data

                run {
                    if (data?.status  == 1) {

                        var final_url = "";

                        final_url = data.payment_url + "/session_id:" + session_id

                        // open web
                        val myuri = Uri.parse(final_url).buildUpon().build()
                        val browserIntent = Intent(Intent.ACTION_VIEW,  Uri.parse(myuri.toString()))
                        startActivity(browserIntent)

                    } else {

                        Toast.makeText(this@InvoiceResult, data?.msg ?: "", Toast.LENGTH_SHORT).show()
                    }
                }

                findViewById<RelativeLayout>(R.id.invoiceResultWrapperProgressBar).visibility = View.INVISIBLE;
            }

            override fun onFailure(call: Call<PaymentResponse>, t: Throwable) {
                Toast.makeText(this@InvoiceResult, t.message, Toast.LENGTH_SHORT).show()
                findViewById<RelativeLayout>(R.id.invoiceResultWrapperProgressBar).visibility = View.INVISIBLE;
            }

        })
    }

    /**
     * Same flow as loadPayment but for topup invoices. The request and the URL suffix use
     * invoice_id instead, so payment_url P and id 7 open P/invoice_id:7.
     */
    fun loadTopUpPayment() {

        findViewById<RelativeLayout>(R.id.invoiceResultWrapperProgressBar).visibility = View.VISIBLE

        val wm = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        val device_ip: String = Formatter.formatIpAddress(wm.connectionInfo.ipAddress)

        val api = RetrofitClient.getInstance().api
        val sp = SharedPrefManager.getInstance(this@InvoiceResult)

        val call = api.topupPayment(
            sp.user.token,
            GlobalData().getDevice(),
            GlobalData().getAppversion(),
            GlobalData().getPasskey(),
            getSharedPreferences("Setting", MODE_PRIVATE).getString("My_Lang", "en"),
            invoice_id,
            device_ip,
            bank_code
        )

        call.enqueue(object : Callback<PaymentResponse> {
            override fun onResponse(call: Call<PaymentResponse>, response: Response<PaymentResponse>) {
                val result = response.body()
                val data = result?.data

                run {
                    if (data?.status  == 1) {

                        var final_url = ""

                        final_url = data.payment_url + "/invoice_id:" + invoice_id

                        // open web
                        val myuri = Uri.parse(final_url).buildUpon().build()
                        val browserIntent = Intent(Intent.ACTION_VIEW,  Uri.parse(myuri.toString()))
                        startActivity(browserIntent)

                    } else {

                        Toast.makeText(this@InvoiceResult, data?.msg ?: "", Toast.LENGTH_SHORT).show()
                    }
                }

                findViewById<RelativeLayout>(R.id.invoiceResultWrapperProgressBar).visibility = View.INVISIBLE;
            }

            override fun onFailure(call: Call<PaymentResponse>, t: Throwable) {
                Toast.makeText(this@InvoiceResult, t.message, Toast.LENGTH_SHORT).show()
                findViewById<RelativeLayout>(R.id.invoiceResultWrapperProgressBar).visibility = View.INVISIBLE;
            }

        })
    }

    /**
     * Builds the bank list through BuildInflater. Each entry gets a click that records its code
     * and starts the payment request that matches invoice_type.
     */
    fun loadBanks(banks: List<Bank>) {

        // ListBank adds one child per bank to topUp_grid in list order; child i is assumed
        // to match banks[i].
        BuildInflater().ListBank(this@InvoiceResult, banks)

        // i walks the children of topUp_grid in step with banks.
        var i = 0;
        for (bank in banks) {

            val view = findViewById<LinearLayout>(R.id.topUp_grid)
                .getChildAt(i).findViewById<LinearLayout>(R.id.listBankLogoWrapper)

            // Copied into a local so each click handler keeps its own bank's code.
            val bank_code_id = bank.code;

            view.setOnClickListener{

                bank_code = bank_code_id;

                // invoice_type here holds the server's type once loadInvoice has answered.
                if(invoice_type == "topup"){
                    loadTopUpPayment()
                } else {
                    loadPayment()
                }
            }

            i++;
        }
    }

    /**
     * Only asks for confirmation. Yes opens the password modal, and that modal's button sends the
     * request through doCancelPayment. The message says delete when loadInvoice has switched
     * apiurl_void, and cancel otherwise.
     */
    fun loadCancelPayment(){
        val dialogBuilder = android.app.AlertDialog.Builder(this)
        // set message of alert dialog

        var msg = resources.getString(R.string.alert_are_you_sure_want_to_cancel_this_data)

        if(apiurl_void == apiurl_delete){
            msg = resources.getString(R.string.alert_are_you_sure_want_to_delete_this_data)
        }

        dialogBuilder.setTitle(resources.getString(R.string.default_warning)+"!!!")
        dialogBuilder.setMessage(msg)
            // positive button text and action
            .setPositiveButton(resources.getString(R.string.default_yes)) { _, _ ->
                Common().loadShowModalPassword(this, animShowGlobal);
            }
            // negative button text and action
            .setNegativeButton(resources.getString(R.string.default_no)) { _, _ ->  }

        // create dialog box
        val alert = dialogBuilder.create()
        // show alert dialog
        alert.show()
    }

    /**
     * Makes two chained requests. checkPasswordLogin verifies the typed password, and only on
     * status 1 is voidInvoice posted to apiurl_void for invoice_id. A refused password shows the
     * server message, empties the field and puts focus back on it.
     */
    fun doCancelPayment(){
        findViewById<RelativeLayout>(R.id.invoiceResultWrapperProgressBar).visibility = View.VISIBLE;

        val password = findViewById<TextView>(R.id.keyinPasswordText)
        val passwordText = password.text.toString()

        val api = RetrofitClient.getInstance().api
        val sp = SharedPrefManager.getInstance(this@InvoiceResult)
        val call = api.checkPasswordLogin(
            sp.user.token,
            GlobalData().getDevice(),
            GlobalData().getAppversion(),
            GlobalData().getPasskey(),
            getSharedPreferences("Setting", MODE_PRIVATE).getString("My_Lang", "en"),
            passwordText
        )

        call.enqueue(object : Callback<LoginCheckResponse> {
            override fun onResponse(call: Call<LoginCheckResponse>, response: Response<LoginCheckResponse>) {
                val result = response.body()
                val data = result?.data

                // The elvis binds tighter than ==, so a missing body counts as status 0 and is
                // refused.
                if (data?.status ?: 0 == 1) {

                    val api = RetrofitClient.getInstance().api
                    val sp = SharedPrefManager.getInstance(this@InvoiceResult)
                    val voidCall = api.voidInvoice(apiurl_void,
                        sp.user.token,
                        GlobalData().getDevice(),
                        GlobalData().getAppversion(),
                        GlobalData().getPasskey(),
                        getSharedPreferences("Setting", MODE_PRIVATE).getString("My_Lang", "en"),
                        invoice_id
                    )
                    voidCall.enqueue(object : Callback<BetVoidResponse> {
                        override fun onResponse(call: Call<BetVoidResponse>, response: Response<BetVoidResponse>) {
                            run {
                                var result = response.body()
                                val data = result?.data
                                if (data?.status == 1) {
                                    // After a delete, an accent-tinted toast is shown and
                                    // onBackPressed returns to InvoiceList. After a void, the
                                    // modal closes and loadInvoice reloads the invoice on this
                                    // screen.
                                    if(apiurl_void == apiurl_delete){
                                        val toast = Toast.makeText(this@InvoiceResult, data.msg, Toast.LENGTH_LONG)

                                        // Toast.view can be null, and then the toast keeps its
                                        // default look.
                                        toast.view?.let {
                                            val toastView = it
                                            val toastBackground = toastView.background
                                            toastBackground?.setColorFilter(resources.getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN)
                                            val toastMessage = toastView.findViewById<TextView>(android.R.id.message)
                                            toastMessage?.setTextColor(resources.getColor(R.color.colorWhite))
                                        }
                                        toast.show()

                                        onBackPressed()
                                    } else {
                                        Common().loadCloseModalPassword(this@InvoiceResult, animHideGlobal)
                                        // The reload re-reads the status. If the server now
                                        // reports void, the settled branch runs and apiurl_void
                                        // moves to the delete endpoint.
                                        loadInvoice()
                                    }

                                } else {
                                    val status = result?.data?.status
                                    val msg = result?.data?.msg ?: ""

                                    // A negative status means the session is no longer accepted,
                                    // so the user is logged out before the message is shown.
                                    if((status ?: 0) < 0) {
                                        AccountManager().logOut(this@InvoiceResult)
                                    }

                                    Toast.makeText(this@InvoiceResult, msg,Toast.LENGTH_LONG).show()
                                }

                                findViewById<RelativeLayout>(R.id.invoiceResultWrapperProgressBar).visibility = View.INVISIBLE;
                            }
                        }
                        override fun onFailure(call: Call<BetVoidResponse>, t: Throwable) {
                            // error
                            Toast.makeText(this@InvoiceResult, t.message, Toast.LENGTH_LONG).show()
                            findViewById<RelativeLayout>(R.id.invoiceResultWrapperProgressBar).visibility = View.INVISIBLE;
                        }
                    })

                } else {
                    val msg = data?.msg ?: ""
                    Toast.makeText(this@InvoiceResult, msg, Toast.LENGTH_LONG).show()
                    password.requestFocus()
                    password.text = ""
                }

                findViewById<RelativeLayout>(R.id.invoiceResultWrapperProgressBar).visibility = View.GONE
            }

            override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                Toast.makeText(this@InvoiceResult, t.message, Toast.LENGTH_LONG).show()
                findViewById<RelativeLayout>(R.id.invoiceResultWrapperProgressBar).visibility = View.GONE
            }

        })
    }

    /**
     * Settled layout: the status badge and the cancel/delete action are shown, while the bank
     * navigation and both bank blocks are hidden.
     */
    fun loadVisibleInvoice(){
        findViewById<TextView>(R.id.invoiceResultStatus).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.invoiceCancel).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.wrapperSelectedBank).visibility = View.GONE

        findViewById<RelativeLayout>(R.id.invoiceResultNav).visibility = View.GONE
        findViewById<LinearLayout>(R.id.wrapperSelectBank).visibility = View.GONE
    }

    /**
     * Pending layout: cancel and the bank navigation are shown, and both bank blocks are hidden.
     */
    fun loadVisiblePending(){
        findViewById<LinearLayout>(R.id.invoiceCancel).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.invoiceResultNav).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.wrapperSelectBank).visibility = View.GONE
        findViewById<LinearLayout>(R.id.wrapperSelectedBank).visibility = View.GONE
    }

    fun openPayment(){

        var final_url = "";

        final_url = payment_url + "/session_id:" + session_id
        if(invoice_type == "topup"){
            final_url = payment_url + "/invoice_id:" + invoice_id
        }

        final_url = Uri.parse(final_url).buildUpon().build().toString()

        // Blanks the extra on this activity's intent. The next loadInvoice, such as after a
        // refresh, then reads "" and does not open the page again.
        intent.putExtra("Invoice.payment_url", "")

        val browserIntent = Intent(Intent.ACTION_VIEW,  Uri.parse(final_url))
        startActivity(browserIntent);
    }

    /**
     * Runs on every resume and pull-to-refresh. Apart from the void callback it is the only caller
     * of loadInvoice, so the invoice is shown only after the session and app version pass.
     */
    fun checkLogin() {

        findViewById<RelativeLayout>(R.id.invoiceResultWrapperProgressBar).visibility = View.VISIBLE

        val sp = SharedPrefManager.getInstance(this@InvoiceResult)

        if (sp.user.id.toString() == "0") { // if id is 0 send to the login screen

            set_timer = "off"

            findViewById<RelativeLayout>(R.id.invoiceResultWrapperProgressBar).visibility = View.INVISIBLE

            val intent = Intent(this, Login::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)

        } else {

            val api = RetrofitClient.getInstance().api
            val sp = SharedPrefManager.getInstance(this@InvoiceResult)
            val call = api.checkLogin(
                sp.user.token,
                GlobalData().getDevice(),
                GlobalData().getAppversion(),
                GlobalData().getPasskey(),
                getSharedPreferences("Setting", MODE_PRIVATE).getString("My_Lang", "en")
            )

            call.enqueue(object : Callback<LoginCheckResponse> {
                override fun onResponse(call: Call<LoginCheckResponse>, response: Response<LoginCheckResponse>) {
                    val result = response.body()

                    findViewById<RelativeLayout>(R.id.invoiceResultWrapperProgressBar).visibility = View.INVISIBLE;

                    run {
                        val data = result?.data
                        // toString turns a missing version into the text "null", which the check
                        // below treats like an empty version.
                        val app_version = data?.appversion.toString()

                        // A negative status ends the session: the cart session id and the stored
                        // user are cleared, and Login opens in a fresh task.
                        if ((data?.status ?: 0) < 0) {

                            set_timer = "off"

                            val editor = getSharedPreferences("Setting", Context.MODE_PRIVATE).edit()
                            editor.putString("cart_session_id", "")
                            editor.apply()

                            SharedPrefManager.getInstance(this@InvoiceResult).clear()

                            val msg = data?.msg
                            Toast.makeText(this@InvoiceResult, msg, Toast.LENGTH_LONG).show()

                            val intent = Intent(this@InvoiceResult, Login::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            startActivity(intent)

                        } else {

                            if (app_version == "" || app_version == "null" || app_version == "NULL") {
                                // show the alert message

                                val builder = AlertDialog.Builder(this@InvoiceResult)

                                //set title for alert dialog
                                builder.setTitle("Warning!!!")

                                //set message for alert dialog
                                builder.setMessage("Invalid request or lost connection. Please try again or restart applications.")
                                builder.setIcon(android.R.drawable.ic_dialog_alert)

                                //performing positive action
                                builder.setPositiveButton("OK") { dialogInterface, _ ->
                                    dialogInterface.cancel()
                                }

                                // Create the AlertDialog
                                val alertDialog: AlertDialog = builder.create()
                                // Set other dialog properties
                                alertDialog.setCancelable(false)
                                alertDialog.show()

                            } else {
                                // Any difference from the local version, higher or lower, sends
                                // the user to Download with the link and version, and this
                                // activity finishes.
                                if(data?.appversion != GlobalData().getAppversion()){

                                    set_timer = "off"

                                    val downloadIntent = Intent(this@InvoiceResult, Download::class.java)
                                    downloadIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    downloadIntent.putExtra("ResultDownloadUrl", data?.link)
                                    downloadIntent.putExtra("ResultDownloadVersion", data?.appversion)
                                    startActivity(downloadIntent)
                                    finish()

                                } else {
                                    // The refreshed user data is saved, keeping the current token,
                                    // and only then does the invoice load.
                                    SharedPrefManager.getInstance(applicationContext).saveUser(data?.data, SharedPrefManager.getInstance(this@InvoiceResult).user.token)
                                    loadInvoice()
                                }
                            }
                        } // else end check
                    }
                }

                // A network failure only hides the overlay; no message is shown and the invoice is
                // not loaded.
                override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                    findViewById<RelativeLayout>(R.id.invoiceResultWrapperProgressBar).visibility = View.INVISIBLE
                }

            })
        }



    }

    /**
     * Restarts the notification poll. The old Timer is cancelled and replaced, then
     * callNotification runs at once (delay 0) and every getTimer_backprocess milliseconds after
     * that. TimerTask bodies run on the Timer's own thread, not the main thread.
     */
    fun loadNotification(){
        val delay : Long = 0
        val intervalTime = GlobalData().getTimer_backprocess()

        timer_backprocess.cancel()
        timer_backprocess = Timer()

        timer_backprocess.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                Common().callNotification(this@InvoiceResult);
            }
        }, delay, intervalTime)


        // The click handler is set again on each resume, replacing the earlier one.
        findViewById<Button>(R.id.notificationView).setOnClickListener{
            set_timer = "off"

            val intent = Intent(this, Transfer::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }

    }

    /**
     * A pull reruns checkLogin, which reloads the invoice. The swipe spinner stops at once, and
     * the progress overlay shows the load instead.
     */
    fun callRefresh(){
        // Lookup pull to refresh layout
        val swipeContainer = findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        swipeContainer.setProgressBackgroundColorSchemeColor(
            ContextCompat.getColor(this,
            R.color.colorPrimary)
        )
        findViewById<SwipeRefreshLayout>(R.id.swipe_container).setColorSchemeColors(ContextCompat.getColor(this,
            R.color.colorPrimaryDark)
        )
        // Setup refresh listener which triggers new data loading
        findViewById<SwipeRefreshLayout>(R.id.swipe_container).setOnRefreshListener {
            checkLogin()
            findViewById<SwipeRefreshLayout>(R.id.swipe_container).isRefreshing = false
        }

    }

    /**
     * If onPause scheduled the session clear ("on"), dropping the timer cancels it. The timer is
     * then replaced, because a cancelled Timer accepts no new tasks. Polling restarts and
     * checkLogin reloads the screen, and any exception from these steps is caught and dropped.
     */
    override fun onResume() {
        super.onResume()
        try {
            if (this.set_timer == "on") {
                this.timer.cancel()
                this.timer = Timer()
                this.set_timer = ""
            }
            this.loadNotification()
            this.checkLogin()

        } catch (e: Exception) {
        }

    }

    /**
     * Polling stops here. Unless the user left through a button ("off"), the clear runs after
     * getTimer_interval milliseconds, and set_timer becomes "on" so onResume can undo it.
     */
    override fun onPause() {
        super.onPause()
        timer_backprocess.cancel()
        val delay: Long = GlobalData().getTimer_interval()
        if (set_timer != "off") {
            this.set_timer = "on"

            // clear the stored session once the activity stays in the background too long
            this.timer.schedule(
                object : TimerTask() {
                    override fun run() {
                        SharedPrefManager.getInstance(this@InvoiceResult).clear();
                    }
                }
                , delay)

        }
    }

    /**
     * Cancels any pending session clear along with the activity; the poll timer was already
     * cancelled in onPause.
     */
    override fun onDestroy() {
        super.onDestroy()
        timer.cancel()
    }
}
