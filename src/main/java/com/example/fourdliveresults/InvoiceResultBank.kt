/*
 * Lets a signed-in user pick a bank to pay an invoice, then opens the payment page in a browser.
 * Each resume runs checkLogin, which checks the session with the server and, only when the
 * reported app version matches, saves the refreshed user and calls loadBank. loadBank fetches the
 * invoice's bank list, renders it and wires each bank tile to loadPayment, or to loadTopUpPayment
 * for the "topup" invoice type. The fields carry state across these asynchronous steps: invoice_id
 * and invoice_type come from the launching intent, session_id from the bank response and bank_code
 * from the tapped tile. A Timer scheduled in onPause clears the stored user after a delay, and
 * set_timer records whether that clear is pending or suppressed.
 */
package com.example.fourdliveresults

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Bundle
import android.text.format.Formatter
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.functions.BuildInflater
import com.example.fourdliveresults.functions.Common
import com.example.fourdliveresults.models.InvoiceResultBankResponse
import com.example.fourdliveresults.models.LoginCheckResponse
import com.example.fourdliveresults.models.PaymentResponse
import com.example.fourdliveresults.storage.SharedPrefManager
import java.util.Timer
import java.util.TimerTask
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InvoiceResultBank : AppCompatActivity() {

    /**
     * Holds "on" while a clear is scheduled, "off" once the screen is being left on purpose so
     * onPause schedules nothing, and "" otherwise; onResume only resets it from "on", so "off"
     * stays until the activity is recreated.
     */
    var set_timer = ""
    /**
     * Replaced with a new instance in onResume after cancel, because a cancelled java.util.Timer
     * rejects further schedule calls.
     */
    var timer = Timer()
    /**
     * Compared against "topup" to choose the payment endpoint, and passed back to InvoiceResult on
     * back navigation.
     */
    var invoice_type:String=""
    var invoice_id:String=""
    /**
     * Set by a bank tile's click just before either payment call reads it.
     */
    var bank_code:String=""
    /**
     * Filled from a status-1 bank response and used by loadPayment both as a request field and as
     * the URL suffix; it stays empty until loadBank succeeds.
     */
    var session_id:String=""
    var bank_logos=ArrayList<String>()
    var bank_codes=ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice_result_banks)

        // The non-null assertion needs the activity theme to provide an action bar; without one
        // onCreate throws. No data is loaded here: loading starts from onResume through
        // checkLogin.
        supportActionBar!!.apply{
            title = "Change Bank Payment"
            setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.top_action, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            R.id.topbar_dashboard -> {
                // Setting "off" before leaving stops the following onPause from scheduling the
                // stored-user clear.
                set_timer = "off"
                Common().redirectDashboard(this);
            }
            else -> println("`else` in Kotlin`when` blocks are `default` in Java `switch` blocks")
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Up navigation takes the same route as the back key, so both return to InvoiceResult.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * super is not called; InvoiceResult is started with the same id and type instead, and the
     * clear-task flags drop this activity along with the rest of the back stack.
     */
    override fun onBackPressed() {
        set_timer = "off"
        val intent = Intent(this, InvoiceResult::class.java)
        intent.putExtra("Invoice.id",invoice_id)
        intent.putExtra("Invoice.type",invoice_type)
        intent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    fun loadBank() {

        // When an extra is absent, toString turns the null result into the text "null", and that
        // text is then sent as the id.
        invoice_id=intent?.extras?.getString("Invoice.id").toString();
        invoice_type=intent?.extras?.getString("Invoice.type").toString();
        bank_logos = ArrayList<String>()
        bank_codes = ArrayList<String>()

        // The spinner stays visible until one of the callbacks below hides it.
        findViewById<RelativeLayout>(R.id.invoiceBankWrapperProgressBar).visibility = View.VISIBLE

        RetrofitClient.getInstance().api.invoiceResultBank(
            SharedPrefManager.getInstance(this).user.token,
            GlobalData().getDevice(),
            GlobalData().getAppversion(),
            GlobalData().getPasskey(),
            getSharedPreferences("Setting", MODE_PRIVATE).getString("My_Lang", "en"),
            this.invoice_id
        )
            .enqueue(object : Callback<InvoiceResultBankResponse> {
                override fun onResponse(
                    call: Call<InvoiceResultBankResponse>,
                    response: Response<InvoiceResultBankResponse>
                ) {
                    val invoicesResultBankDataResponse = response.body()
                    findViewById<RelativeLayout>(R.id.invoiceBankWrapperProgressBar).visibility = View.INVISIBLE

                    // Any other status, and a missing body or data, falls through to the toast in
                    // the else branch.
                    if (invoicesResultBankDataResponse?.data?.status == 1) {
                        // A status-1 response must carry session_id and the bank list; a null in
                        // either throws at the non-null assertions.
                        session_id=invoicesResultBankDataResponse?.data?.session_id!!
                        findViewById<TextView>(R.id.invoiceNumber).text =
                            invoicesResultBankDataResponse?.data?.invoice_number

                        BuildInflater().ListBank(
                            this@InvoiceResultBank,
                            invoicesResultBankDataResponse?.data?.data!!
                        )

                        var banks = invoicesResultBankDataResponse?.data?.data
                        // Children of topUp_grid are matched to banks by position. This
                        // relies on ListBank adding one child per bank, in list order, starting at
                        // index 0. Any other child placed before them shifts every mapping.
                        banks?.forEachIndexed { index, element ->
                            var logoWrapper = findViewById<LinearLayout>(R.id.topUp_grid)
                                .getChildAt(index)
                                .findViewById<LinearLayout>(R.id.listBankLogoWrapper)
                            // Each listener captures its own element, so a tap stores that bank's
                            // code in bank_code right before the payment call reads it. The match
                            // on "topup" is exact and case-sensitive.
                            logoWrapper.setOnClickListener {
                                bank_code = element.code
                                if(invoice_type.equals("topup")){
                                    loadTopUpPayment()
                                }else {
                                    loadPayment()
                                }
                            }
                        }
                    } else {
                        // When the server sends no message, an empty toast is shown.
                        Toast.makeText(
                            this@InvoiceResultBank,
                            invoicesResultBankDataResponse?.data?.msg ?: "",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                // Only transport failures arrive here; HTTP error responses reach onResponse with
                // a null body.
                override fun onFailure(call: Call<InvoiceResultBankResponse>, t: Throwable) {
                    Toast.makeText(this@InvoiceResultBank, t.message, Toast.LENGTH_SHORT).show()
                    findViewById<RelativeLayout>(R.id.invoiceBankWrapperProgressBar).visibility = View.INVISIBLE
                }
            })
    }

    fun loadPayment() {

        findViewById<RelativeLayout>(R.id.invoiceBankWrapperProgressBar).visibility = View.VISIBLE

        // connectionInfo reports the Wi-Fi address as an int, which Formatter turns into dotted
        // text to send as the IP field.
        val wifiManager = getApplicationContext().getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo
        val ipAddress = Formatter.formatIpAddress(wifiInfo.ipAddress)

        // Sends session_id from the last bank response, so this must run after loadBank has
        // succeeded.
        RetrofitClient.getInstance().api.ticketPayment(
            SharedPrefManager.getInstance(this).user.token,
            GlobalData().getDevice(),
            GlobalData().getAppversion(),
            GlobalData().getPasskey(),
            getSharedPreferences("Setting", MODE_PRIVATE).getString("My_Lang", "en"),
            this.session_id,
            ipAddress.toString(),
            this.bank_code
        )
            .enqueue(object : Callback<PaymentResponse> {
                override fun onResponse(
                    call: Call<PaymentResponse>,
                    response: Response<PaymentResponse>
                ) {
                    val paymentDataResponse = response.body()
                    if (paymentDataResponse?.data?.status == 1) {
                        // The session id is appended as a path segment. For payment_url P and
                        // session_id 42 the result is "P/session_id:42"; a null payment_url puts
                        // the text "null" in front.
                        var ret =
                            "${paymentDataResponse?.data?.payment_url}/session_id:${session_id}"
                        // The string is parsed and rebuilt through Uri before it is handed to a
                        // browser through ACTION_VIEW.
                        ret = Uri.parse(ret).buildUpon().build().toString()
                        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(ret))
                        startActivity(browserIntent)
                    } else {
                        Toast.makeText(
                            this@InvoiceResultBank,
                            paymentDataResponse?.data?.msg ?: "",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    // The spinner is hidden after both branches, including once the browser has
                    // been launched.
                    findViewById<RelativeLayout>(R.id.invoiceBankWrapperProgressBar).visibility =
                        View.INVISIBLE
                }

                override fun onFailure(call: Call<PaymentResponse>, t: Throwable) {
                    Toast.makeText(this@InvoiceResultBank, t.message, Toast.LENGTH_SHORT).show()
                    findViewById<RelativeLayout>(R.id.invoiceBankWrapperProgressBar).visibility =
                        View.INVISIBLE
                }
            })

    }

    /**
     * Follows the same flow as loadPayment, but the top-up endpoint receives invoice_id where
     * loadPayment sends session_id, and that id also forms the URL suffix.
     */
    fun loadTopUpPayment() {

        findViewById<RelativeLayout>(R.id.invoiceBankWrapperProgressBar).visibility = View.VISIBLE

        val wifiManager = getApplicationContext().getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo
        val ipAddress = Formatter.formatIpAddress(wifiInfo.ipAddress)

        RetrofitClient.getInstance().api.topupPayment(
            SharedPrefManager.getInstance(this).user.token,
            GlobalData().getDevice(),
            GlobalData().getAppversion(),
            GlobalData().getPasskey(),
            getSharedPreferences("Setting", MODE_PRIVATE).getString("My_Lang", "en"),
            this.invoice_id,
            ipAddress.toString(),
            this.bank_code
        )
            .enqueue(object : Callback<PaymentResponse> {
                override fun onResponse(
                    call: Call<PaymentResponse>,
                    response: Response<PaymentResponse>
                ) {
                    val paymentDataResponse = response.body()
                    if (paymentDataResponse?.data?.status == 1) {
                        // For payment_url P and invoice_id 7 this gives "P/invoice_id:7".
                        var ret =
                            "${paymentDataResponse?.data?.payment_url}/invoice_id:${invoice_id}"
                        ret = Uri.parse(ret).buildUpon().build().toString()
                        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(ret))
                        startActivity(browserIntent)
                    } else {
                        Toast.makeText(
                            this@InvoiceResultBank,
                            paymentDataResponse?.data?.msg ?: "",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    findViewById<RelativeLayout>(R.id.invoiceBankWrapperProgressBar).visibility =
                        View.INVISIBLE
                }

                override fun onFailure(call: Call<PaymentResponse>, t: Throwable) {
                    Toast.makeText(this@InvoiceResultBank, t.message, Toast.LENGTH_SHORT).show()
                    findViewById<RelativeLayout>(R.id.invoiceBankWrapperProgressBar).visibility =
                        View.INVISIBLE
                }
            })

    }

    /**
     * Acts as the gate on every resume: loadBank is reached only through its success branch, so a
     * rejected session, a differing app version or a malformed reply never loads the banks.
     */
    fun checkLogin() {

        var mContext: Context = this

        findViewById<RelativeLayout>(R.id.invoiceBankWrapperProgressBar).visibility = View.VISIBLE

        // A stored user id of 0 is handled locally as signed out and goes straight to Login,
        // without calling the server.
        if (SharedPrefManager.getInstance(mContext).user.id.toString().equals("0")) {
            set_timer = "off"
            findViewById<RelativeLayout>(R.id.invoiceBankWrapperProgressBar).visibility = View.INVISIBLE
            val intent = Intent(mContext, Login::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        } else {
            RetrofitClient.getInstance().api.checkLogin(
                SharedPrefManager.getInstance(mContext).user.token,
                GlobalData().getDevice(),
                GlobalData().getAppversion(),
                GlobalData().getPasskey(),
                getSharedPreferences("Setting", MODE_PRIVATE).getString("My_Lang", "en")
            )
                .enqueue(object : Callback<LoginCheckResponse> {
                    override fun onResponse(
                        call: Call<LoginCheckResponse>,
                        response: Response<LoginCheckResponse>
                    ) {
                        val loginDataResponse = response.body()
                        findViewById<RelativeLayout>(R.id.invoiceBankWrapperProgressBar).visibility =
                            View.INVISIBLE
                        // A missing body or data, for example on a non-2xx response where body()
                        // is null, counts as status 0 and ends at the warning below. A negative
                        // status ends the session: the cart session id is blanked, the stored user
                        // is cleared, and the task is replaced with Login.
                        if ((loginDataResponse?.data?.status ?: 0) < 0) {
                            set_timer = "off"
                            // Blanking cart_session_id as well as clearing the stored user removes
                            // both before the task is replaced by Login.
                            val editor = getSharedPreferences("Setting", MODE_PRIVATE).edit()
                            editor.putString("cart_session_id", "")
                            editor.apply()
                            SharedPrefManager.getInstance(mContext).clear()
                            Toast.makeText(
                                mContext,
                                loginDataResponse?.data?.msg,
                                Toast.LENGTH_LONG
                            ).show()
                            var intent = Intent(mContext, Login::class.java);
                            intent.flags =
                                Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(intent);
                        } else if (loginDataResponse?.data?.appversion.toString() != "" && loginDataResponse?.data?.appversion.toString() != "null" && loginDataResponse?.data?.appversion.toString() != "NULL") {
                            // Any difference, not only a newer version, sends the user to Download
                            // with the link and version, and finish ends this screen.
                            if (loginDataResponse?.data?.appversion != GlobalData().getAppversion()) {
                                set_timer = "off"
                                val intent = Intent(mContext, Download::class.java)
                                intent.flags =
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                intent.putExtra(
                                    "ResultDownloadUrl",
                                    loginDataResponse?.data?.link
                                );
                                intent.putExtra(
                                    "ResultDownloadVersion",
                                    loginDataResponse?.data?.appversion
                                );
                                startActivity(intent)
                                finish()
                            } else {
                                // The refreshed user data is saved with the token already stored,
                                // and loadBank then sends that same token.
                                SharedPrefManager.getInstance(applicationContext).saveUser(
                                    loginDataResponse?.data?.data,
                                    SharedPrefManager.getInstance(mContext).user.token
                                )
                                loadBank()
                            }
                        } else {
                            val builder: AlertDialog.Builder? = AlertDialog.Builder(mContext)
                            builder!!.setTitle("Warning!!!")
                            builder.setMessage("Invalid request or lost connection. Please try again or restart applications.")
                            builder.setIcon(android.R.drawable.ic_dialog_alert)
                            builder.setPositiveButton("OK") { dialogInterface, which ->
                                dialogInterface.cancel()
                            }
                            val alertDialog: AlertDialog = builder.create()
                            // The dialog is non-cancelable, so only the OK button dismisses it;
                            // the bank list is not loaded.
                            alertDialog.setCancelable(false)
                            alertDialog.show()
                        }
                    }

                    // A failure only hides the spinner. No message is shown and loadBank is not
                    // called, so the bank list stays unloaded until the next resume.
                    override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                        findViewById<RelativeLayout>(R.id.invoiceBankWrapperProgressBar).visibility =
                            View.INVISIBLE
                    }
                })
        }
    }

    override fun onResume() {
        super.onResume()
        // Only exceptions thrown synchronously here are swallowed; errors inside the Retrofit
        // callbacks happen later, outside this try.
        try {
            // Cancels a clear left pending from the last pause. A fresh Timer is needed because
            // the cancelled one cannot schedule again.
            if (set_timer.equals("on")) {
                timer.cancel()
                timer = Timer()
                set_timer = ""
            }
            checkLogin()
        }catch (e:Exception){

        }
    }

    override fun onPause() {
        super.onPause()
        // Timer.schedule reads this delay as milliseconds.
        val delay =GlobalData().getTimer_interval()
        // Clear the stored user once the activity stays paused past the interval
        if (!set_timer.equals("off")) {
            set_timer = "on"
            // The task runs on the Timer's own background thread, not on the main thread.
            timer.schedule(object : TimerTask() {
                override fun run() {
                    SharedPrefManager.getInstance(this@InvoiceResultBank).clear()
                }
            }, delay)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here also discards a clear that was scheduled but has not yet run.
        timer.cancel()
    }
}
