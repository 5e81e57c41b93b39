/*
 * Shows a win/loss report for one account over a date range, fetched page by page from the server
 * and drawn into a list by BuildInflater. onCreate fills the date fields, from today or from
 * intent extras, and then loads the first page. The search panel, the load-more button and swipe
 * refresh all lead into loadReport, which requests whatever path apiurl holds: the default path
 * for a fresh query, or the server's next_url when paging. The companion fields are shared by
 * every instance and carry the viewed account and the set_timer flag. That flag links onPause and
 * onResume: pausing schedules clearing of the stored session, and leaving on purpose sets it to
 * "off" to stop that.
 */
package com.example.fourdliveresults

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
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
import com.example.fourdliveresults.models.LoginCheckResponse
import com.example.fourdliveresults.models.ReportWlResponse
import com.example.fourdliveresults.storage.SharedPrefManager

import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@Suppress("UNUSED_ANONYMOUS_PARAMETER")
class ReportWL : AppCompatActivity() {
    /**
     * Static fields outlive each instance, so they are still set when onBackPressed relaunches
     * this activity for another account.
     */
    companion object{
        /**
         * Three values are used: "" means idle, "on" means onPause has scheduled a
         * session-clearing task, and "off" means the screen is being left on purpose, so onPause
         * schedules nothing.
         */
        var set_timer = ""
        /**
         * Sent as the parent filter in every report request; it is empty when the launching intent
         * had no extra.
         */
        var parent_id = ""
        var last_parent_id= ""
    }

