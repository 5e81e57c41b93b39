/*
 * Shows the line items of one invoice after first checking with the server that the stored login
 * is still valid. Each time the screen resumes, checkLogin runs. Depending on the reply it sends
 * the user to Login or Download, shows a warning dialog, or saves the refreshed user and calls
 * loadReport to fill the header and the grid. The set_timer flag and the timer work together
 * across onPause and onResume: if the screen stays paused longer than the configured interval, the
 * saved session is cleared. Any deliberate navigation away sets the flag to "off" so no clearing
 * is scheduled.
 */
package com.example.fourdliveresults

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.functions.Common
import com.example.fourdliveresults.functions.GridItemInvoiceResultDetail
import com.example.fourdliveresults.functions.GridViewDrawDate
import com.example.fourdliveresults.models.InvoiceResultDetailResponse
import com.example.fourdliveresults.models.LoginCheckResponse
import com.example.fourdliveresults.storage.SharedPrefManager
import java.util.Timer
import java.util.TimerTask
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InvoiceResultDetail : AppCompatActivity() {
    /**
     * Holds one of three states. "" means idle, "on" means a session-clearing task is pending from
     * onPause, and "off" means the screen is being left on purpose, so onPause must not schedule
     * one.
     */
    var set_timer: String = ""
    /**
     * Replaced in onResume after each cancel, because a cancelled java.util.Timer rejects any
     * further schedule calls.
     */
    var timer = Timer()
    var actionbar_title: String = ""
    /**
     * Filled only by loadReport, so if back is pressed before a successful login check, an empty
     * id is sent back.
     */
    var invoice_id: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice_result_detail)
        // Hidden so the layout's own toolbar and topbarTitle act as the header.
        if (supportActionBar != null) {
            supportActionBar!!.hide()
        }
        var tool_bar = findViewById<Toolbar>(R.id.tool_bar)
        tool_bar.setNavigationOnClickListener { onBackPressed() }
        // Default title, replaced by the invoice number once loadReport succeeds.
        actionbar_title = this.getResources().getString(R.string.dashboardmenu_invoice)
        var topbarTitle: TextView = findViewById(R.id.topbarTitle)
        topbarTitle.setText(actionbar_title)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.top_action, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            R.id.topbar_dashboard -> {
                // Set before redirecting so the following onPause does not schedule a session
                // clear.
                set_timer = "off"
                Common().redirectDashboard(this)
            }
            else -> {}
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Up navigation follows the same route as the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Does not call super. Instead it restarts InvoiceResult as a fresh task and hands back the
     * invoice id, so that screen can reopen the same invoice.
     */
    override fun onBackPressed() {
        set_timer = "off"
        val i = Intent(this, InvoiceResult::class.java)
        i.putExtra("Invoice.id", invoice_id)
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(i)
    }

    fun loadReport() {
        var bundle: Bundle? = intent?.extras
        // A missing extra becomes the text "null" through toString, and that text is what is sent
        // to the API.
        invoice_id = bundle?.getString("Invoice.id").toString()

        var progressBar = findViewById<RelativeLayout>(R.id.invoiceDetailWrapperProgressBar)
        progressBar.setVisibility(View.VISIBLE) //To show ProgressBar
        // The token, device, app version, passkey and saved language (default "en") are sent with
        // every request, the same as in checkLogin.
        var call = RetrofitClient.getInstance().api.invoiceResultDetail(
            SharedPrefManager.getInstance(this).user.token,
            GlobalData().device,
            GlobalData().appversion,
            GlobalData().passkey,
            this.getSharedPreferences("Setting", Context.MODE_PRIVATE)
                .getString("My_Lang", "en"),
            invoice_id,
        )
        call.enqueue(object : Callback<InvoiceResultDetailResponse> {
            override fun onResponse(
                call: Call<InvoiceResultDetailResponse>,
                response: Response<InvoiceResultDetailResponse>
            ) {
                var response: InvoiceResultDetailResponse? = response.body()
                progressBar.setVisibility(View.INVISIBLE) //To hide ProgressBar
                // Any status other than 1 is shown as a toast, including a null body. In that case
                // the toast text is empty.
                if (response?.data?.status != 1) {
                    Toast.makeText(
                        this@InvoiceResultDetail,
                        response?.data?.msg ?: "", Toast.LENGTH_SHORT
                    )
                        .show()
                } else {
                    val invoice = response?.data?.data
                    var currency = response?.data?.data?.currency
                    // Fails with an exception if the server omits grandtotal in a status-1 reply.
                    var grandtotal = response?.data?.data?.grandtotal!!

                    var created: TextView = findViewById(R.id.invoiceCreated)
                    created.setText(response?.data?.data?.created)


                    // The total label is set inside the callback, giving text such as currency
                    // then a space then the formatted amount.
                    Common().formatNumber(grandtotal) { result ->
                        var total: TextView = findViewById(R.id.invoiceTotal)
                        total.setText(currency + " " + result)
                    }


                    var invoice_number = response?.data?.data?.invoice_number.toString()
                    // A null invoice_number turns into "null", which passes this check; only an
                    // empty string keeps the default title.
                    if (invoice_number != "") {
                        var topbarTitle: TextView = findViewById(R.id.topbarTitle)
                        topbarTitle.setText("Invoice " + invoice_number)
                    }

                    // These five lists are parallel: position i in each one describes the same
                    // detail row that the adapter draws.
                    var ArrayLogo = ArrayList<String>()
                    var ArrayNumber = ArrayList<String>()
                    var ArrayGame = ArrayList<String>()
                    var ArrayDate = ArrayList<String>()
                    var ArrayTotal = ArrayList<String>()
                    invoice?.detail?.forEach { item ->
                        ArrayLogo.add(item.logo)
                        ArrayNumber.add(item.number)
                        ArrayGame.add(item.game)
                        ArrayDate.add(item.date)
                        Common().formatNumber(item.total) { result ->
                            ArrayTotal.add(result)
                        }
                    }

                    var customAdapter =
                        GridItemInvoiceResultDetail(
                            this@InvoiceResultDetail,
                            ArrayLogo,
                            ArrayNumber,
                            ArrayGame,
                            ArrayDate,
                            ArrayTotal,
                        )
                    // The safe call skips the adapter when the layout has no view with this id.
                    var gridInvoiceDetail = findViewById(R.id.grdInvoiceDetail) as GridViewDrawDate?
                    gridInvoiceDetail?.setAdapter(customAdapter)
                }

            }

            // The throwable's message is shown as it is, so a null message gives an empty toast.
            override fun onFailure(call: Call<InvoiceResultDetailResponse>, t: Throwable) {
                Toast.makeText(this@InvoiceResultDetail, t.message, Toast.LENGTH_SHORT).show()
                progressBar.setVisibility(View.INVISIBLE) //To hide ProgressBar
            }
        })
    }

    /**
     * Decides whether the report may load. A local user id of "0" goes straight to Login without a
     * network call. Otherwise the server reply picks one of four outcomes.
     */
    fun checkLogin() {
        var context = this
        var progressBar = findViewById<RelativeLayout>(R.id.invoiceDetailWrapperProgressBar)
        progressBar.setVisibility(View.VISIBLE) //To show ProgressBar

        if (SharedPrefManager.getInstance(context).user.id.toString() == "0") {
            set_timer = "off"
            progressBar.setVisibility(View.INVISIBLE) //To hide ProgressBar
            val i = Intent(context, Login::class.java)
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(i)
        } else {
            var call = RetrofitClient.getInstance().api.checkLogin(
                SharedPrefManager.getInstance(context).user.token,
                GlobalData().device,
                GlobalData().appversion,
                GlobalData().passkey,
                this@InvoiceResultDetail.getSharedPreferences("Setting", Context.MODE_PRIVATE)
                    .getString("My_Lang", "en")
            )
            call.enqueue(object : Callback<LoginCheckResponse> {
                override fun onResponse(
                    call: Call<LoginCheckResponse>,
                    response: Response<LoginCheckResponse>
                ) {
                    var response: LoginCheckResponse? = response.body()
                    progressBar.setVisibility(View.INVISIBLE) //To hide ProgressBar
                    // A null body or null status counts as 0, so it skips this branch and falls
                    // through to the app-version checks.
                    if ((response?.data?.status ?: 0) < 0) {
                        set_timer = "off"
                        // The cart session id is blanked before the user data is cleared, so the
                        // next login starts with an empty cart.
                        var Settings = getSharedPreferences("Setting", MODE_PRIVATE)
                        var editor = Settings.edit()
                        editor.putString("cart_session_id", "")
                        editor.apply()

                        SharedPrefManager.getInstance(context).clear()
                        Toast.makeText(context, response?.data?.msg, Toast.LENGTH_LONG).show()
                        val i = Intent(context, Login::class.java)
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(i)
                    } else if (response?.data?.appversion.toString() == "" || response?.data?.appversion.toString() == "null" || response?.data?.appversion.toString() == "NULL") {
                        //invalid data or lost connection
                        var builder = AlertDialog.Builder(context)
                        builder.setTitle("Warning!!!")
                        builder.setMessage("Invalid request or lost connection. Please try again or restart applications.")
                        builder.setIcon(android.R.drawable.ic_dialog_alert)
                        // The dialog cannot be dismissed by tapping outside. OK only closes it and
                        // does not retry the check.
                        builder.setPositiveButton("OK") { dialogInterface, which ->
                            dialogInterface.cancel()
                        }

                        var alertDialog: AlertDialog = builder.create()
                        alertDialog.setCancelable(false)
                        alertDialog.show()
                    } else if (response?.data?.appversion != GlobalData().appversion) {
                        set_timer = "off"
                        val download_page = Intent(context, Download::class.java)
                        download_page.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                        download_page.putExtra(
                            "ResultDownloadUrl",
                            response?.data?.link
                        )
                        download_page.putExtra(
                            "ResultDownloadVersion",
                            response?.data?.appversion
                        )
                        startActivity(download_page)
                        finish()
                    } else {
                        // The refreshed user data is stored with the token already held, because
                        // the reply's token is not used.
                        SharedPrefManager.getInstance(applicationContext).saveUser(
                            response?.data?.data,
                            SharedPrefManager.getInstance(context).user.token
                        )
                        // Only reached after the login check passes, so the report never loads for
                        // a rejected session.
                        loadReport()
                    }
                }

                // A network failure only hides the progress bar: no message, no retry and no
                // report.
                override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                    progressBar.setVisibility(View.INVISIBLE) //To hide ProgressBar
                }
            })
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            // If this screen returns while a clear is still pending, the task is cancelled and a
            // new Timer takes its place. After a longer pause, the clear has already run, the user
            // id reads "0" and checkLogin goes to Login.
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
        val timer_interval = GlobalData().timer_interval
        // Skipped when the pause comes from deliberate navigation ("off"). Otherwise the flag
        // becomes "on" so onResume knows to cancel the task.
        if (set_timer != "off") {
            set_timer = "on"
            timer.schedule(object : TimerTask() {
                // task to be scheduled
                override fun run() {
                    // Runs on the timer's background thread and wipes the stored user, ending the
                    // session.
                    SharedPrefManager.getInstance(this@InvoiceResultDetail).clear()
                }
            }, timer_interval)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Also cancels any clear that is still pending, so a destroyed screen no longer logs the
        // user out later.
        timer.cancel()
    }
}
