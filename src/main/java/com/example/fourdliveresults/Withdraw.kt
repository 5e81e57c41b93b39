/*
 * Shows the signed-in user's withdrawal transactions from a paged web API, with a search panel for
 * date range, receipt number and status. onCreate builds the status list, then the default dates,
 * then the first request, because loadReport reads the filter widgets on every call. Each response
 * hands back a next-page URL that is kept in apiurl for the load-more button, and fresh loads
 * reset it. The shared set_timer flag links navigation to the lifecycle: pausing while it is not
 * "off" schedules a task that clears the stored user, and resuming cancels that task and checks
 * the login with the server again.
 */
package com.example.fourdliveresults

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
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
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.functions.BuildInflater
import com.example.fourdliveresults.functions.Common
import com.example.fourdliveresults.functions.EventKeyboard
import com.example.fourdliveresults.models.LoginCheckResponse
import com.example.fourdliveresults.models.WithdrawResponse
import com.example.fourdliveresults.storage.SharedPrefManager
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Activity that keeps the filter and paging state between requests, so a load-more call repeats
 * the same filters against the stored next-page URL.
 */
class Withdraw : AppCompatActivity() {


    companion object {
        /**
         * Shared by all instances of this screen. "off" means the screen is being left on purpose,
         * so onPause schedules nothing. "on" means a session-clearing task is pending. An empty
         * string means neither.
         */
        var set_timer = "";
        /**
         * Loaded in onCreate and passed to Common().loadCloseModalPassword when the password modal
         * is cancelled.
         */
        var animShowGlobal: Animation? = null
        var animHideGlobal: Animation? = null
    }

    /**
     * One Timer per instance; once cancelled it cannot schedule again, which is why onResume
     * replaces it.
     */
    var timer = Timer()
    var defaultApiUrl = "/transactions/withdraws.json"
    /**
     * Starts at the first-page path and is swapped for the next_url of each response; a fresh load
     * puts the default back.
     */
    var apiurl = defaultApiUrl
    /**
     * Index 0 is the "all status" label, which onItemSelected maps to an empty current_status.
     */
    var listStatus: ArrayList<String> = arrayListOf()
    /**
     * An empty value sends no status filter; otherwise the selected label text from listStatus is
     * sent as the status.
     */
    var current_status = ""