    /**
     * Holds the one-shot session-clearing task; onResume replaces it after cancelling, because a
     * cancelled Timer cannot schedule again.
     */
    var timer: Timer = Timer()
    /**
     * Runs the repeating notification poll; loadNotification recreates it each time the screen
     * resumes.
     */
    var timer_backprocess: Timer = Timer()
    var defaultApiUrl: String = "/reports/win_loss.json"
    /**
     * Stays at the server's next_url after a page loads until something resets it to
     * defaultApiUrl; load-more relies on this.
     */
    var apiurl = defaultApiUrl
    /**
     * Today's date in d/M/yyyy form, set once by loadDatePicker; checkSearching compares the
     * fields against these to pick the filter icon.
     */
    var default_date_from = ""
    var default_date_to = ""
    /**
     * Last dates read from the fields; loadReport stores them with dashes, checkSearching with
     * slashes.
     */
    var dateFrom = ""
    var dateTo = ""
    /**
     * Filled from the account in the latest successful response; onBackPressed uses them to decide
     * where to go.
     */
    var current_id = ""
    var current_parent_id = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_wl)
        supportActionBar?.hide()
        // The shared flag may still be "off" from the screen that left; this one arms its own timer.
        set_timer = ""
        val toolBar = findViewById<Toolbar>(R.id.tool_bar)
        toolBar.setNavigationOnClickListener {
            onBackPressed()
        }

        // A missing extra comes back as null, and toString turns it into the text "null", which
        // the checks below reduce to "".
        parent_id = intent?.extras?.getString("Report.parent_id").toString()
        last_parent_id = intent?.extras?.getString("Report.last_parent_id").toString()
        if(last_parent_id == "null"){
            last_parent_id = ""
        }
        if(parent_id == "null"){
            parent_id = ""
        }

        // Must come before loadReport, because loadReport reads its dates from the fields that
        // loadDatePicker fills.
        loadDatePicker()
        loadReport()
        callRefresh()
        findViewById<Button>(R.id.wlListLoadMore).setOnClickListener{
            // Passing true keeps the rows already shown and reuses apiurl, which holds the next
            // page's URL.
            loadReport(true)
        }
        findViewById<LinearLayout>(R.id.wlListFilter).setOnClickListener{
            findViewById<RelativeLayout>(R.id.wlListWrapperSearch).visibility = View.VISIBLE
        }
        findViewById<TextView>(R.id.wlListDateTimePicker).setOnClickListener{
            findViewById<RelativeLayout>(R.id.wlListWrapperSearch).visibility = View.VISIBLE
        }
        findViewById<Button>(R.id.wlListSearchClose).setOnClickListener{
            checkSearching()
        }
        findViewById<Button>(R.id.wlListSearchOk).setOnClickListener{
            checkSearching()
            // Resetting here restarts from page one even when the dates did not change;
            // checkSearching resets apiurl only when they differ from today's.
            apiurl = defaultApiUrl
            loadReport()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        // Marks this as a deliberate exit so the onPause that follows does not schedule clearing
        // the session.
        set_timer = "off"
        val keyEvent = EventKeyboard()
        keyEvent.closeKeyboard(this, findViewById<RelativeLayout>(R.id.wlListWrapperSearch)?.windowToken)

        // Step back up to the parent account's report unless this is already the user's own account
        if(current_id == "" || current_id == SharedPrefManager.getInstance(this).user.account.id.toString()){
            // Reached when no report has loaded yet (current_id empty) or when the viewed account
            // is the logged-in user's own.
            val intent = Intent(this, Account::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }else{
            // The viewed account's parent becomes the new parent_id, and the account just left is
            // passed on as last_parent_id.
            val intent = Intent(this, ReportWL::class.java)
            intent.putExtra("Report.parent_id", current_parent_id)
            intent.putExtra("Report.last_parent_id", parent_id)
            // Dates travel with dashes under the same keys loadDatePicker reads, and it turns them
            // back into slashes.
            intent.putExtra("Report.data_from", dateFrom.replace("/","-"))
            intent.putExtra("Report.date_to", dateTo.replace("/","-"))
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    }

    /**
     * Closes the panel and copies both fields into dateFrom and dateTo. Changing either date, for
     * example only the end date, shows the green icon and resets apiurl. Leaving both at today's
     * defaults shows the plain icon and keeps apiurl.
     */
    fun checkSearching(){
        val keyEvent = EventKeyboard()
        keyEvent.closeKeyboard(this, findViewById<RelativeLayout>(R.id.wlListWrapperSearch)?.windowToken)
        dateFrom = findViewById<EditText>(R.id.wlListStartDateTxt).text.toString()
        dateTo = findViewById<EditText>(R.id.wlListEndDateTxt).text.toString()
        findViewById<RelativeLayout>(R.id.wlListWrapperSearch).visibility = View.GONE
        findViewById<TextView>(R.id.wlListDateTimePicker).text = "$dateFrom - $dateTo"
        if ((default_date_from == dateFrom) && (default_date_to == dateTo)){
            findViewById<ImageView>(R.id.wlListIconFilter).setImageResource(R.drawable.icon_filter)
        }else{
            findViewById<ImageView>(R.id.wlListIconFilter).setImageResource(R.drawable.icon_filter_green)
            apiurl = defaultApiUrl
        }
    }

    fun loadReport(loadMore : Boolean = false){
        // The request takes dashes, so a field showing 5/3/<year> is sent as 5-3-<year>.
        dateFrom = findViewById<EditText>(R.id.wlListStartDateTxt).text.toString().replace("/","-")
        dateTo = findViewById<EditText>(R.id.wlListEndDateTxt).text.toString().replace("/","-")

        // A fresh load clears the grid; load-more leaves it so the new rows are appended.
        if(!loadMore){
            val parentAccountGrid = findViewById<LinearLayout>(R.id.wlListGrid)
            parentAccountGrid.removeAllViews()
        }
        findViewById<TextView>(R.id.wlListResultTxt).visibility = View.GONE
        findViewById<NestedScrollView>(R.id.wlListWrappaerScroll).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.wlListLayoutProgressBar).visibility = View.VISIBLE

        val token = SharedPrefManager.getInstance(this).user.token
        val device = GlobalData().device
        val appversion = GlobalData().appversion
        val passkey = GlobalData().passkey
        val lang = getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang", "en")
        // Runs asynchronously. Retrofit on Android calls onResponse and onFailure on the main
        // thread, so the view changes inside them are allowed.
        RetrofitClient.getInstance().api.report_wl(apiurl, token, device, appversion, passkey, lang, dateFrom, dateTo, parent_id).enqueue(object : Callback<ReportWlResponse> {
            override fun onResponse(call: Call<ReportWlResponse?>, response: Response<ReportWlResponse?>) {
                val reportWLResponse = response?.body()

                findViewById<RelativeLayout>(R.id.wlListLayoutProgressBar).visibility = View.INVISIBLE
                // Status 1 means success. Any other status, or a missing body, only shows the
                // server's msg as a toast.
                if(reportWLResponse?.data?.status == 1){
                    // With status 1, the data list and account are assumed present; the !! throws
                    // if either is null.
                    val count_data = reportWLResponse?.data?.data!!.size
                    current_id = reportWLResponse?.data?.account!!.id.toString()
                    current_parent_id = reportWLResponse?.data?.account!!.parent_id.toString()

                    // An empty first page shows the not-found message and hides the list. An empty
                    // load-more page takes the else branch and is passed on for rendering.
                    if(count_data <= 0 && !loadMore){
                        findViewById<TextView>(R.id.wlListResultTxt).text = resources.getString(R.string.alert_data_not_found_on_this_period)
                        findViewById<TextView>(R.id.wlListResultTxt).visibility = View.VISIBLE
                        findViewById<NestedScrollView>(R.id.wlListWrappaerScroll).visibility = View.GONE
                    }else{
                        // A non-empty next_url shows the load-more button and becomes the next
                        // apiurl. An empty one hides the button and leaves apiurl as it was.
                        if (reportWLResponse?.data?.next_url!! != ""){
                            findViewById<LinearLayout>(R.id.wlListWrapperLoadMore).visibility = View.VISIBLE
                            apiurl = reportWLResponse?.data?.next_url!!
                        }else{
                            findViewById<LinearLayout>(R.id.wlListWrapperLoadMore).visibility = View.INVISIBLE
                        }
                        val buildInflater = BuildInflater()
                        buildInflater.ListReportWl(this@ReportWL, reportWLResponse?.data!!)
                    }
                }else{
                    Toast.makeText(this@ReportWL, reportWLResponse?.data?.msg, Toast.LENGTH_SHORT).show()
                }
            }

            // On a network failure the spinner is hidden and rows already shown stay.
            override fun onFailure(call: Call<ReportWlResponse?>?, t: Throwable) {
                Toast.makeText(this@ReportWL, t.message, Toast.LENGTH_SHORT).show()
                findViewById<RelativeLayout>(R.id.wlListLayoutProgressBar).visibility = View.INVISIBLE
            }
        })
    }

    fun loadDatePicker(){
        val cal = Calendar.getInstance()
        var toYear = cal.get(Calendar.YEAR)
        var toMonth = cal.get(Calendar.MONTH)
        var toDay = cal.get(Calendar.DAY_OF_MONTH)

        // Both calendars start at today, so with no extras the range is a single day.
        val cal2 = Calendar.getInstance()
        var fromYear = cal2.get(Calendar.YEAR)
        var fromMonth = cal2.get(Calendar.MONTH)
        var fromDay = cal2.get(Calendar.DAY_OF_MONTH)

        val startDate = findViewById<EditText>(R.id.wlListStartDateTxt)
        val endDate = findViewById<EditText>(R.id.wlListEndDateTxt)
        startDate.setOnClickListener {
            val startDatePiker = DatePickerDialog(
                this,
                DatePickerDialog.OnDateSetListener { view, mYear, mMonth, mDay ->
                    fromYear = mYear
                    fromMonth = mMonth
                    fromDay = mDay
                    // DatePicker months are zero-based, so day 5 of month index 2 is written as
                    // 5/3/<year>.
                    startDate.setText("" + mDay + "/" + (mMonth + 1) + "/" + mYear)
                },
                fromYear,
                fromMonth,
                fromDay
            )
            startDatePiker.show()
        }
        endDate.setOnClickListener {
            val endDatePiker =  DatePickerDialog(
                this,
                DatePickerDialog.OnDateSetListener { view, mYear, mMonth, mDay ->
                    toYear = mYear
                    toMonth = mMonth
                    toDay = mDay
                    endDate.setText("" + mDay + "/" + (mMonth + 1) + "/" + mYear)
                },
                toYear,
                toMonth,
                toDay
            )
            endDatePiker.show()
        }

        // Computed when loadDatePicker runs, before any pick, so these stay at today's date even
        // after the user chooses others.
        default_date_from = "$fromDay/${fromMonth + 1}/${fromYear}"
        default_date_to = "$toDay/${toMonth + 1}/${toYear}"

        var scheduleDateFrom = default_date_from
        var scheduleDateTo = default_date_to
        // Turns the dashes from onBackPressed back into slashes; a missing extra becomes the text
        // "null".
        val extraDateFrom = intent?.extras?.getString("Report.data_from").toString().replace("-","/")
        val extraDateTo = intent?.extras?.getString("Report.date_to").toString().replace("-","/")

        // Only the from-date is checked; when it is usable, the to-date is taken along with it as
        // it stands.
        if (extraDateFrom != "" && extraDateFrom != "null" ){
            scheduleDateFrom = extraDateFrom
            scheduleDateTo = extraDateTo
        }
        startDate.setText(scheduleDateFrom)
        endDate.setText(scheduleDateTo)
        findViewById<TextView>(R.id.wlListDateTimePicker).text = "$scheduleDateFrom - $scheduleDateTo"
    }

    fun checkLogin() {
        val progressbar= findViewById<RelativeLayout>(R.id.wlListLayoutProgressBar)
        progressbar.visibility = View.VISIBLE
        // A stored user id of "0" is treated as nobody logged in, so the screen goes straight to
        // Login without a request.
        if(SharedPrefManager.getInstance(this).user.id.toString() == "0"){
            set_timer = "off"
            progressbar.visibility = View.INVISIBLE
            val intent = Intent(this, Login::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }else{
            val lang = getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang", "en")

            val token = SharedPrefManager.getInstance(this).user.token
            val device = GlobalData().device
            val appversion : String = GlobalData().appversion
            val passkey = GlobalData().passkey
            RetrofitClient.getInstance().api.checkLogin(token, device, appversion, passkey, lang).enqueue(object : Callback<LoginCheckResponse> {
                override fun onResponse(call: Call<LoginCheckResponse?>, response: Response<LoginCheckResponse?>?) {
                    val loginCheck = response?.body()
                    progressbar.visibility = View.INVISIBLE
                    // A missing body or status counts as 0 and does not log out; only a negative
                    // status clears the cart session and stored user and returns to Login.
                    if((loginCheck?.data?.status ?: 0) < 0) {
                        set_timer = "off"
                        val editor = getSharedPreferences("Setting",Context.MODE_PRIVATE).edit()
                        editor.putString("cart_session_id", "")
                        editor.apply()
                        SharedPrefManager.getInstance(this@ReportWL).clear()
                        Toast.makeText(this@ReportWL, loginCheck?.data?.msg, Toast.LENGTH_LONG).show()
                        val intent = Intent(this@ReportWL, Login::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                    }else if(loginCheck?.data?.appversion.toString() != ""&& loginCheck?.data?.appversion.toString() != "null" && loginCheck?.data?.appversion.toString() != "NULL") {
                        if (loginCheck?.data?.appversion != appversion) {
                            set_timer = "off"
                            val intent = Intent(this@ReportWL, Download::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                            intent.putExtra("ResultDownloadUrl", loginCheck?.data?.link)
                            intent.putExtra("ResultDownloadVersion", loginCheck?.data?.appversion)
                            startActivity(intent)
                            finish()
                        } else {
                            SharedPrefManager.getInstance(applicationContext).saveUser(loginCheck?.data?.data, SharedPrefManager.getInstance(this@ReportWL).user.token)
                        }
                    }else{
                        // Replies without a usable version, including a missing body, show a
                        // warning that only its OK button can close.
                        val builder = AlertDialog.Builder(this@ReportWL)
                        builder.setTitle("Warning!!!")
                        builder.setMessage("Invalid request or lost connection. Please try again or restart applications.")
                        builder.setIcon(android.R.drawable.ic_dialog_alert)
                        builder.setPositiveButton("OK", DialogInterface.OnClickListener { dialog, which ->
                            dialog.cancel()
                        })
                        val alertDialog = builder.create()
                        alertDialog.setCancelable(false)
                        alertDialog.show()
                    }
                }

                // A network failure here only hides the spinner; no warning is shown.
                override fun onFailure(call: Call<LoginCheckResponse?>?, t: Throwable) {
                    progressbar.visibility = View.INVISIBLE
                }
            })
        }
    }

    fun loadNotification(){
        val timer_backprocess_interval: Long = GlobalData().timer_backprocess
        // Cancelling first stops repeated resumes from stacking polls, and a new Timer is needed
        // because a cancelled one cannot schedule again.
        timer_backprocess.cancel()
        timer_backprocess = Timer()
        // A delay of 0 polls at once, then every timer_backprocess interval, on the Timer's own
        // background thread.
        timer_backprocess.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                val common = Common()
                common.callNotification(this@ReportWL)
            }
        }, 0, timer_backprocess_interval)
        val notificationView = findViewById<Button>(R.id.notificationView)
        notificationView.setOnClickListener {
            // Opening Transfer is a deliberate exit, so no session-clearing task is scheduled on
            // pause.
            set_timer = "off"
            val intent = Intent(this@ReportWL, Transfer::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    }

    fun callRefresh(){
        findViewById<SwipeRefreshLayout>(R.id.swipe_container).setProgressBackgroundColorSchemeColor(ContextCompat.getColor(this, R.color.colorPrimary))
        findViewById<SwipeRefreshLayout>(R.id.swipe_container).setColorSchemeColors(ContextCompat.getColor(this, R.color.colorPrimaryDark))
        findViewById<SwipeRefreshLayout>(R.id.swipe_container).setOnRefreshListener(
            SwipeRefreshLayout.OnRefreshListener {
                // A pull always restarts from page one. The swipe indicator is cleared as soon as
                // the request is queued, and the activity's own progress layout shows the wait.
                apiurl = defaultApiUrl
                loadReport()
                findViewById<SwipeRefreshLayout>(R.id.swipe_container).isRefreshing = false
            }
        )
    }

    override fun onResume() {
        super.onResume()
        try {
            // "on" means a session-clearing task is still waiting from onPause; returning in time
            // cancels it before it runs.
            if (set_timer == "on") {
                timer.cancel()
                timer = Timer()
                set_timer = ""
            }
            // Polling and the login check run on every resume, so coming back from another app
            // also re-checks the session.
            loadNotification()
            checkLogin()
        } catch (e: Exception) {
        }
    }

    override fun onPause() {
        super.onPause()
        // Polling stops while the screen is not visible and starts again in loadNotification on
        // resume.
        timer_backprocess.cancel()
        val timer_interval: Long = GlobalData().timer_interval
        // Clear the stored session if the app stays in the background past the interval
        if (set_timer != "off") {
            set_timer = "on"
            // Runs once after timer_interval unless onResume cancels it first.
            timer.schedule(object : TimerTask() {
                override fun run() {
                    SharedPrefManager.getInstance(this@ReportWL).clear()
                }
            }, timer_interval)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here also drops any session-clearing task still pending from onPause.
        timer.cancel()
    }
}
