/*
 * Shows the user's bet history as a paged list that can be filtered by date range, draw number and
 * status. onCreate fills the status spinner, then the date fields, then makes the first request.
 * Each request reads the form, posts to apiurl, and on success points apiurl at the server's
 * next_url so Load more fetches the following page. onPause arms a timer that clears the saved
 * user unless the shared set_timer flag is "off"; onResume disarms it, restarts the notification
 * poll and rechecks the session. Each view property calls findViewById on every read.
 */
package com.example.fourdliveresults

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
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
import com.example.fourdliveresults.models.HistoryResponse
import com.example.fourdliveresults.models.LoginCheckResponse
import com.example.fourdliveresults.storage.SharedPrefManager

import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// The views of activity_history_list, under the names the code reads them by.
private val HistoryList.tool_bar get() = findViewById<Toolbar>(R.id.tool_bar)
private val HistoryList.historyListLoadMore get() = findViewById<Button>(R.id.historyListLoadMore)
private val HistoryList.historyListFilter get() = findViewById<LinearLayout>(R.id.historyListFilter)
private val HistoryList.historyListWrapperSearch get() = findViewById<RelativeLayout>(R.id.historyListWrapperSearch)
private val HistoryList.historyListDateTimePicker get() = findViewById<TextView>(R.id.historyListDateTimePicker)
private val HistoryList.historyListSearchClose get() = findViewById<Button>(R.id.historyListSearchClose)
private val HistoryList.historyListSearchOk get() = findViewById<Button>(R.id.historyListSearchOk)
private val HistoryList.historyListStartDateTxt get() = findViewById<EditText>(R.id.historyListStartDateTxt)
private val HistoryList.historyListEndDateTxt get() = findViewById<EditText>(R.id.historyListEndDateTxt)
private val HistoryList.historyListSearchNumber get() = findViewById<EditText>(R.id.historyListSearchNumber)
private val HistoryList.historyListSearchStatus get() = findViewById<Spinner>(R.id.historyListSearchStatus)
private val HistoryList.historyListIconFilter get() = findViewById<ImageView>(R.id.historyListIconFilter)
private val HistoryList.historyListResultTxt get() = findViewById<TextView>(R.id.historyListResultTxt)
private val HistoryList.historyListWrappaerScroll get() = findViewById<NestedScrollView>(R.id.historyListWrappaerScroll)
private val HistoryList.historyListLayoutProgressBar get() = findViewById<RelativeLayout>(R.id.historyListLayoutProgressBar)
private val HistoryList.historyListWrapperLoadMore get() = findViewById<LinearLayout>(R.id.historyListWrapperLoadMore)
private val HistoryList.swipe_container get() = findViewById<SwipeRefreshLayout>(R.id.swipe_container)

class HistoryList : AppCompatActivity() {
    // Idle timer armed by onPause to clear the saved user; a cancelled Timer cannot schedule
    // again, so onResume replaces it after cancelling.
    var timer = Timer()
    // Runs the repeating notification poll; cancelled in onPause and rebuilt by each
    // loadNotification call.
    var timer_backprocess = Timer()

    // First-page endpoint; apiurl is reset to it whenever a new search starts, and otherwise holds
    // the next_url of the last page so Load more continues from there.
    var defaultApiUrl: String = "/bets/histories.json"
    var apiurl: String = "/bets/histories.json"

    // Spinner labels; index 0 means all statuses and is sent as an empty status, while other
    // entries are sent as their label text.
    var listStatus: ArrayList<String> = ArrayList<String>()

    // The default range as d/M/yyyy text, set by loadDatePicker; checkSearching compares the form
    // against these to decide whether a filter is active.
    var default_date_from = ""
    var default_date_to = ""

    // Query values last read from the form; loadReport rereads the date fields and turns their
    // slashes into dashes before sending.
    var dateFrom = ""
    var dateTo = ""
    var status = ""
    var draw_number = ""

