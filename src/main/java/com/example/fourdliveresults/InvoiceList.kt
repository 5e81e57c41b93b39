/*
 * Shows a paged, filterable list of invoices fetched from the server, with a search panel for a
 * date range, an invoice number and a status. onCreate fills the status spinner and the date
 * fields first, then loadReport reads those fields and requests the current apiurl. Each
 * successful response either shows a not-found message or hands the rows to BuildInflater, and it
 * stores next_url so "load more" appends the next page. If the launching intent carries a payment
 * URL, the first load also opens it once in a browser. onResume restarts a notification poll and
 * checks the login, while onPause arms a timer that clears the stored user unless set_timer was
 * set to "off" by a deliberate navigation.
 */
package com.example.fourdliveresults

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.functions.BuildInflater
import com.example.fourdliveresults.functions.Common
import com.example.fourdliveresults.functions.EventKeyboard
import com.example.fourdliveresults.models.InvoiceResponse
import com.example.fourdliveresults.models.LoginCheckResponse
import com.example.fourdliveresults.storage.SharedPrefManager

import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InvoiceList : AppCompatActivity() {

    /**
     * Single-shot timer that onPause arms to clear the session. A cancelled Timer cannot be
     * scheduled again, so onResume replaces it after cancelling.
     */
    var timer = Timer()
    /**
     * Repeating notification poll: onPause cancels it and loadNotification recreates it on every
     * resume.
     */
    var timer_backprocess = Timer()
    /**
     * defaultApiUrl is the first page. apiurl is the path used by the next request: it moves to
     * next_url after each page and goes back to the default for a new search or a refresh.
     */
    var defaultApiUrl = "/transactions/invoices.json"
    var apiurl = "/transactions/invoices.json"

    /**
     * Spinner labels. Index 0 is the "all" entry, which maps to an empty status filter, so the
     * order here must match the position check in loadStatusSelect.
     */
    var listStatus = arrayListOf<String>()
    /**
     * These are set once in loadDatePicker in d/M/yyyy form without zero padding. checkSearching
     * compares the field text with them to decide whether the filter icon shows as active.
     */
    var default_date_from : String = ""
    var default_date_to : String = ""
    /**
     * Field text with slashes turned into dashes, so d/M/yyyy is sent as d-M-yyyy.
     */
    var dateFrom : String = ""
    var dateTo : String = ""
    /**
     * An empty string means no status filter; the spinner listener sets this value.
     */
    var status : String = ""
    var invoice_number : String = ""
    /**
     * Both are re-read from intent extras on every loadReport. A missing extra becomes the text
     * "null" through toString.
     */
    var payment_url : String = ""
    var session_id : String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_invoice_list)
        // The flag is shared by every instance: a new screen starts idle, so its onPause arms the
        // session clear again after an earlier one left with "off".
        set_timer = ""

        // This must be filled before loadStatusSelect builds its adapter over it.
        listStatus = arrayListOf(resources.getString(R.string.default_all_status),resources.getString(R.string.default_pending),resources.getString(R.string.default_paid),resources.getString(R.string.default_void))
            
        supportActionBar?.hide()

        val myToolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        myToolbar.setNavigationOnClickListener { onBackPressed() }

        // The animations are stored in the companion so other screens and Common can reach them.
        animShowGlobal = AnimationUtils.loadAnimation(this, R.anim.view_show)
        animHideGlobal = AnimationUtils.loadAnimation(this, R.anim.view_hide)

        // Order matters: the date fields and the spinner must be set up before loadReport reads
        // them for the first request.
        loadStatusSelect()
        loadDatePicker()
        loadReport()
        callRefresh()

        // Appends the page at apiurl, which the last response set to its next_url.
        findViewById<View>(R.id.invoiceListLoadMore).setOnClickListener {
            loadReport(true)
        }

        // The filter icon and the date summary both open the same search panel.
        findViewById<View>(R.id.invoiceListFilter).setOnClickListener {
            findViewById<RelativeLayout>(R.id.invoiceListWrapperSearch).visibility = View.VISIBLE
        }

        findViewById<View>(R.id.invoiceListDateTimePicker).setOnClickListener {
            findViewById<RelativeLayout>(R.id.invoiceListWrapperSearch).visibility = View.VISIBLE
        }

        // Closing only updates the summary and the icon; no reload happens until OK is pressed.
        findViewById<View>(R.id.invoiceListSearchClose).setOnClickListener {
            checkSearching()
        }

        // Resets to the first page so the new filters are not applied to a later page of the old
        // result.
        findViewById<View>(R.id.invoiceListSearchOk).setOnClickListener {
            checkSearching()
            apiurl = defaultApiUrl
            loadReport()
        }

        // password
        val closeModal = findViewById<TextView>(R.id.keyinPasswordCancel)

        // Passes the shared hide animation to Common to close the password modal.
        closeModal.setOnClickListener {
            Common().loadCloseModalPassword(this , animHideGlobal)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Setting "off" stops the following onPause from scheduling the session clear. The task is
     * then cleared and Dashboard is started instead of popping back.
     */
    override fun onBackPressed() {
        set_timer = "off"

        val keyboard = EventKeyboard()
        keyboard.closeKeyboard(this, findViewById<RelativeLayout>(R.id.invoiceListWrapperSearch)?.windowToken)

        val intent = Intent(this, Dashboard::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * Hides the keyboard and the panel and writes a "start - end" summary. The icon stays plain
     * only when both dates equal the defaults, the number is empty and status is ""; any other
     * field turns it green. This method never loads data itself.
     */
    fun checkSearching(){
        val keyboard = EventKeyboard()
        keyboard.closeKeyboard(this, findViewById<RelativeLayout>(R.id.invoiceListWrapperSearch)?.windowToken)

        val start_date = findViewById<EditText>(R.id.invoiceListStartDateTxt).text.toString()
        val end_date = findViewById<EditText>(R.id.invoiceListEndDateTxt).text.toString()
        val number = findViewById<EditText>(R.id.invoiceListSearchNumber).text.toString()

        findViewById<RelativeLayout>(R.id.invoiceListWrapperSearch).visibility = View.GONE

        findViewById<TextView>(R.id.invoiceListDateTimePicker).text = start_date + " - " + end_date
        if(default_date_from == start_date && default_date_to == end_date && number == "" && status == ""){
            findViewById<ImageView>(R.id.invoiceListIconFilter).setImageResource(R.drawable.icon_filter)
        }else{
            findViewById<ImageView>(R.id.invoiceListIconFilter).setImageResource(R.drawable.icon_filter_green)
            apiurl = defaultApiUrl
        }
    }

    /**
     * When loadMore is false the grid is emptied first; when it is true the existing rows stay and
     * the new page is appended. The progress layout stays visible until the response or the
     * failure callback hides it.
     */
    fun loadReport(loadMore:Boolean = false){

        // openPayment blanks the payment extra, so later calls read "" and skip the payment step.
        payment_url = intent?.extras?.getString("Invoice.payment_url").toString()
        session_id = intent?.extras?.getString("Invoice.id").toString()

        dateFrom = findViewById<EditText>(R.id.invoiceListStartDateTxt).text.toString().replace("/","-")
        dateTo = findViewById<EditText>(R.id.invoiceListEndDateTxt).text.toString().replace("/","-")
        invoice_number = findViewById<EditText>(R.id.invoiceListSearchNumber).text.toString()
        if(!loadMore) {
            findViewById<LinearLayout>(R.id.invoiceListGrid).removeAllViews()
        }
        findViewById<TextView>(R.id.invoiceListResultTxt).visibility = View.GONE
        findViewById<NestedScrollView>(R.id.invoiceListWrappaerScroll).visibility = View.VISIBLE
        var progressBar = findViewById<RelativeLayout>(R.id.invoiceListLayoutProgressBar)
        progressBar.visibility = View.VISIBLE

        // Both "" and "null" (a missing extra after toString) mean there is no payment to open.
        if(payment_url != "" && payment_url != "null"){
            if (payment_url.isNotEmpty()) {
                openPayment()
            }
        }

        // Sends apiurl as the path, the stored token, device data, the saved language (default
        // "en") and the four filters.
        val call: Call<InvoiceResponse> = RetrofitClient.getInstance().api.invoices(apiurl,SharedPrefManager.getInstance(this).user.token , GlobalData().device , GlobalData().appversion , GlobalData().passkey ,
            getSharedPreferences("Setting",MODE_PRIVATE).getString("My_Lang","en") ,
            dateFrom ,
            dateTo ,
            invoice_number ,
            status)
        call.enqueue(object : Callback<InvoiceResponse> {
            override fun onResponse(call: Call<InvoiceResponse>, response: Response<InvoiceResponse>) {
                val modelResponse = response.body()

                val progressBar = findViewById<RelativeLayout>(R.id.invoiceListLayoutProgressBar)

                progressBar.visibility = View.INVISIBLE

                // Only status 1 counts as success. Any other value, or a missing body, shows the
                // server message or an empty toast.
                if(modelResponse?.data?.status == 1 ){

                    // An empty first page replaces the list with the not-found text. An empty page
                    // from load more falls through and leaves the shown rows in place.
                    if(modelResponse?.data!!.data!!.size <= 0 && !loadMore){
                        findViewById<TextView>(R.id.invoiceListResultTxt).text = resources.getString(R.string.alert_data_not_found_on_this_period)
                        findViewById<TextView>(R.id.invoiceListResultTxt).visibility = View.VISIBLE
                        findViewById<NestedScrollView>(R.id.invoiceListWrappaerScroll).visibility = View.GONE
                        return
                    }

                    // A non-empty next_url becomes the path for the next load more. INVISIBLE
                    // hides the button but keeps its space in the layout.
                    if(modelResponse?.data!!.next_url!! != ""){
                        findViewById<LinearLayout>(R.id.invoiceListWrapperLoadMore).visibility = View.VISIBLE
                        apiurl = modelResponse?.data!!.next_url!!
                    }else{
                        findViewById<LinearLayout>(R.id.invoiceListWrapperLoadMore).visibility = View.INVISIBLE
                    }


                    // Rows are handed to BuildInflater together with this activity; the grid was
                    // already cleared above when this is not a load more.
                    BuildInflater().ListInvoice(this@InvoiceList , modelResponse?.data?.data!!)

                }else{
                    Toast.makeText(this@InvoiceList , modelResponse?.data?.msg ?: "" , Toast.LENGTH_SHORT).show()
                }
            }

            // apiurl is not changed on failure, so a retry requests the same page.
            override fun onFailure(call: Call<InvoiceResponse>, t: Throwable) {
                Toast.makeText(this@InvoiceList , t.message , Toast.LENGTH_SHORT).show()

                val progressBar = findViewById<RelativeLayout>(R.id.invoiceListLayoutProgressBar)
                progressBar.visibility = View.INVISIBLE
            }
        })
    }

    /**
     * Takes today as the end date and seven days earlier as the start date, wires a picker to each
     * field, then fills the fields with either these defaults or dates from the intent.
     */
    fun loadDatePicker(){

        val c = Calendar.getInstance()
        var year = c.get(Calendar.YEAR)
        var month = c.get(Calendar.MONTH)
        var day = c.get(Calendar.DAY_OF_MONTH)

        // start date defaults to one week ago
        val cPrev = Calendar.getInstance()
        cPrev.add(Calendar.DAY_OF_YEAR, -7)
        var year_prev = cPrev.get(Calendar.YEAR)
        var month_prev = cPrev.get(Calendar.MONTH)
        var day_prev = cPrev.get(Calendar.DAY_OF_MONTH)

        val editText_start = findViewById<EditText>(R.id.invoiceListStartDateTxt)
        val editText_end = findViewById<EditText>(R.id.invoiceListEndDateTxt)

        // The picker opens at the last chosen start date because the callback writes back into the
        // captured year_prev, month_prev and day_prev. Calendar months are zero-based, so choosing
        // month index 2, day 5 writes "5/3/" followed by the year.
        editText_start.setOnClickListener{
            val dpd = DatePickerDialog(this,DatePickerDialog.OnDateSetListener { view, mYear, mMonth, mDay ->

                year_prev = mYear
                month_prev = mMonth
                day_prev = mDay

                editText_start.setText(""+mDay + "/" + (mMonth+1) + "/" + mYear)
            }, year_prev, month_prev, day_prev)
            dpd.show()
        }

        // Works the same way for the end date, reusing today's captured year, month and day.
        editText_end.setOnClickListener{
            val dpd = DatePickerDialog(this,DatePickerDialog.OnDateSetListener { view, mYear, mMonth, mDay ->

                year = mYear
                month = mMonth
                day = mDay

                editText_end.setText(""+mDay + "/" + (mMonth+1) + "/" + mYear)
            }, year, month, day)
            dpd.show()
        }

        // set default dates on the text fields

        default_date_from = day_prev.toString()+"/"+(month_prev+1).toString()+"/"+year_prev.toString()
        // These defaults are taken before any pick, so later picks do not change them.
        default_date_to = day.toString()+"/"+(month+1).toString()+"/"+year.toString()

        var final_date_from = default_date_from
        var final_date_to = default_date_to

        // Dashes in the extras are turned into slashes to match the field format. Only the start
        // extra is tested; when it is present, both fields take their values from the intent.
        val date_from = intent?.extras?.getString("Invoice.data_from").toString().replace("-","/")
        val date_to = intent?.extras?.getString("Invoice.date_to").toString().replace("-","/")

        if (date_from != "" && date_from != "null") {
            final_date_from = date_from
            final_date_to = date_to
        }

        editText_start.setText(final_date_from)
        editText_end.setText(final_date_to)

        findViewById<TextView>(R.id.invoiceListDateTimePicker).text = final_date_from+" - "+final_date_to

    }

    /**
     * Binds listStatus to the spinner and selects index 0, which means all statuses.
     */
    fun loadStatusSelect(){

        val dataAdapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listStatus)
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val statusSpinner = findViewById<Spinner>(R.id.invoiceListSearchStatus)
        statusSpinner.adapter = dataAdapter
        findViewById<Spinner>(R.id.invoiceListSearchStatus).setSelection(0)

        findViewById<Spinner>(R.id.invoiceListSearchStatus).onItemSelectedListener = (object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {
            }

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {

                // Position 0 clears the filter. Any other position sends its label text, so
                // position 2 sends the third label as the status.
                if(position >0){
                    status = listStatus[position]
                }else{
                    status = ""
                }
            }
        })

    }

    /**
     * A stored user id of "0" sends the app straight to Login without a network call. Any other id
     * is checked with the server.
     */
    fun checkLogin() {

        var progressBar = findViewById<RelativeLayout>(R.id.invoiceListLayoutProgressBar)
        progressBar.visibility = View.VISIBLE

        if (SharedPrefManager.getInstance(this).user.id.toString() == "0") {

            set_timer = "off"
            progressBar.visibility = View.INVISIBLE

            val intent = Intent(this, Login::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)


        } else {

            val call: Call<LoginCheckResponse> = RetrofitClient.getInstance().api.checkLogin(
                SharedPrefManager.getInstance(this).user.token , GlobalData().device , GlobalData().appversion , GlobalData().passkey ,
                getSharedPreferences("Setting",MODE_PRIVATE).getString("My_Lang","en"))
            call.enqueue(object : Callback<LoginCheckResponse> {
                override fun onResponse(
                    call: Call<LoginCheckResponse>, response: Response<LoginCheckResponse>) {
                    val modelResponse = response.body()
                    progressBar.visibility = View.INVISIBLE
                    // toString turns a missing version into the text "null", which the check below
                    // treats as absent.
                    val appVersion = modelResponse?.data?.appversion.toString()

                    // A negative status means the session was rejected: the cart session id and
                    // the stored user are cleared and the app returns to login. A missing body or
                    // status counts as 0 and ends at the warning below.
                    if((modelResponse?.data?.status ?: 0) < 0){

                        set_timer = "off"

                        val editor = getSharedPreferences("Setting",MODE_PRIVATE).edit()
                        editor.putString("cart_session_id","")
                        editor.apply()

                        SharedPrefManager.getInstance(this@InvoiceList).clear()

                        Toast.makeText(this@InvoiceList , modelResponse?.data?.msg , Toast.LENGTH_LONG).show()

                        val intent = Intent(this@InvoiceList, Login::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        this@InvoiceList.startActivity(intent)

                    }else {

                        // An empty, "null" or "NULL" version leads to the warning dialog. A
                        // version that differs from the local one opens Download with the link and
                        // finishes this screen. A matching version saves the returned user data
                        // with the existing token.
                        if (appVersion != "" && appVersion != "null" && appVersion != "NULL") {
                            if (modelResponse?.data?.appversion != GlobalData().appversion) {

                                set_timer = "off"

                                val intent = Intent(this@InvoiceList, Download::class.java)
                                intent.flags =
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                intent.putExtra("ResultDownloadUrl", modelResponse?.data?.link)
                                intent.putExtra(
                                    "ResultDownloadVersion",
                                    modelResponse?.data?.appversion
                                )
                                this@InvoiceList.startActivity(intent)
                                this@InvoiceList.finish()
                            } else {
                                SharedPrefManager.getInstance(applicationContext).saveUser(
                                    modelResponse?.data?.data,
                                    SharedPrefManager.getInstance(this@InvoiceList).user.token
                                )

                            }
                        } else {

                            // The dialog is not cancelable, so it can only be closed with OK.
                            var builder = AlertDialog.Builder(this@InvoiceList)
                            builder.setTitle("Warning!!!")
                            builder.setMessage("Invalid request or lost connection. Please try again or restart applications.")
                            builder.setIcon(android.R.drawable.ic_dialog_alert)
                            builder.setPositiveButton(
                                "OK",
                                DialogInterface.OnClickListener { dialog, id ->
                                    dialog.cancel()
                                })
                            var alert = builder.create()
                            alert.setCancelable(false)
                            alert.show()

                        }

                    }
                }

                // A network failure only hides the progress layout; the user sees no message.
                override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                    progressBar.visibility = View.INVISIBLE
                }
            })

        }
    }

    /**
     * Cancels any earlier poll before starting a new one, so only one runs. It fires at once and
     * then at a fixed rate on the Timer's own thread. Tapping the notification view turns
     * set_timer "off" before opening Transfer.
     */
    fun loadNotification() {

        val intervalTime = GlobalData().timer_backprocess
        timer_backprocess.cancel()

        timer_backprocess = Timer()
        timer_backprocess.scheduleAtFixedRate(
            object : TimerTask() {
                override fun run() {
                    Common().callNotification(this@InvoiceList)
                }
            }, 0, intervalTime
        )

        findViewById<View>(R.id.notificationView).setOnClickListener {
            set_timer = "off"
            val intent = Intent(this, Transfer::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }

    }


    /**
     * Appends "/session_id:" and the id to the payment URL, so "P" with id "7" becomes
     * "P/session_id:7". The extra and both fields are blanked before the browser starts, so a
     * later loadReport does not open the payment again.
     */
    fun openPayment(){
        val builder: Uri.Builder = Uri.parse(payment_url+"/session_id:"+session_id).buildUpon()
        val url = builder.build().toString()
        this.intent.putExtra("Invoice.payment_url","")
        payment_url = ""
        session_id = ""
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * A swipe reloads the first page. The swipe spinner stops at once rather than waiting for the
     * response; the progress layout shows the load instead.
     */
    fun callRefresh() {

        findViewById<SwipeRefreshLayout>(R.id.swipe_container).setProgressBackgroundColorSchemeColor(ContextCompat.getColor(this, R.color.colorPrimary))
        findViewById<SwipeRefreshLayout>(R.id.swipe_container)?.setColorSchemeColors(ContextCompat.getColor(this, R.color.colorPrimaryDark))
        findViewById<SwipeRefreshLayout>(R.id.swipe_container)?.setOnRefreshListener {

            apiurl = defaultApiUrl
            loadReport()

            findViewById<SwipeRefreshLayout>(R.id.swipe_container)?.isRefreshing = false
        }

    }

    /**
     * "on" means onPause armed a session clear. Cancelling that timer and replacing it here stops
     * the clear when the user returns in time. Any exception thrown in this block is ignored.
     */
    override fun onResume() {
        super.onResume()

        try {

            if (set_timer == "on") {
                timer.cancel()
                timer = Timer()
                set_timer = ""
            }

            loadNotification()


            checkLogin()

        } catch (e: Exception) {
        }

    }

    /**
     * Polling stops while the screen is paused. Unless a deliberate navigation set "off", the
     * stored user is cleared after timer_interval unless onResume cancels the timer first.
     */
    override fun onPause() {
        super.onPause()
        timer_backprocess.cancel()

        val session_interval = GlobalData().timer_interval

        // clear the session if the app stays in the background past the interval
        if (set_timer != "off") {
            set_timer = "on"
            timer.schedule(object : TimerTask() {
                override fun run() {
                    SharedPrefManager.getInstance(this@InvoiceList).clear()
                }
            }, session_interval)
        }
    }

    /**
     * Cancelling here also drops a session clear that is still pending.
     */
    override fun onDestroy() {
        super.onDestroy()
        timer.cancel()
    }

    /**
     * Shared by every instance. set_timer holds "" (idle), "on" (clear armed) or "off" (leaving on
     * purpose, so no clear is armed).
     */
    companion object {
        var animShowGlobal: Animation? = null
        var animHideGlobal: Animation? = null

        var set_timer = ""

    }
}