    /**
     * The initial range in unpadded d/M/yyyy form; checkSearching compares the fields against it
     * to choose the filter icon.
     */
    var default_date_from = "";
    var default_date_to = "";

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw)
        supportActionBar?.hide()
        // The companion value can still be "off" from an earlier instance, and then onPause would
        // never schedule the session-clearing task.
        set_timer = "";

        listStatus = arrayListOf(
            resources.getString(R.string.default_all_status),
            resources.getString(R.string.default_pending),
            resources.getString(R.string.default_paid),
            resources.getString(R.string.default_void)
        )

        animShowGlobal = AnimationUtils.loadAnimation(this,R.anim.view_show)
        animHideGlobal = AnimationUtils.loadAnimation(this,R.anim.view_hide)

        val topbartitle = findViewById<TextView>(R.id.topbarWithdrawTitle)
        topbartitle.text = resources.getString(R.string.dashboardmenu_withdraw);
        findViewById<Toolbar>(R.id.topBarWithdraw).setNavigationOnClickListener {
            onBackPressed();
        }
        // loadDatePicker must fill the date fields before loadReport reads them for the first
        // request.
        loadStatusSelect();
        loadDatePicker();
        loadReport();
        callRefresh();

        findViewById<Button>(R.id.withdrawLoadMore).setOnClickListener {
            // Passing true keeps the rows already shown and requests the page stored in apiurl.
            loadReport(true);
        };

        findViewById<LinearLayout>(R.id.withdrawAdd).setOnClickListener {
            loadAdd();
        }
        findViewById<LinearLayout>(R.id.withdrawFilter).setOnClickListener {
            findViewById<RelativeLayout>(R.id.withdrawWrapperSearch).visibility = View.VISIBLE;
        }

        findViewById<TextView>(R.id.withdrawDateTimePicker).setOnClickListener {
            findViewById<RelativeLayout>(R.id.withdrawWrapperSearch).visibility = View.VISIBLE;
        }

        findViewById<Button>(R.id.withdrawSearchClose).setOnClickListener {
            // Closing the panel also updates the summary label and the icon, but it sends no
            // request; the edited fields are only used by the next load.
            checkSearching();
        }

        findViewById<Button>(R.id.withdrawSearchOk).setOnClickListener {
            // checkSearching hides the panel first, then loadReport clears the grid and fetches
            // page one with the new filters.
            checkSearching();
            loadReport();
        }

        //Password
        findViewById<TextView>(R.id.keyinPasswordCancel).setOnClickListener {
            Common().loadCloseModalPassword(this, animHideGlobal);
        }

    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed();
        return true
    }
    /**
     * super is not called; the Dashboard is started with NEW_TASK and CLEAR_TASK, which removes
     * this screen from the task. set_timer is set to "off" first so the coming onPause schedules
     * no clear.
     */
    override fun onBackPressed() {
        set_timer = "off";
        EventKeyboard().closeKeyboard(this, findViewById<RelativeLayout>(R.id.withdrawWrapperSearch)?.windowToken);
        val intent = Intent(this, Dashboard::class.java);
        intent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK;
        startActivity(intent);
    }

    /**
     * Hides the search panel and turns the current filter fields into the summary label and the
     * icon colour.
     */
    fun checkSearching() {
        EventKeyboard().closeKeyboard(this, findViewById<RelativeLayout>(R.id.withdrawWrapperSearch)?.windowToken);
        val start_date = findViewById<EditText>(R.id.withdrawStartDateTxt).text.toString();
        val end_date = findViewById<EditText>(R.id.withdrawEndDateTxt).text.toString();
        val receipt_no = findViewById<EditText>(R.id.withdrawSearchNumber).text.toString();

        findViewById<RelativeLayout>(R.id.withdrawWrapperSearch).visibility = View.GONE;

        // The label shows the field text as typed, with slashes, while loadReport converts the
        // slashes to dashes for the request.
        findViewById<TextView>(R.id.withdrawDateTimePicker).text = "${start_date} - ${end_date}";
        //check icon
        if(default_date_from == start_date && default_date_to == end_date && receipt_no == "" && current_status == "") {
            findViewById<ImageView>(R.id.withdrawIconFilter).setImageResource(R.drawable.icon_filter);
        } else {
            findViewById<ImageView>(R.id.withdrawIconFilter).setImageResource(R.drawable.icon_filter_green);
            // A changed filter starts the paging again from the first page; loadReport does the
            // same for every fresh load, so a search with default filters also starts there.
            apiurl = defaultApiUrl;
        }

    }

    /**
     * Opens the add-withdrawal screen in a cleared task, with the timer flag turned off just as
     * for the back action.
     */
    fun loadAdd() {
        set_timer = "off";
        val intent = Intent(this, WithdrawAdd::class.java);
        intent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK;
        startActivity(intent);
    }

    /**
     * Dates are sent with dashes, so a field reading d/M/yyyy goes out as d-M-yyyy.
     */
    fun loadReport(loadMore: Boolean = false) {
        val start_date = findViewById<EditText>(R.id.withdrawStartDateTxt).text.toString().replace("/", "-");
        val end_date = findViewById<EditText>(R.id.withdrawEndDateTxt).text.toString().replace("/", "-");
        val receipt_no = findViewById<EditText>(R.id.withdrawSearchNumber).text.toString();

        if(!loadMore) {
            // A fresh load empties the list and starts again from the first page.
            findViewById<LinearLayout>(R.id.withdrawGrid).removeAllViews()
            apiurl = defaultApiUrl;
        }
        // Hides any earlier "not found" message and shows the list and the progress overlay until
        // a callback answers.
        findViewById<TextView>(R.id.withdrawResultTxt).visibility = View.GONE;
        findViewById<NestedScrollView>(R.id.withdrawWrappaerScroll).visibility = View.VISIBLE;
        findViewById<RelativeLayout>(R.id.withdrawLayoutProgressBar).visibility = View.VISIBLE;
        // The page path, the stored token, the GlobalData device, version and passkey, the saved
        // language (default "en") and the four filters make up the request.
        RetrofitClient.getInstance().api.withdraws(
            apiurl,
            SharedPrefManager.getInstance(this).user.token,
            GlobalData().device,
            GlobalData().appversion,
            GlobalData().passkey,
            getSharedPreferences("Setting", MODE_PRIVATE).getString("My_Lang","en"),
            start_date,
            end_date,
            receipt_no,
            current_status
        ).enqueue(object : Callback<WithdrawResponse> {
            override fun onResponse(
                call: Call<WithdrawResponse>,
                response: Response<WithdrawResponse>
            ) {

                val apiResult = response.body();

                findViewById<RelativeLayout>(R.id.withdrawLayoutProgressBar).visibility = View.INVISIBLE;
                // A null body, for example on an HTTP error, also lands here, and the toast text
                // is then empty, as a null text would throw when the toast is shown.
                if(apiResult?.data?.status != 1) {
                    Toast.makeText(this@Withdraw, apiResult?.data?.msg ?: "", Toast.LENGTH_SHORT).show();
                } else {

                    // Only an empty first page shows the not-found message and hides the list. An
                    // empty later page goes on and hands an empty list to the builder.
                    if(apiResult?.data!!.data!!.size <= 0 && !loadMore) {
                        findViewById<TextView>(R.id.withdrawResultTxt).text =
                            resources.getString(R.string.alert_data_not_found_on_this_period);
                        findViewById<TextView>(R.id.withdrawResultTxt).visibility =
                            View.VISIBLE;
                        findViewById<NestedScrollView>(R.id.withdrawWrappaerScroll).visibility =
                            View.GONE;
                        return;
                    }

                    // A non-empty next_url is saved for the next load-more tap and keeps the
                    // button visible; an empty one hides the button and leaves apiurl as it was.
                    if(apiResult.data!!.next_url != "") {
                        findViewById<LinearLayout>(R.id.withdrawWrapperLoadMore).visibility = View.VISIBLE;
                        apiurl = apiResult.data!!.next_url.toString();
                    } else {
                        findViewById<LinearLayout>(R.id.withdrawWrapperLoadMore).visibility = View.INVISIBLE;
                    }

                    // The rows are handed to BuildInflater().ListWithdraw with this activity; the
                    // grid is cleared only in loadReport, before a fresh request.
                    val buildInflater = BuildInflater();
                    buildInflater.ListWithdraw(this@Withdraw, apiResult.data?.data!!);
                }
            }

            // apiurl is not changed here, so a later load-more asks for the same page again.
            override fun onFailure(call: Call<WithdrawResponse>, t: Throwable) {
                Toast.makeText(this@Withdraw, t.message, Toast.LENGTH_SHORT).show();
                findViewById<RelativeLayout>(R.id.withdrawLayoutProgressBar).visibility = View.INVISIBLE;
            }
        })

    }

    /**
     * Sets the default range to today and seven days back, and wires each date field to a
     * DatePickerDialog.
     */
    fun loadDatePicker() {
        val syear: Int
        val smonth: Int
        val sday: Int
        var c: Calendar = Calendar.getInstance();
        syear = c.get(Calendar.YEAR)
        smonth = c.get(Calendar.MONTH)
        sday = c.get(Calendar.DAY_OF_MONTH)

        // default range starts one week back
        c = Calendar.getInstance()
        // DAY_OF_YEAR arithmetic crosses month and year edges, so 3 January gives 27 December of
        // the year before.
        c.add(Calendar.DAY_OF_YEAR, -7);
        val syear_from: Int
        val smonth_from: Int
        val sday_from: Int
        syear_from = c.get(Calendar.YEAR)
        smonth_from = c.get(Calendar.MONTH)
        sday_from = c.get(Calendar.DAY_OF_MONTH)

        // These locals are captured by the dialog listeners, so reopening a picker starts at the
        // last date picked there. Months are 0-based and get +1 only when shown.
        var year_value  = syear_from;
        var month_value = smonth_from;
        var day_value   = sday_from;
        var year_value_to  = syear;
        var month_value_to = smonth;
        var day_value_to   = sday;

        val date_from = findViewById<EditText>(R.id.withdrawStartDateTxt);
        val date_to = findViewById<EditText>(R.id.withdrawEndDateTxt);

        date_from.setOnClickListener {
            val datePicker =
                DatePickerDialog(
                    this,
                    DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                        year_value  = year;
                        month_value = monthOfYear;
                        day_value   = dayOfMonth;
                        // Writes an unpadded d/M/yyyy text, the same form as the defaults, so
                        // checkSearching's string comparison can match them.
                        date_from.setText("${dayOfMonth}/${monthOfYear+1}/${year}");
                    },
                    year_value,
                    month_value,
                    day_value
                )
            datePicker.show();
        }

        date_to.setOnClickListener {
            val datePicker =
                DatePickerDialog(
                    this,
                    DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                        year_value_to  = year;
                        month_value_to = monthOfYear;
                        day_value_to   = dayOfMonth;
                        date_to.setText("${dayOfMonth}/${monthOfYear+1}/${year}");
                    },
                    year_value_to,
                    month_value_to,
                    day_value_to
                )
            datePicker.show();
        }

        // Runs before any dialog has opened, so these strings hold the computed defaults.
        default_date_from = "${day_value}/${month_value+1}/${year_value}";
        default_date_to   = "${day_value_to}/${month_value_to+1}/${year_value_to}";

        var T_date_from = default_date_from;
        var T_date_to = default_date_to;
        // Each extra is turned into a string with toString, so a missing value becomes "null". The
        // condition below therefore checks for that text as well as for an empty string, and
        // dashes are turned into slashes.
        val date_from_get = intent?.extras?.getString("Withdraw.data_from").toString().replace("-","/");
        val date_to_get = intent?.extras?.getString("Withdraw.date_to").toString().replace("-","/");
        // Only the start extra is checked; when it passes, the end extra is used as it is.
        if(date_from_get != "" &&date_from_get != "null") {
            T_date_from = date_from_get;
            T_date_to = date_to_get
        }

        date_from.setText(T_date_from);
        date_to.setText(T_date_to);
        findViewById<TextView>(R.id.withdrawDateTimePicker).text = "${T_date_from} - ${T_date_to}";
    }

    /**
     * Fills the status spinner from listStatus and keeps current_status in step with the
     * selection.
     */
    fun loadStatusSelect() {
        val dataAdapterStatus = ArrayAdapter<String>(
            this,
            android.R.layout.simple_spinner_item, listStatus
        )
        dataAdapterStatus.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.withdrawSearchStatus).adapter = dataAdapterStatus;
        // Selecting position 0 leads to onItemSelected with position 0, which leaves
        // current_status empty.
        findViewById<Spinner>(R.id.withdrawSearchStatus).setSelection(0);
        findViewById<Spinner>(R.id.withdrawSearchStatus).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                if(position > 0) {
                    current_status = listStatus.get(position);
                } else {
                    current_status = "";
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
    }

    //Check login
    fun checkLogin() {
        // The id is compared through its string form, so a stored id of 0 means no one is signed
        // in and the Login screen opens without a request.
        findViewById<RelativeLayout>(R.id.withdrawLayoutProgressBar).visibility = View.VISIBLE;
        if ("${SharedPrefManager.getInstance(this).user.id}" == "0") {
            set_timer = "off";
            findViewById<RelativeLayout>(R.id.withdrawLayoutProgressBar).visibility = View.INVISIBLE;
            val intent = Intent(this, Login::class.java)
            intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK;
            startActivity(intent);
        } else {
            // Otherwise the server is asked whether the stored token is still valid and which app
            // version it expects.
            RetrofitClient.getInstance().api.checkLogin(
                SharedPrefManager.getInstance(this).user.token,
                GlobalData().device,
                GlobalData().appversion,
                GlobalData().passkey,
                getSharedPreferences("Setting", MODE_PRIVATE).getString("My_Lang","en")
            ).enqueue(object: Callback<LoginCheckResponse> {
                override fun onResponse(call: Call<LoginCheckResponse>, response: Response<LoginCheckResponse>) {
                    val apiResult = response.body();
                    findViewById<RelativeLayout>(R.id.withdrawLayoutProgressBar).visibility = View.INVISIBLE;
                    val appversion = "${apiResult?.data?.appversion}";
                    // A null body or data counts as status 0, and its missing appversion then
                    // shows the warning below.
                    if((apiResult?.data?.status ?: 0) < 0) {
                        // A negative status clears the cart session id and the stored user, shows
                        // the server message and sends the user to Login.
                        set_timer = "off";
                        val settings = getSharedPreferences("Setting", MODE_PRIVATE)
                        val editor = settings.edit()
                        editor.putString("cart_session_id","");
                        editor.apply();
                        SharedPrefManager.getInstance(this@Withdraw).clear();
                        Toast.makeText(this@Withdraw, apiResult?.data?.msg, Toast.LENGTH_LONG).show();
                        val intent = Intent(this@Withdraw, Login::class.java)
                        intent.flags =
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK;
                        startActivity(intent);
                    } else {
                        // appversion was built with a string template, so a missing value arrives
                        // as the text "null" rather than as null.
                        if(appversion == "" || appversion == "null" || appversion == "NULL") {
                            val builder: AlertDialog.Builder = AlertDialog.Builder(this@Withdraw);
                            //set title for alert dialog
                            builder.setTitle("Warning!!!");
                            //set message for alert dialog
                            builder.setMessage("Invalid request or lost connection. Please try again or restart applications.");
                            builder.setIcon(android.R.drawable.ic_dialog_alert);
                            //performing positive action
                            builder.setPositiveButton("OK", object: DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface, which: Int) {
                                    dialog.cancel();
                                }
                            })

                            // Create the AlertDialog
                            val alertDialog: AlertDialog = builder.create();
                            // Set other dialog properties
                            alertDialog.setCancelable(false)
                            alertDialog.show();
                        } else {
                            // A version that differs from the local one opens the Download screen
                            // with the link and version from the server, and this activity
                            // finishes.
                            if(apiResult?.data?.appversion != GlobalData().appversion) {
                                set_timer = "off";
                                val intent = Intent(this@Withdraw, Download::class.java)
                                intent.flags =
                                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK;
                                intent.putExtra("ResultDownloadUrl", apiResult?.data?.link)
                                intent.putExtra("ResultDownloadVersion", apiResult?.data?.appversion)
                                startActivity(intent)
                                finish();
                            } else {
                                // On a match, the user data from the server is saved under the
                                // token already stored.
                                SharedPrefManager.getInstance(this@Withdraw.applicationContext).saveUser(apiResult?.data?.data, SharedPrefManager.getInstance(this@Withdraw).user.token)
                            }
                        }
                    }
                }
                // A network failure only hides the overlay; the user stays on this screen.
                override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                    findViewById<RelativeLayout>(R.id.withdrawLayoutProgressBar).visibility = View.INVISIBLE;
                }
            })
        }
    }

    /**
     * Sets the swipe-to-refresh colours and reloads page one on a pull.
     */
    fun callRefresh() {
        findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipe_container).setProgressBackgroundColorSchemeColor(
            ContextCompat.getColor(this, R.color.colorPrimary))
        findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipe_container).setColorSchemeColors(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipe_container).setOnRefreshListener {
            apiurl = defaultApiUrl;
            loadReport();
            // The swipe spinner is stopped at once; the request's own progress overlay shows the
            // loading from then on.
            findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipe_container).isRefreshing = false;
        };
    }

    /**
     * Any exception here is caught and ignored, so a failed check leaves the screen as it is.
     */
    override fun onResume() {
        super.onResume()
        try {
            // A pending clear is dropped by cancelling the old Timer, and a fresh one is made
            // because a cancelled Timer cannot schedule again.
            if(set_timer == "on") {
                timer?.cancel()
                timer = Timer()
                set_timer = "";
            }
            // Runs on every resume, including the first one after onCreate.
            checkLogin();
        } catch (e: Exception) {
        }
    }

    // clears the stored session once the app has stayed in the background for the timer interval
    override fun onPause() {
        super.onPause()
        // Timer.schedule reads this value as a delay in milliseconds.
        val ttl_time = GlobalData().timer_interval;
        // Navigation away from this screen sets "off" first, so only other pauses, such as going
        // to the background, arm the clear.
        if(set_timer != "off") {
            set_timer = "on";
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // Runs on the Timer's background thread. If the screen is not resumed before
                    // the delay ends, the stored user is cleared, and the next checkLogin then
                    // sends the user to Login.
                    SharedPrefManager.getInstance(this@Withdraw).clear();
                }
            }, ttl_time);
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling drops any pending clear when the activity is destroyed.
        timer.cancel()
    }
}
