/*
 * Shows the signed-in user's transfers as a filtered, paged list, and keeps the session and
 * balance current while the screen is open. onCreate wires the views, then runs loadStatusSelect
 * and loadDatePicker before loadReport, because loadReport reads the chosen status, the two date
 * fields and the number field. loadReport sends these filters with the current page URL, hands the
 * returned rows to BuildInflater, and keeps the next page URL for "load more". checkSearching
 * closes the filter panel and updates the filter icon, checkLogin re-validates the session and
 * refreshes the balance, and onPause/onResume use the shared set_timer flag to schedule or cancel
 * a task that clears the stored session.
 */
package com.example.fourdliveresults

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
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
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.functions.BuildInflater
import com.example.fourdliveresults.functions.Common
import com.example.fourdliveresults.functions.EventKeyboard
import com.example.fourdliveresults.models.LoginCheckResponse
import com.example.fourdliveresults.models.TransferResponse
import com.example.fourdliveresults.storage.SharedPrefManager

import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Transfer : AppCompatActivity() {

    /**
     * Scheduled in onPause; onResume swaps in a new Timer after cancelling, because a cancelled
     * java.util.Timer throws IllegalStateException on any later schedule call.
     */
    var timer: Timer = Timer();
    /**
     * First-page path; apiurl holds the page the next request will fetch and is reset to this on
     * every fresh load, swipe or changed search.
     */
    var defaultApiUrl: String = "/transactions/transfers.json"
    var apiurl: String = defaultApiUrl
    /**
     * Order matters: the spinner position indexes into this list, and index 0 is the "all" entry
     * that maps to no status filter.
     */
    var listStatus: ArrayList<String> = arrayListOf();
    /**
     * Empty means no status filter; otherwise it holds the localized label text of the chosen
     * status, which is sent to the API as is.
     */
    var current_status: String = "";
    /**
     * Filled by loadDatePicker with the default range, then compared by checkSearching against the
     * date fields to decide which filter icon to show.
     */
    var default_date_from: String = "";
    var default_date_to: String = "";

    companion object {
        /**
         * Loaded again on every onCreate; the hide animation is passed to
         * Common().loadCloseModalPassword when the password modal is cancelled.
         */
        var animShowGlobal: Animation? = null
        var animHideGlobal: Animation? = null;
        /**
         * Shared across instances through the companion object, and set back to "" by onCreate;
         * "on" means a clearing task is pending, "off" means this screen is being left on purpose.
         */
        var set_timer: String = "";
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer)
        // The flag lives in the companion, so a value left by an earlier instance (for example
        // "off" set just before navigating away) would otherwise carry over into this one.
        set_timer = "";
        animShowGlobal = AnimationUtils.loadAnimation(this, R.anim.view_show);
        animHideGlobal = AnimationUtils.loadAnimation(this, R.anim.view_hide);
        listStatus = arrayListOf<String>(
            resources.getString(R.string.default_all_status),
            resources.getString(R.string.default_pending),
            resources.getString(R.string.default_success),
            resources.getString(R.string.default_void),
            resources.getString(R.string.default_expired),
        );

        supportActionBar?.hide()
        findViewById<androidx.appcompat.widget.Toolbar>(R.id.tool_bar).setNavigationOnClickListener {
            onBackPressed()
        }

        // Setting "off" before leaving stops onPause from scheduling the session-clearing task;
        // the flags clear the task, so this screen is not kept on the back stack.
        findViewById<LinearLayout>(R.id.transferSend).setOnClickListener() {
            set_timer = "off";
            val intent = Intent(this, TransferSend::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent);
        }

        findViewById<LinearLayout>(R.id.transferReceive).setOnClickListener() {
            set_timer = "off";
            val intent = Intent(this, TransferReceive::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent);
        }

        // loadReport reads the spinner's status and the date EditTexts, so these two must fill
        // them first.
        loadStatusSelect();
        loadDatePicker();
        loadReport();
        callRefresh();

        // Passing true keeps the rows already shown and keeps apiurl at the next page URL saved by
        // the last response.
        findViewById<Button>(R.id.transferLoadMore).setOnClickListener() {
            loadReport(true);
        }

        findViewById<LinearLayout>(R.id.transferFilter).setOnClickListener() {
            findViewById<RelativeLayout>(R.id.transferWrapperSearch).visibility = View.VISIBLE;
        };
        findViewById<TextView>(R.id.transferDateTimePicker).setOnClickListener() {
            findViewById<RelativeLayout>(R.id.transferWrapperSearch).visibility = View.VISIBLE;
        };

        findViewById<Button>(R.id.transferSearchClose).setOnClickListener() {
            checkSearching();
        }

        // checkSearching hides the panel and refreshes the summary first; loadReport then clears
        // the grid and fetches from the first page with the new filters.
        findViewById<Button>(R.id.transferSearchOk).setOnClickListener() {
            checkSearching();
            loadReport();
        }

        findViewById<TextView>(R.id.keyinPasswordCancel).setOnClickListener {
            Common().loadCloseModalPassword(this, animHideGlobal);
        };
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * super is not called: back always opens Dashboard in a fresh task instead of finishing
     * normally, and "off" keeps onPause from scheduling the clearing task.
     */
    override fun onBackPressed() {
        set_timer = "off";
        val intent = Intent(this, Dashboard::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent);
    }

    /**
     * Binds the status labels to the spinner and keeps current_status in step with the selection;
     * the first selection callback fires with position 0, which sets it to empty.
     */
    fun loadStatusSelect() {
        var adapter: ArrayAdapter<String> = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            listStatus
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        var spinner = findViewById<Spinner>(R.id.transferSearchStatus);
        spinner.adapter = adapter;
        findViewById<Spinner>(R.id.transferSearchStatus).setSelection(0);

        spinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Position 0 is "all", sent as an empty status; any other position sends that
                // label, such as the pending label at position 1.
                if (position > 0) {
                    current_status = listStatus[position];
                }
                else {
                    current_status = "";
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }
    }
    /**
     * Builds a default range from seven days ago to today and fills the date fields, unless the
     * launching intent supplies a start date; each field then opens a DatePickerDialog.
     */
    fun loadDatePicker() {
        val calendar = Calendar.getInstance()
        var year_end = calendar.get(Calendar.YEAR)
        var month_end = calendar.get(Calendar.MONTH)
        var day_end = calendar.get(Calendar.DAY_OF_MONTH)

        val calendar_before = Calendar.getInstance()
        calendar_before.add(Calendar.DAY_OF_YEAR, -7)
        var year_from = calendar_before.get(Calendar.YEAR)
        var month_from = calendar_before.get(Calendar.MONTH)
        var day_from = calendar_before.get(Calendar.DAY_OF_MONTH)

        // Calendar.MONTH is zero-based, hence the +1; the parts are not zero-padded, so day 5 of
        // month index 0 becomes "5/1/" followed by the year.
        default_date_from = "" + day_from + "/" + (month_from + 1) + "/" + year_from;
        default_date_to = "" + day_end + "/" + (month_end + 1) + "/" + year_end;

        var date_from = default_date_from;
        var date_to = default_date_to;

        // The extras use "-" as the separator, converted here to the "/" the fields show; toString
        // on a missing extra yields "null", which the check below treats as absent.
        val extra_date_from = intent?.extras?.getString("Transfer.data_from").toString().replace("-", "/");
        val extra_date_to = intent?.extras?.getString("Transfer.date_to").toString().replace("-", "/");
        // Only the start extra decides; when it is present, the end value is taken with it even if
        // that one is "null".
        if (extra_date_from != "" && extra_date_from != "null") {
            date_from = extra_date_from;
            date_to = extra_date_to;
        }

        (findViewById<EditText>(R.id.transferStartDateTxt)).setText(date_from);
        (findViewById<EditText>(R.id.transferEndDateTxt)).setText(date_to);
        (findViewById<TextView>(R.id.transferDateTimePicker)).text = date_from + " - " + date_to;

        //Start Date Picker
        findViewById<EditText>(R.id.transferStartDateTxt).setOnClickListener {
            // The listener writes back to the captured locals, so reopening the dialog starts at
            // the date picked last, not at the default.
            DatePickerDialog(this,
                DatePickerDialog.OnDateSetListener { view, year1, month1, dayOfMonth ->
                    year_from = year1;
                    month_from = month1;
                    day_from = dayOfMonth;
                    findViewById<EditText>(R.id.transferStartDateTxt).setText("" + dayOfMonth + "/" + (month1 + 1) + "/" + year1)
                },
                year_from,
                month_from,
                day_from
            ).show()
        }

        //End Date Picker
        findViewById<EditText>(R.id.transferEndDateTxt).setOnClickListener {
            DatePickerDialog(this,
                DatePickerDialog.OnDateSetListener { view, year2, month2, dayOfMonth ->
                    year_end = year2;
                    month_end = month2;
                    day_end = dayOfMonth;
                    findViewById<EditText>(R.id.transferEndDateTxt).setText("" + dayOfMonth + "/" + (month2 + 1) + "/" + year2)
                },
                year_end,
                month_end,
                day_end
            ).show()
        }
    }

    /**
     * With loadMore false, clears the grid and requests the first page; with true, it fetches
     * apiurl and leaves the current rows in place. The filters are read from the views on every
     * call.
     */
    fun loadReport(loadMore: Boolean = false) {
        // The fields show "/" separators; the request sends them with "-", e.g. "5/1/…" goes out
        // as "5-1-…".
        var date_from: String = findViewById<EditText>(R.id.transferStartDateTxt).text.toString().replace("/", "-");
        var date_to: String = findViewById<EditText>(R.id.transferEndDateTxt).text.toString().replace("/", "-");
        var transfer_number: String = findViewById<EditText>(R.id.transferSearchNumber).text.toString();
        if (!loadMore) {
            findViewById<LinearLayout>(R.id.transferGrid).removeAllViews();
            apiurl = defaultApiUrl;
        }
        findViewById<NestedScrollView>(R.id.transferWrappaerScroll).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.transferLayoutProgressBar).visibility = View.VISIBLE;
        // The language falls back to "en" when no "My_Lang" setting is stored; the token comes
        // from the stored user.
        val api = RetrofitClient.getInstance().api;
        api.transfers(
            apiurl,
            SharedPrefManager.getInstance(this).user.token,
            GlobalData().device,
            GlobalData().appversion,
            GlobalData().passkey,
            getSharedPreferences("Setting", MODE_PRIVATE).getString("My_Lang", "en"),
            date_from, date_to, transfer_number, current_status
        ).enqueue(object : Callback<TransferResponse> {
            override fun onResponse(call: Call<TransferResponse>, response: Response<TransferResponse>) {
                val result = response.body();
                findViewById<RelativeLayout>(R.id.transferLayoutProgressBar).visibility = View.INVISIBLE;
                // A null body or a status other than 1 shows the server message; with a null body
                // the toast text is empty, as a null text would throw when the toast is shown.
                if (result != null && result.data?.status == 1) {
                    // With loadMore, an empty page still passes, so rows already shown stay; on a
                    // first load an empty page leaves the list cleared and shows msgEmpty.
                    if (result.data.data?.size!! > 0 || loadMore) {
                        findViewById<TextView>(R.id.msgEmpty).visibility = View.GONE
                        if (result.data.next_url != "") {
                            findViewById<LinearLayout>(R.id.transferWrapperLoadMore).visibility = View.VISIBLE
                            // The next page URL replaces apiurl, so the next load more fetches
                            // from it; a search or a swipe starts again from the first page.
                            apiurl = result.data.next_url!!
                        }
                        else {
                            findViewById<LinearLayout>(R.id.transferWrapperLoadMore).visibility = View.INVISIBLE
                        }

                        BuildInflater().ListTransfer(this@Transfer, result.data.data);
                    } else {
                        findViewById<TextView>(R.id.msgEmpty).visibility = View.VISIBLE
                    }
                }
                else {
                    Toast.makeText(this@Transfer, result?.data?.msg ?: "", Toast.LENGTH_SHORT).show();
                }
            }
            // On a network or parse failure, the toast shows the throwable's message and the
            // progress bar is hidden; the rows and apiurl are left as they were.
            override fun onFailure(call: Call<TransferResponse>, t: Throwable) {
                Toast.makeText(this@Transfer, t.message, Toast.LENGTH_SHORT).show();
                findViewById<RelativeLayout>(R.id.transferLayoutProgressBar).visibility = View.INVISIBLE;
            }
        })
    }

    /**
     * Hides the keyboard and the filter panel and copies the chosen range into the summary text.
     * The green icon marks any filter that differs from the defaults.
     */
    fun checkSearching() {
        val keyboard = EventKeyboard()
        keyboard.closeKeyboard(this, currentFocus?.getWindowToken())

        // Read with "/" separators, the same form as default_date_from/to, so an untouched range
        // compares equal.
        var date_from: String = findViewById<EditText>(R.id.transferStartDateTxt).text.toString();
        var date_to: String = findViewById<EditText>(R.id.transferEndDateTxt).text.toString();
        var transfer_number: String = findViewById<EditText>(R.id.transferSearchNumber).text.toString();
        (findViewById<RelativeLayout>(R.id.transferWrapperSearch)).visibility = View.GONE
        (findViewById<TextView>(R.id.transferDateTimePicker)).text = date_from + " - " + date_to
        // The plain icon shows only when all four filters are at their defaults: both dates
        // unchanged, no number, and status "all".
        if (
            (default_date_from == date_from) &&
            (default_date_to == date_to) &&
            (transfer_number == "") &&
            (current_status == "")
        ) {
            findViewById<ImageView>(R.id.transferIconFilter).setImageResource(R.drawable.icon_filter);
        }
        else {
            findViewById<ImageView>(R.id.transferIconFilter).setImageResource(R.drawable.icon_filter_green);
            // A changed filter starts the paging again from the first page; loadReport does the
            // same for every fresh load, so a search with default filters also starts there.
            apiurl = defaultApiUrl;
        }
    }

    /**
     * Shows the progress bar, then either sends a user whose stored id is "0" to Login or asks the
     * server whether the session is still valid.
     */
    fun checkLogin() {
        findViewById<RelativeLayout>(R.id.transferLayoutProgressBar).visibility = View.VISIBLE
        if (SharedPrefManager.getInstance(this).user.id.toString() == "0") {
            set_timer = "off";
            findViewById<RelativeLayout>(R.id.transferLayoutProgressBar).visibility = View.INVISIBLE
            val intent = Intent(this, Login::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }
        else {
            val api = RetrofitClient.getInstance().api;
            api.checkLogin(
                SharedPrefManager.getInstance(this).user.token,
                GlobalData().device,
                GlobalData().appversion,
                GlobalData().passkey,
                getSharedPreferences("Setting", MODE_PRIVATE).getString("My_Lang", "en")
            ).enqueue(object : Callback<LoginCheckResponse> {
                override fun onResponse(call: Call<LoginCheckResponse>, response: Response<LoginCheckResponse>) {
                    val result = response.body()
                    findViewById<RelativeLayout>(R.id.transferLayoutProgressBar).visibility = View.INVISIBLE
                    // Only a negative status logs out; a missing body falls back to 0 and takes
                    // the else branch. Logging out empties cart_session_id, clears the stored user
                    // and opens Login.
                    if ((result?.data?.status ?: 0) < 0) {
                        set_timer = "off";
                        val prefEditor = getSharedPreferences("Setting", MODE_PRIVATE).edit()
                        prefEditor.putString("cart_session_id", "");
                        prefEditor.apply()
                        SharedPrefManager.getInstance(this@Transfer).clear()
                        Toast.makeText(this@Transfer, result?.data?.msg, Toast.LENGTH_LONG).show()
                        val intent = Intent(this@Transfer, Login::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                    }
                    else {
                        // appversion is turned to text first, so a missing value reads "null";
                        // empty, "null" or "NULL" all lead to the warning dialog below.
                        if (result?.data?.appversion.toString() != "" && result?.data?.appversion.toString() != "null" && result?.data?.appversion.toString() != "NULL") {
                            // A server version that differs from the app's sends the user to
                            // Download with the link and version, and this screen finishes.
                            if(result?.data?.appversion != GlobalData().appversion) {
                                set_timer = "off";
                                val intent = Intent(this@Transfer, Download::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                intent.putExtra("ResultDownloadUrl", result?.data?.link);
                                intent.putExtra("ResultDownloadVersion", result?.data?.appversion);
                                startActivity(intent)
                                finish()
                            }
                            else {
                                // The returned user data is saved under the token already stored,
                                // and the balance is then formatted from the refreshed stored
                                // user.
                                SharedPrefManager.getInstance(applicationContext).saveUser(result?.data?.data, SharedPrefManager.getInstance(this@Transfer).user.token)
                                Common().formatNumber(SharedPrefManager.getInstance(applicationContext).user.account.balance) { format_result ->
                                    (findViewById<TextView>(R.id.transferBalance)).text = format_result
                                }
                            }
                        }
                        else {
                            val builder = AlertDialog.Builder(this@Transfer)
                            builder.setTitle("Warning!!!")
                            builder.setMessage("Invalid request or lost connection. Please try again or restart applications.")
                            builder.setIcon(android.R.drawable.ic_dialog_alert)
                            builder.setPositiveButton("OK") { dialogInterface, which ->
                                dialogInterface.cancel();
                            }
                            val alertDialog: AlertDialog = builder.create()
                            // Not cancelable, so the dialog can only be closed with its OK button.
                            alertDialog.setCancelable(false)
                            alertDialog.show()
                        }
                    }
                }
                // A failed check only hides the progress bar; the session and the balance stay as
                // they were.
                override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                    findViewById<RelativeLayout>(R.id.transferLayoutProgressBar).visibility = View.INVISIBLE
                }
            })
        }
    }

    /**
     * Styles the swipe spinner and, on each swipe, re-checks the login and reloads from the first
     * page.
     */
    fun callRefresh () {
        findViewById<SwipeRefreshLayout>(R.id.swipe_container).setProgressBackgroundColorSchemeColor(ContextCompat.getColor(this, R.color.colorPrimary));
        findViewById<SwipeRefreshLayout>(R.id.swipe_container).setColorSchemeColors(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        findViewById<SwipeRefreshLayout>(R.id.swipe_container).setOnRefreshListener {
            apiurl = defaultApiUrl;
            checkLogin();
            loadReport();
            // The swipe indicator stops at once, without waiting for either response; the screen's
            // own progress bar shows while the request runs.
            findViewById<SwipeRefreshLayout>(R.id.swipe_container).isRefreshing = false;
        }
    }

    /**
     * If onPause left a pending clearing task, cancelling the timer drops it before it can run;
     * the session is then re-checked on each resume. Any exception thrown here is caught and
     * ignored.
     */
    override fun onResume() {
        super.onResume();
        try {
            if (set_timer == "on") {
                timer.cancel();
                timer = Timer();
                set_timer = "";
            }
            checkLogin();
        }
        catch (e: Exception) {

        }
    }

    override fun onPause() {
        super.onPause();
        // Timer.schedule takes its delay in milliseconds, so this value counts milliseconds.
        val timer_interval: Long = GlobalData().timer_interval;
        // Clear the stored session if the screen stays in the background past the interval
        if (set_timer != "off") {
            set_timer = "on";
            timer.schedule(object : TimerTask() {
                override fun run() {
                    SharedPrefManager.getInstance(this@Transfer).clear();
                }
            }, timer_interval)
        }
    }

    /**
     * Cancels the timer, so a clearing task that has not run yet is dropped.
     */
    override fun onDestroy() {
        super.onDestroy()
        timer.cancel()
    }
}