    companion object{
        /**
         * Shared across instances: "on" means onPause armed the idle timer, "off" means the screen
         * is leaving on purpose and must not arm it, and "" means neither.
         */
        var set_timer = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history_list)
        supportActionBar?.hide()
        // The shared flag may still be "off" from the screen that left; this one arms its own timer.
        set_timer = ""
        tool_bar.setNavigationOnClickListener { onBackPressed() }

        // Five placeholders keep the indexes fixed, so each label lands at the position the
        // spinner and the status logic rely on.
        listStatus = arrayListOf<String>("", "", "", "", "")
        listStatus[0] = resources.getString(R.string.default_all_status)
        listStatus[1] = resources.getString(R.string.default_outstanding)
        listStatus[2] = resources.getString(R.string.default_winning)
        listStatus[3] = resources.getString(R.string.default_lose)
        listStatus[4] = resources.getString(R.string.default_profit)

        // Order matters: the spinner needs its adapter before loadDatePicker can select a status
        // from the extras, and the date fields must be filled before loadReport reads them.
        loadStatusSelect()
        loadDatePicker()
        loadReport()
        callRefresh()

        historyListLoadMore.setOnClickListener {
            // Passing loadMore keeps the current rows, and apiurl, already set to next_url, asks
            // for the next page.
            loadReport(true)
        }

        historyListFilter.setOnClickListener {
            historyListWrapperSearch.visibility = View.VISIBLE
        }

        historyListDateTimePicker.setOnClickListener {
            historyListWrapperSearch.visibility = View.VISIBLE
        }

        // Closing also commits the typed values to the header and icon, but no request is made
        // until Search or a refresh.
        historyListSearchClose.setOnClickListener { checkSearching() }

        historyListSearchOk.setOnClickListener {
            checkSearching()
            // Start from the first page, since apiurl may still hold a next_url from the previous
            // query.
            apiurl = defaultApiUrl
            loadReport()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        // Marks the exit as intended, so onPause skips arming the idle timer that would clear the
        // saved user.
        set_timer = "off"

        val eventKeyboard = EventKeyboard()
        eventKeyboard.closeKeyboard(this, historyListWrapperSearch?.windowToken)

        val intent = Intent(this, Dashboard::class.java)
        // NEW_TASK with CLEAR_TASK drops this screen and everything under it, so Dashboard becomes
        // the only activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent)
    }

    // Reads the form into the query fields, hides the form and updates the header text and the
    // filter icon. The icon turns green when any value differs from the defaults, for example a
    // typed draw number or a status other than all; in that case apiurl is also reset so the next
    // request starts at page one.
    fun checkSearching(){
        val eventKeyboard = EventKeyboard()
        eventKeyboard.closeKeyboard(this, historyListWrapperSearch?.windowToken)

        dateFrom = historyListStartDateTxt.text.toString()
        dateTo = historyListEndDateTxt.text.toString()
        draw_number = historyListSearchNumber.text.toString()
        historyListWrapperSearch.visibility = View.GONE

        // The header shows the raw d/M/yyyy text, while loadReport sends the dashed form.
        historyListDateTimePicker.setText(dateFrom + " - " + dateTo)

        if(default_date_from == dateFrom && default_date_to == dateTo && draw_number =="" && status == ""){
            historyListIconFilter.setImageResource(R.drawable.icon_filter)
        } else {
            historyListIconFilter.setImageResource(R.drawable.icon_filter_green)
            apiurl = defaultApiUrl
        }
    }

