/*
 * Shows a history search form with a status spinner, start and end date fields and a draw number,
 * then hands the search to HistoryList as Intent extras. On creation it fills the spinner, then
 * the dates, and restores an earlier search from extras if there is one. Two java.util.Timer
 * fields share the set_timer flag: onPause schedules a session wipe unless set_timer is "off", and
 * onResume cancels that wipe when the flag is "on". onResume also restarts notification polling
 * and checks the login against the server. Every exit through a button or Back sets set_timer to
 * "off" first, so leaving the screen on purpose never schedules the wipe.
 */
package com.example.fourdliveresults

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.functions.Common
import com.example.fourdliveresults.models.LoginCheckResponse
import com.example.fourdliveresults.storage.SharedPrefManager

import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class History : AppCompatActivity() {
    /**
     * Holds "" at first, "on" while a session wipe is pending from onPause, and "off" once the
     * user navigates away.
     */
    var set_timer: String = ""
    /**
     * A cancelled java.util.Timer can't schedule again, so both timers are replaced with a new
     * Timer after each cancel.
     */
    var timer = Timer()
    var timer_backprocess = Timer()
    /**
     * lazy delays the reads from resources until first use in onCreate, after the Activity has a
     * Context. The spinner's positions match this list's order.
     */
    val listStatus: ArrayList<String> by lazy { arrayListOf(
        resources.getString(R.string.default_all_status),
        resources.getString(R.string.default_outstanding),
        resources.getString(R.string.default_winning),
        resources.getString(R.string.default_lose)
    ) }
    /**
     * Updated by the spinner listener and sent as the status extra by loadReport.
     */
    var current_status: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)

        supportActionBar!!.title = resources.getString(R.string.dashboardmenu_history)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Must run before loadDatePicker, which may call setSelection on this spinner when it
        // restores a search.
        loadStatusSelect()
        loadDatePicker()


        val searchBtn = findViewById<Button>(R.id.historySearchBtn)
        searchBtn.setOnClickListener {
            loadReport()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * super is not called. Instead Dashboard is started with CLEAR_TASK|NEW_TASK, which replaces
     * the whole task.
     */
    override fun onBackPressed() {
        set_timer = "off"
        val intent = Intent(this, Dashboard::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }


    fun loadDatePicker() {
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        // Calendar.MONTH is zero-based, so month + 1 is written to the fields. The dialogs open at
        // today whatever the fields hold.
        val day = c.get(Calendar.DAY_OF_MONTH)

        var start_date = findViewById<EditText>(R.id.historyStartDateTxt)
        var end_date = findViewById<EditText>(R.id.historyEndDateTxt)

        start_date.setOnClickListener {
            val dpd = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                    start_date.setText("${dayOfMonth}/${monthOfYear + 1}/$year")
                }, year, month, day)
            dpd.show()

        }

        end_date.setOnClickListener {
            val dpd = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                    end_date.setText("${dayOfMonth}/${monthOfYear + 1}/$year")
                }, year, month, day)
            dpd.show()
        }

        // Restore the previous search when coming back from the report, otherwise default to today
        var start_date_param =  getIntent()?.getExtras()?.getString("History.start_date")
        // toString() turns a missing extra into the text "null", which is why the check below
        // tests for "null" as well as "".
        start_date_param = start_date_param.toString().replace("-","/")
        if(start_date_param == "" || start_date_param == "null")
        {
            start_date.setText("${day}/${month + 1}/$year")
            end_date.setText("${day}/${month + 1}/$year")
        }
        else
        {
            start_date.setText(start_date_param)

            var end_date_param = getIntent()?.getExtras()?.getString("History.end_date")
            end_date.setText(end_date_param.toString().replace("-","/"))

            // The draw number and status are restored only when a start date came in the extras.
            var draw_number = findViewById<EditText>(R.id.historyDrawNumberTxt)
            var draw_number_param = getIntent()?.getExtras()?.getString("History.draw_number")
            draw_number.setText(draw_number_param.toString().replace("-","/"))

            var select_status = findViewById<Spinner>(R.id.historyStatusSelect)
            var status_param = getIntent()?.getExtras()?.getString("History.status")
            // The spinner's position is found by the status text's place in listStatus.
            select_status.setSelection(listStatus.indexOf(status_param.toString()))
        }


    }

    fun loadStatusSelect() {
        val adaptForm = ArrayAdapter<String>(this, R.layout.spinner_item, listStatus)
        adaptForm.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.historyStatusSelect).adapter = adaptForm
        findViewById<Spinner>(R.id.historyStatusSelect).setSelection(0)
        findViewById<Spinner>(R.id.historyStatusSelect).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                current_status = listStatus[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }
    }

    fun loadReport() {
        // Set before leaving so that onPause does not schedule the session wipe.
        set_timer = "off"

        val intent = Intent(this, HistoryList::class.java)
        // CLEAR_TASK|NEW_TASK together with finish() means History is not kept behind the list
        // screen.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        var txt_start_date = findViewById<EditText>(R.id.historyStartDateTxt)
        // Dates are sent with "-" in place of "/", under the keys HistoryList reads them by.
        intent.putExtra("History.data_from", txt_start_date.text.toString().replace("/", "-"))
        var txt_end_date = findViewById<EditText>(R.id.historyEndDateTxt)
        intent.putExtra("History.date_to", txt_end_date.text.toString().replace("/", "-"))
        intent.putExtra("History.status", current_status)
        var draw_number = findViewById<EditText>(R.id.historyDrawNumberTxt)
        intent.putExtra("History.draw_number", draw_number.text.toString())
        startActivity(intent)
        this.finish()
    }

    fun checkLogin() {
        val progressBar = findViewById<RelativeLayout>(R.id.historyLayoutProgressBar)
        progressBar.visibility = View.VISIBLE
        val userLogin = SharedPrefManager.getInstance(this)
        // A saved user id of 0 counts as not logged in, and the app goes straight to Login without
        // a network call.
        if (userLogin.user.id.toString() == "0") {
            set_timer = "off"
            progressBar.visibility = View.INVISIBLE
            val intent = Intent(this, Login::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        } else {
            // Sends the saved token, device, app version, passkey and the saved "My_Lang"
            // language, which is "en" if none is saved.
            RetrofitClient.getInstance().api.checkLogin(
                SharedPrefManager.getInstance(this).user.token,
                GlobalData().getDevice(),
                GlobalData().getAppversion(),
                GlobalData().getPasskey(),
                getSharedPreferences("Setting", Context.MODE_PRIVATE)
                    .getString("My_Lang", "en")
            ).enqueue(object : Callback<LoginCheckResponse> {
                override fun onResponse(
                    call: Call<LoginCheckResponse>,
                    response: Response<LoginCheckResponse>
                ) {
                    val checkLoginResponse = response.body()

                    progressBar.visibility = View.INVISIBLE
                    // A negative status ends the session. The cart session id and the saved user
                    // are cleared before going to Login. A reply without a body (an HTTP error)
                    // is treated as a network failure: only the spinner is hidden.
                    if ((checkLoginResponse?.data ?: return).status < 0) {
                        set_timer = "off"
                        var sharedPreferences =
                            getSharedPreferences("Setting", Context.MODE_PRIVATE)
                        var editor = sharedPreferences.edit()
                        editor.putString("cart_session_id", "")
                        editor.apply()
                        SharedPrefManager.getInstance(this@History).clear()
                        Toast.makeText(
                            this@History,
                            checkLoginResponse?.data?.msg,
                            Toast.LENGTH_LONG
                        ).show()
                        val intent = Intent(this@History, Login::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                    } else {
                        // The data's status is 0 or more here. If the server's version differs
                        // from GlobalData's version, Download is opened with the server's link and
                        // version.
                        if (checkLoginResponse?.data?.appversion != GlobalData().getAppversion()) {
                            set_timer = "off"
                            val intent = Intent(this@History, Download::class.java)
                            intent.flags =
                                Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                            intent.putExtra("ResultDownloadUrl", checkLoginResponse?.data?.link)
                            intent.putExtra("ResultDownloadVersion", checkLoginResponse?.data?.appversion)
                            startActivity(intent)
                            finish()
                        } else {
                            // The versions match, so the returned user data is saved again under
                            // the token already stored.
                            SharedPrefManager.getInstance(applicationContext).saveUser(
                                checkLoginResponse?.data?.data, SharedPrefManager.getInstance(this@History).user.token
                            )
                        }
                    }
                }

                override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                    // A failed request only hides the spinner. The session stays as it is.
                    progressBar.visibility = View.INVISIBLE
                }
            })
        }
    }


    fun loadNotification() {
        // The delay of 0 runs the first notification call at once. After that it runs every
        // interval milliseconds on the timer's thread until onPause cancels it.
        var interval = GlobalData().getTimer_backprocess()
        // The timer is cancelled and replaced on every call, so repeated resumes never leave two
        // polling timers running.
        timer_backprocess.cancel()
        timer_backprocess = Timer()
        timer_backprocess.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                Common().callNotification(this@History)
            }
        }, 0, interval)


        var view = findViewById<View>(R.id.notificationView) as Button
        view.setOnClickListener {
            set_timer = "off"
            val intent = Intent(this, Transfer::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            // "on" means onPause left a wipe pending. Cancelling the timer stops that wipe before
            // it runs, and the new Timer is ready for the next pause.
            if (set_timer == "on") {
                timer.cancel()
                timer = Timer()
                set_timer = ""
            }
            loadNotification()
            // Any exception thrown while these start is caught and ignored, so the resume goes on.
            checkLogin()
        } catch (e: Exception) {

        }
    }

    override fun onPause() {
        super.onPause()
        // Notification polling stops whenever the screen is not in front.
        timer_backprocess.cancel()
        var interval = GlobalData().getTimer_interval()
        // Clear the saved session if the app stays in the background longer than the interval
        if (set_timer != "off") {
            set_timer = "on"
            timer.schedule(object : TimerTask() {
                override fun run() {
                    SharedPrefManager.getInstance(this@History).clear()
                }

            }, interval)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here also drops a wipe that onPause scheduled but that has not yet run.
        timer.cancel()
    }
}
