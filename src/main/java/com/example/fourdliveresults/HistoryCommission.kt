/*
 * Shows the profit summary for one history entry, fetched from the server after a login check.
 * onResume starts the notification timer and calls checkLogin, and checkLogin calls loadHistory
 * only when the server answers with a matching app version. Otherwise it goes to Login, clears an
 * expired session, or goes to Download. The string flag set_timer is shared by every navigation
 * path and the pause/resume pair: "off" marks a deliberate exit, and "on" marks a pending delayed
 * session clear that onResume cancels. Swipe-to-refresh re-runs the same checkLogin path.
 */
package com.example.fourdliveresults

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.functions.Common
import com.example.fourdliveresults.models.HistoryCommissionDataResponse
import com.example.fourdliveresults.models.HistoryCommissionResponse
import com.example.fourdliveresults.models.LoginCheckResponse
import com.example.fourdliveresults.storage.SharedPrefManager
import java.util.Timer
import java.util.TimerTask
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@Suppress("DEPRECATION")
class HistoryCommission : AppCompatActivity() {
    /**
     * Holds "", "on" or "off". Each navigation away sets "off" so that the onPause that follows
     * schedules no session clear, and onPause sets "on" once it has scheduled that clear.
     */
    var set_timer: String = ""
    /**
     * Carries the delayed clear of the saved user scheduled in onPause. onResume cancels it and
     * replaces it, because a cancelled java.util.Timer cannot schedule new tasks.
     */
    var timer: Timer = Timer()
    /**
     * Runs the repeating notification check only while the activity is in the foreground. It is
     * cancelled in onPause and recreated in loadNotification.
     */
    var timer_backprocess: Timer = Timer()
    /**
     * Filled from the intent in loadHistory and forwarded to the detail screen. Until loadHistory
     * has run, these stay "".
     */
    var history_id: String = ""
    var dateFrom: String = ""
    var dateTo: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history_commission)

        //Hide Action Bar
        supportActionBar?.hide()

        //Event onClick back button on tool bar
        val myToolbar = findViewById<Toolbar>(R.id.tool_bar)
        // Routes the toolbar arrow through the overridden onBackPressed, so it also returns to
        // HistoryList.
        myToolbar.setNavigationOnClickListener {
            //Go to previous Activity
            this.onBackPressed()
        }

        //Go to Commission Detail page by click at Commission Detail text
        findViewById<TextView>(R.id.commissionDetail).setOnClickListener {
            // Set before leaving so that the onPause caused by this navigation does not schedule
            // clearing the user.
            set_timer = "off"

            //Go to Commission Detail Activity
            val moveGotoCommissionDetail = Intent(this, HistoryCommissionDetail::class.java).apply {
                // These keys match the ones read in loadHistory and onBackPressed, so the same
                // entry and date range travel between the history screens.
                putExtra("History.id", history_id)
                putExtra("History.data_from", dateFrom)
                putExtra("History.date_to", dateTo)
            }
            // CLEAR_TOP reuses an existing instance of the target in the task, dropping the
            // activities above it.
            moveGotoCommissionDetail.flags =
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(moveGotoCommissionDetail)
        }

        // This only wires the swipe gesture; the first data load happens through checkLogin in
        // onResume, which runs after onCreate.
        callRefresh()
    }

    /**
     * Returns true to mark the up navigation as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        //Go to previous Activity
        onBackPressed()
        return true
    }

    /**
     * super is not called, so this activity is not finished here. Instead HistoryList is started
     * with the original date range so that it can restore its filter.
     */
    override fun onBackPressed() {
        set_timer = "off"

        //Go to history Activity
        val moveGotoHistoryList = Intent(this, HistoryList::class.java)
        moveGotoHistoryList.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK

        // These values are read straight from the intent, so a missing extra is passed on as null
        // rather than as the "null" text held by the fields.
        moveGotoHistoryList.putExtra("History.data_from", intent?.extras?.getString("History.data_from"))
        moveGotoHistoryList.putExtra("History.date_to", intent?.extras?.getString("History.date_to"))

        startActivity(moveGotoHistoryList)
    }

    //Function to load History
    fun loadHistory() {
        //Get parameters
        history_id = intent?.extras?.getString("History.id").toString()
        //Get value of dateFrom and dateTo from History List Activity for send API at History Detail or History Commission
        dateFrom = intent?.extras?.getString("History.data_from").toString()
        // The null-safe chain ends in toString(), so an absent extra becomes the literal text
        // "null", not null.
        dateTo = intent?.extras?.getString("History.date_to").toString()

        // The overlay is hidden again in both the success and failure callbacks.
        val progress: RelativeLayout = findViewById(R.id.historyCommissionWrapperProgressBar)
        progress.visibility = View.VISIBLE

        // The token comes from the stored user, and device, version and passkey come from a new
        // GlobalData instance. The language comes from the "Setting" preferences, defaulting to
        // "en", and the last argument is the entry id from the intent.
        RetrofitClient.getInstance()
            .api
            .historyCommission(
                SharedPrefManager.getInstance(this).user.token,
                GlobalData().device,
                GlobalData().appversion,
                GlobalData().passkey,
                getSharedPreferences(
                    "Setting",
                    Context.MODE_PRIVATE
                ).getString("My_Lang", "en"),
                history_id
            )
            .enqueue(object : Callback<HistoryCommissionResponse> {
                // On Android, Retrofit delivers enqueue callbacks on the main thread, which is why
                // views are touched directly here.
                override fun onResponse(
                    call: Call<HistoryCommissionResponse>,
                    response: Response<HistoryCommissionResponse>
                ) {
                    // body() is null for a non-2xx reply or an empty body, which leads to the
                    // outer else branch.
                    val response = response.body()
                    val progress: RelativeLayout = findViewById(R.id.historyCommissionWrapperProgressBar)
                    progress.visibility = View.INVISIBLE

                    // Only status 1 fills the screen; any other status shows the server's msg as a
                    // toast.
                    if (response?.data != null) {
                        if (response.data?.status == 1) {
                            //set data to UI
                            val totalCommission = response.data?.data?.total
                            val drawDateCommission = response.data?.data?.date
                            val drawTimeCommission = response.data?.data?.title
                            val agentName = response.data?.data?.name

                            // The title is fixed text. The server's title field goes to the top
                            // bar instead, and the date is prefixed with "Draw Date: ".
                            findViewById<TextView>(R.id.commissionTitle).text = "Profit"
                            findViewById<TextView>(R.id.commissionSubTitle).text = "Draw Date: "+drawDateCommission
                            findViewById<TextView>(R.id.commissionTotal).text = totalCommission
                            findViewById<TextView>(R.id.topbarTitle).text = drawTimeCommission
                            // Only an exactly empty name hides the label; any other value, null
                            // included, leaves it visible.
                            if(agentName == ""){
                                findViewById<TextView>(R.id.commissionAgentName).visibility = View.GONE
                            }else{
                                findViewById<TextView>(R.id.commissionAgentName).visibility = View.VISIBLE
                                findViewById<TextView>(R.id.commissionAgentName).text = agentName
                            }
                        } else {
                            //Show error message
                            Toast.makeText(
                                this@HistoryCommission, response.data?.msg, Toast.LENGTH_SHORT
                            ).show()
                        }
                    } else {
                        //Show error message
                        Toast.makeText(
                            this@HistoryCommission, (response?.data as HistoryCommissionDataResponse?)?.msg, Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                // Network or conversion errors land here. Their message is shown and the screen
                // keeps its previous content.
                override fun onFailure(call: Call<HistoryCommissionResponse>, t: Throwable) {
                    Toast.makeText(this@HistoryCommission, t.message, Toast.LENGTH_SHORT).show()
                    val progress: RelativeLayout = findViewById(R.id.historyCommissionWrapperProgressBar)
                    progress.visibility = View.INVISIBLE
                }
            })
    }

    /**
     * Gates every history load: no request for the entry is made unless this check passes.
     */
    fun checkLogin() {
        val context: Context = this
        val progress: RelativeLayout = findViewById(R.id.historyCommissionWrapperProgressBar)
        progress.visibility = View.VISIBLE

        // A stored user id of "0" is treated as logged out and goes to Login without any network
        // call.
        if (SharedPrefManager.getInstance(this).user.id.toString() == "0") {
            set_timer = "off"
            progress.visibility = View.INVISIBLE

            //Go to Login Activity if not login
            val moveGotoLogin = Intent(this, Login::class.java)
            moveGotoLogin.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(moveGotoLogin)
        } else {
            RetrofitClient.getInstance()
                .api
                .checkLogin(
                    SharedPrefManager.getInstance(this).user.token,
                    GlobalData().device,
                    GlobalData().appversion,
                    GlobalData().passkey,
                    getSharedPreferences(
                        "Setting",
                        Context.MODE_PRIVATE
                    ).getString("My_Lang", "en")
                )
                .enqueue(object : Callback<LoginCheckResponse> {
                    override fun onResponse(
                        call: Call<LoginCheckResponse>,
                        response: Response<LoginCheckResponse>
                    ) {
                        val response = response.body()
                        // progress is the overlay captured above, so no second lookup is needed.
                        progress.visibility = View.INVISIBLE

                        // Like the fields, toString() turns a missing version into "null", which
                        // the check further down filters out.
                        val appVersionCheckPre = response?.data?.appversion.toString()
                        // A negative status means the session expired. A missing body or data
                        // counts as status 0 and gets the warning below.
                        if ((response?.data?.status ?: 0) < 0) {
                            set_timer = "off"

                            //Session Expired
                            val editor: SharedPreferences.Editor =
                                this@HistoryCommission.getSharedPreferences(
                                    "Setting",
                                    Context.MODE_PRIVATE
                                ).edit()
                            // Resets the stored cart session together with the user when the
                            // session has expired.
                            editor.putString("cart_session_id", "")
                            editor.apply()

                            //Clear saved user
                            SharedPrefManager.getInstance(context).clear()

                            Toast.makeText(
                                context, response?.data?.msg, Toast.LENGTH_LONG
                            ).show()
                            //Go to Login Activity
                            val movegoLogin = Intent(context, Login::class.java)
                            movegoLogin.flags =
                                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(movegoLogin)
                        } else {
                            //Check difference version on server
                            if (appVersionCheckPre != "" && appVersionCheckPre != "null" && appVersionCheckPre != "NULL") {
                                // Any difference from the local version, not just a newer one,
                                // redirects to Download with the server's link and version.
                                // finish() then removes this screen from the task.
                                if (response?.data?.appversion != GlobalData().appversion) {
                                    set_timer = "off"

                                    //Redirect to Download Installation App
                                    var download = Intent(context, Download::class.java)
                                    download.flags =
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                                    download.putExtra("ResultDownloadUrl", response?.data?.link)
                                    download.putExtra(
                                        "ResultDownloadVersion",
                                        response?.data?.appversion
                                    )
                                    startActivity(download)
                                    this@HistoryCommission.finish()
                                } else {
                                    //Save user
                                    SharedPrefManager.getInstance(this@HistoryCommission.applicationContext)
                                        .saveUser(
                                            response?.data?.data,
                                            SharedPrefManager.getInstance(context).user.token
                                        )

                                    loadHistory()
                                }
                            } else {
                                val builder: AlertDialog.Builder = AlertDialog.Builder(context)
                                builder.setTitle("Warning!!!")
                                builder.setMessage("Invalid request or lost connection. Please try again or restart applications.")
                                builder.setIcon(android.R.drawable.ic_dialog_alert)
                                builder.setPositiveButton(
                                    "OK",
                                    DialogInterface.OnClickListener { di, _ ->
                                        di.cancel()
                                    })
                                val alertDialog: AlertDialog = builder.create()
                                // A non-cancelable dialog can only be closed with OK; nothing is
                                // retried afterwards.
                                alertDialog.setCancelable(false)
                                alertDialog.show()
                            }
                        }
                    }

                    // On failure only the overlay is hidden: no message, no redirect and no load.
                    override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                        progress.visibility = View.INVISIBLE
                    }
                })
        }
    }

    /**
     * Cancels the previous notification timer before creating a new one, so repeated resumes do
     * not stack schedules.
     */
    fun loadNotification() {
        val notificationTimer = GlobalData().timer_backprocess
        timer_backprocess.cancel()
        timer_backprocess = Timer()
        // A delay of 0 runs the first check at once, then every GlobalData().timer_backprocess
        // milliseconds on the Timer's background thread.
        timer_backprocess.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                //Function to notification
                Common().callNotification(this@HistoryCommission)
            }
        }, 0, notificationTimer)

        //For notificationView Button
        findViewById<Button>(R.id.notificationView).setOnClickListener {
            // Marked "off" like the other exits so that leaving for Transfer does not start the
            // session-clear countdown.
            set_timer = "off"

            val moveGotoTransfer = Intent(this, Transfer::class.java)
            moveGotoTransfer.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(moveGotoTransfer)
        }
    }

    /**
     * Styles the swipe spinner and makes a pull re-run checkLogin.
     */
    fun callRefresh() {
        findViewById<SwipeRefreshLayout>(R.id.swipe_container).setProgressBackgroundColorSchemeColor(
            ContextCompat.getColor(this, R.color.colorPrimary)
        )
        findViewById<SwipeRefreshLayout>(R.id.swipe_container).setColorSchemeColors(
            ContextCompat.getColor(this, R.color.colorPrimaryDark)
        )
        findViewById<SwipeRefreshLayout>(R.id.swipe_container).setOnRefreshListener {
            //Call Function checkLogin
            checkLogin()
            // Ends the swipe spinner right after the request is enqueued. Progress is then shown
            // only by the overlay that checkLogin displays.
            findViewById<SwipeRefreshLayout>(R.id.swipe_container).isRefreshing = false
        }
    }

    /**
     * Runs on first start and on every return, so the login check and the data reload repeat each
     * time the screen comes back.
     */
    override fun onResume() {
        super.onResume()
        // Any exception from these steps is caught and ignored, so a failed resume shows nothing.
        try {
            // "on" means onPause scheduled a clear. Cancelling drops that pending task, a fresh
            // Timer is needed for the next pause, and the flag goes back to "".
            if (set_timer == "on") {
                timer.cancel()
                timer = Timer()
                set_timer = ""
            }

            //Function Notification
            loadNotification()

            //Check login available
            checkLogin()
        } catch (e: Exception) {
        }
    }

    /**
     * Stops notifications. Unless leaving deliberately, it schedules clearing the saved user after
     * GlobalData().timer_interval milliseconds; returning before then cancels it in onResume.
     */
    override fun onPause() {
        super.onPause()
        timer_backprocess.cancel()
        val timerCheckLoginAuth = GlobalData().timer_interval
        if (set_timer != "off") {
            set_timer = "on"
            timer.schedule(object : TimerTask() {
                override fun run() {
                    //Session Expired
                    SharedPrefManager.getInstance(this@HistoryCommission).clear()
                }
            }, timerCheckLoginAuth)
        }
    }

    /**
     * Cancels any pending session clear when the activity is destroyed; the notification timer was
     * already stopped in onPause.
     */
    override fun onDestroy() {
        super.onDestroy()
        timer.cancel()
    }
}