    // Without loadMore the grid is emptied first, so a new query replaces the rows; with it, the
    // rows from the reply are added to the ones already shown.
    fun loadReport(loadMore: Boolean = false){
        dateFrom = historyListStartDateTxt.text.toString().replace("/", "-")
        dateTo = historyListEndDateTxt.text.toString().replace("/", "-")
        draw_number = historyListSearchNumber.text.toString()

        if(!loadMore) {
            (findViewById<View>(R.id.historyListGrid) as LinearLayout).removeAllViews()
        }
        historyListResultTxt.visibility = View.GONE
        historyListWrappaerScroll.visibility = View.VISIBLE
        historyListLayoutProgressBar.visibility = View.VISIBLE

        val instance = RetrofitClient.getInstance()
        val api = instance.api
        // The call carries the saved token, the device info, the chosen language (en by default)
        // and the filters; status is empty for all statuses.
        val call = api.history(apiurl, SharedPrefManager.getInstance(this).user.token,
            GlobalData().device, GlobalData().appversion, GlobalData().passkey,
            getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang", "en"), dateFrom, dateTo, draw_number, status)
        call.enqueue(object : Callback<HistoryResponse> {
            override fun onResponse(call: Call<HistoryResponse>, response: Response<HistoryResponse>) {
                val resp = response.body()
                historyListLayoutProgressBar.visibility = View.INVISIBLE
                // Only a status of 1 counts as success; a missing body or data falls to the toast
                // branch, which shows the server message when there is one.
                if(resp?.data != null && resp.data.status!!.toInt() == 1) {
                    // An empty first page shows the not-found text; an empty later page still
                    // takes this branch, so the rows already loaded stay visible.
                    if((resp.data.history_ids!!.size > 0) || loadMore) {
                        // A non-empty next_url becomes the next request's path; an empty one hides
                        // Load more because this is the last page.
                        if (resp.data.next_url != "") {
                            historyListWrapperLoadMore.visibility = View.VISIBLE
                            apiurl = resp.data.next_url!!
                        } else {
                            historyListWrapperLoadMore.visibility = View.INVISIBLE
                        }
                        val buildInflater = BuildInflater()
                        buildInflater.ListHistory(this@HistoryList, resp.data)
                    } else {
                        historyListResultTxt.setText(resources.getString(R.string.alert_data_not_found_on_this_period))
                        historyListResultTxt.visibility = View.VISIBLE
                        historyListWrappaerScroll.visibility = View.GONE
                    }
                } else {
                    Toast.makeText(this@HistoryList, resp?.data?.msg, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<HistoryResponse>, t: Throwable) {
                // A network or parse failure shows the exception message and leaves the current
                // rows as they are.
                Toast.makeText(this@HistoryList, t.message, Toast.LENGTH_SHORT).show()
                historyListLayoutProgressBar.visibility = View.INVISIBLE
            }
        })
    }

    // Sets up both date fields with pickers and fills them. The default range runs from seven days
    // before today to today; Calendar months count from zero, so a month value of 2 is written as
    // 3. Intent extras from the History screen override the range, draw number and status when
    // present.
    fun loadDatePicker(){
        val c = Calendar.getInstance()
        var mYear = c.get(Calendar.YEAR)
        var mMonth = c.get(Calendar.MONTH)
        var mDay = c.get(Calendar.DAY_OF_MONTH)

        val c2 = Calendar.getInstance()
        c2.add(Calendar.DAY_OF_YEAR, -7)
        var sYear = c2.get(Calendar.YEAR)
        var sMonth = c2.get(Calendar.MONTH)
        var sDay = c2.get(Calendar.DAY_OF_MONTH)

        val startDate = historyListStartDateTxt
        val endDate = historyListEndDateTxt

        // The start picker opens on the last start date picked, kept in the captured sYear, sMonth
        // and sDay; the end picker does the same with the m values.
        startDate.setOnClickListener{
            var datePickerDialog = DatePickerDialog(this,
                DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                    sMonth = monthOfYear
                    sDay = dayOfMonth
                    sYear = year
                    startDate.setText("$dayOfMonth/${monthOfYear + 1}/$year")
                },
                sYear, sMonth, sDay)
            datePickerDialog.show()
        }

        endDate.setOnClickListener{
            var datePickerDialog = DatePickerDialog(this,
                DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                    mMonth = monthOfYear
                    mDay = dayOfMonth
                    mYear = year
                    endDate.setText("$dayOfMonth/${monthOfYear + 1}/$year")
                },
                mYear, mMonth, mDay)
            datePickerDialog.show()
        }

        default_date_from = "$sDay/${sMonth + 1}/$sYear"
        default_date_to = "$mDay/${mMonth + 1}/$mYear"

        var textDateFrom = default_date_from
        var textDateTo = default_date_to

        val gettextDateFrom = intent?.extras?.getString("History.data_from")
        // A missing extra becomes the text "null" through toString, which the check below treats
        // like an empty one; dashes are turned back into slashes for display.
        val getDateFrom = gettextDateFrom.toString().replace("-", "/")

        val gettextDateTo = intent?.extras?.getString("History.date_to")
        val getDateTo = gettextDateTo.toString().replace("-", "/")

        // Only the start extra is checked; when it is present, both ends of the range come from
        // the extras.
        if(getDateFrom != "" && getDateFrom != "null") {
            textDateFrom = getDateFrom
            textDateTo = getDateTo
        }

        startDate.setText(textDateFrom)
        endDate.setText(textDateTo)
        historyListDateTimePicker.setText("$textDateFrom - $textDateTo")

        // History's search form also hands on its draw number and status label.
        historyListSearchNumber.setText(intent?.extras?.getString("History.draw_number") ?: "")
        // indexOf gives -1 for an unknown or missing label and 0 for all statuses; neither changes
        // the default selection.
        val getStatus = listStatus.indexOf(intent?.extras?.getString("History.status"))
        if(getStatus > 0) {
            historyListSearchStatus.setSelection(getStatus)
            status = listStatus[getStatus]
        }
    }

    // Binds listStatus to the spinner and keeps status in step with the choice: position 0 clears
    // it, and any other position stores the label.
    fun loadStatusSelect(){
        val spinnerArrayAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, listStatus )
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        historyListSearchStatus.adapter = spinnerArrayAdapter
        historyListSearchStatus.setSelection(0);
        historyListSearchStatus.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                if(position > 0){
                    status = listStatus[position]
                } else {
                    status = ""
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
    }

    // Checks the session. With no saved user (id 0) it goes straight to Login, otherwise it asks
    // the server. A negative status logs out, a different app version opens Download with the link
    // and version, a matching version saves the returned user data, and any other reply shows a
    // warning dialog that cannot be dismissed by cancelling.
    fun checkLogin(){
        val activity = this
        historyListLayoutProgressBar.visibility = View.VISIBLE
        val user = SharedPrefManager.getInstance(activity)
        if(user.user.id.toString() == "0") {
            set_timer = "off"
            historyListLayoutProgressBar.visibility = View.INVISIBLE

            val intent = Intent(this, Login::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent)
        } else {
            val instance = RetrofitClient.getInstance()
            val api = instance.api
            val call = api.checkLogin(SharedPrefManager.getInstance(activity).user.token,
                GlobalData().device, GlobalData().appversion, GlobalData().passkey,
                getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang", "en"))
            call.enqueue(object : Callback<LoginCheckResponse> {
                override fun onResponse(call: Call<LoginCheckResponse>, response: Response<LoginCheckResponse>) {
                    val resp = response.body()
                    historyListLayoutProgressBar.visibility = View.INVISIBLE

                    // A negative status ends the session. The cart session id and the saved user
                    // are cleared before Login opens with a cleared task stack. A missing body or
                    // data counts as status 0 and gets the warning below.
                    if ((resp?.data?.status ?: 0) < 0) {
                        set_timer = "off"

                        val pref = this@HistoryList.getSharedPreferences("Setting", Context.MODE_PRIVATE)
                        val editor = pref.edit()
                        editor.putString("cart_session_id","")
                        editor.apply()

                        SharedPrefManager.getInstance(activity).clear()
                        Toast.makeText(activity, resp?.data?.msg, Toast.LENGTH_LONG).show()

                        val intent = Intent(activity, Login::class.java)
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent)
                    } else if(resp?.data?.appversion.toString() != "" && resp?.data?.appversion.toString() != "null" && resp?.data?.appversion.toString() != "NULL") {
                        if (resp?.data?.appversion != GlobalData().appversion) {
                            set_timer = "off"
                            val intent = Intent(activity, Download::class.java)
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("ResultDownloadUrl", resp?.data?.link)
                            intent.putExtra("ResultDownloadVersion", resp?.data?.appversion)

                            startActivity(intent)
                            // finish is called as well, so this screen does not stay behind once
                            // Download opens.
                            this@HistoryList.finish()
                        } else {
                            // A matching version saves the returned user data under the existing
                            // token.
                            SharedPrefManager.getInstance(applicationContext).saveUser(resp?.data?.data, SharedPrefManager.getInstance(activity).user.token)
                        }
                    } else {
                        val builder = AlertDialog.Builder(activity)
                        builder.setTitle("Warning!!!")
                        builder.setMessage("Invalid request or lost connection. Please try again or restart applications.")
                        builder.setIcon(android.R.drawable.ic_dialog_alert)
                        builder.setPositiveButton("OK"){dialogInterface, which ->
                            dialogInterface.cancel()
                        }
                        val alertDialog: AlertDialog = builder.create()
                        alertDialog.setCancelable(false)
                        alertDialog.show()
                    }
                }

                // A failed check only hides the progress bar; the saved session is kept.
                override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                    historyListLayoutProgressBar.visibility = View.INVISIBLE
                }
            })
        }
    }

    // Restarts the notification poll. The old timer is cancelled and replaced because a cancelled
    // Timer rejects new tasks. The first call runs at once and then every timer_backprocess
    // milliseconds, on the timer's background thread.
    fun loadNotification(){
        val callCheckInterval = GlobalData().timer_backprocess
        timer_backprocess.cancel()
        timer_backprocess = Timer()

        timer_backprocess.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                val common = Common()
                common.callNotification(this@HistoryList)
            }
        }, 0, callCheckInterval)

        (findViewById<View>(R.id.notificationView) as Button).setOnClickListener {
            // Leaving for Transfer is intended, so the idle timer is not armed.
            set_timer = "off"

            val intent = Intent(this, Transfer::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent)
        }
    }

    // Pull to refresh restarts the query at page one with the current form values, and it hides
    // the spinner right away rather than when the reply arrives.
    fun callRefresh(){
        swipe_container.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(this, R.color.colorPrimary)) // set background
        swipe_container.setColorSchemeColors(ContextCompat.getColor(this, R.color.colorPrimaryDark)) // set color

        swipe_container.setOnRefreshListener {
            apiurl = defaultApiUrl
            loadReport()
            swipe_container.isRefreshing = false
        }
    }
 
    override fun onResume() {
        super.onResume()
        try {
            // An armed idle timer means the user came back before it fired, so it is cancelled and
            // replaced for the next pause.
            if(set_timer  == "on"){
                timer.cancel()
                timer = Timer()
                set_timer  = ""
            }

            // Any exception thrown by these calls is caught and ignored, so resuming goes on.
            loadNotification()
            checkLogin()
        } catch (e:Exception){}
    }

    // The notification poll stops while the screen is paused. Unless the exit was marked off, the
    // saved user is cleared after timer_interval milliseconds.
    override fun onPause() {
        super.onPause()
        timer_backprocess.cancel()

        val timerInterval = GlobalData().timer_interval
        if(set_timer  != "off") {
            set_timer = "on"
            timer.schedule(object : TimerTask() {
                override fun run() {
                    SharedPrefManager.getInstance(this@HistoryList).clear()
                }
            }, timerInterval)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the idle timer along with any clear that onPause scheduled.
        timer.cancel()
    }
}
