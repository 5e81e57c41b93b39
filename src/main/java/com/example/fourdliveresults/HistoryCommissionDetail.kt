/*
 * Shows the commission detail for one history entry, after first checking on each resume that the
 * session is still valid. onResume calls checkLogin. A user id of "0" goes straight to Login, a
 * negative status clears stored data and goes to Login, and a server app version that differs from
 * the local one goes to Download. A matching version refreshes the stored user and calls
 * loadReport, which fetches the entry named by the intent extras and fills the labels and grid.
 * The set_timer string links onPause, onResume and onDestroy so that a background task can clear
 * the stored user, while navigation away turns that task off.
 */
package com.example.fourdliveresults

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.functions.Common
import com.example.fourdliveresults.functions.GridHistoryCommissionDetail
import com.example.fourdliveresults.functions.GridViewDrawDate
import com.example.fourdliveresults.models.HistoryCommissionDetailResponse
import com.example.fourdliveresults.models.LoginCheckResponse
import com.example.fourdliveresults.storage.SharedPrefManager

import java.util.Timer
import java.util.TimerTask

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HistoryCommissionDetail : AppCompatActivity() {

    /**
     * Holds "" at start, "on" once onPause has scheduled the clear task, and "off" once the
     * activity is leaving on purpose, so that onPause schedules nothing.
     */
    var set_timer: String = ""
    /**
     * onResume replaces this with a new Timer after cancelling it, because a cancelled Timer
     * cannot schedule again.
     */
    var timer = Timer()

    /**
     * These three are set by loadReport from the intent extras; a missing extra becomes the string
     * "null" through toString.
     */
    var history_id: String = ""
    var dateFrom: String = ""
    var dateTo: String = ""

    @Override
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history_commission_detail)
        // The layout supplies its own toolbar, so the default action bar is hidden.
        supportActionBar?.hide()

        val myChildToolbar: Toolbar = findViewById(R.id.tool_bar)
        myChildToolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        val topbarTitle: TextView = findViewById(R.id.topbarTitle)
        // This is a placeholder title, which loadReport replaces with the server's title on
        // success.
        topbarTitle.text = "listDetail Commission"
    }

    @Override
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.top_action, menu)


        return true
    }

    @Override
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.topbar_dashboard -> {
                // Set to "off" before redirecting so that the onPause that follows does not
                // schedule clearing the user.
                set_timer = "off"
                var common: Common = Common()
                common.redirectDashboard(this)
            }
            else -> println("`else` in Kotlin`when` blocks are `default` in Java `switch` blocks")
        }

        // Returns the superclass result even when the dashboard item was handled here.
        return super.onOptionsItemSelected(item)
    }

    @Override
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    @Override
    override fun onBackPressed() {
        // Marks the activity as leaving so that onPause skips the clear-user timer.
        set_timer = "off"
        // Rather than calling super, this starts HistoryList in a fresh task. It forwards the same
        // three extras so that the list can show the same entry and date range again.
        val int = Intent(this, HistoryList::class.java)
        int.putExtra("History.id", intent?.extras?.getString("History.id"))
        int.putExtra("History.data_from", intent?.extras?.getString("History.data_from"))
        int.putExtra("History.date_to", intent?.extras?.getString("History.date_to"))
        int.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(int)
    }

    fun loadReport() {
        // If the extra is absent, toString turns it into "null", and that string is sent as the
        // history id.
        history_id = intent?.extras?.getString("History.id").toString()
        dateFrom = intent?.extras?.getString("History.data_from").toString()
        dateTo = intent?.extras?.getString("History.date_to").toString()

        var wrapperLoading: RelativeLayout = findViewById(R.id.commissionDetailDetailWrapperProgressBar)
        wrapperLoading.visibility = View.VISIBLE

        val api = RetrofitClient.getInstance().api
        // The language comes from the "Setting" preferences and falls back to "en".
        val result = api.historyCommissionDetail(
            SharedPrefManager.getInstance(this).user.token, GlobalData().device, GlobalData().appversion, GlobalData().passkey, getSharedPreferences("Setting", MODE_PRIVATE).getString("My_Lang", "en"), history_id
        )
        result.enqueue(object : Callback<HistoryCommissionDetailResponse> {
            override fun onResponse(
                call: Call<HistoryCommissionDetailResponse>,
                response: Response<HistoryCommissionDetailResponse>
            ) {
                val detailResponse = response.body()
                // The loader is hidden whether or not the call succeeded.
                wrapperLoading.visibility = View.INVISIBLE

                // Only status 1 counts as success. A null body lands in the else branch, where the
                // toast gets a null message.
                if (detailResponse?.data?.status == 1) {
                    var grandTotal = detailResponse.data?.data?.grandtotal
                    var title = detailResponse.data?.data?.title

                    var txtCreatedAt: TextView = findViewById(R.id.commissionDetailCreated)
                    txtCreatedAt.text = detailResponse.data?.data?.date
                    var txtTotal: TextView = findViewById(R.id.commissionDetailTotal)
                    txtTotal.text = grandTotal
                    var txtHeader: TextView = findViewById(R.id.topbarTitle)
                    txtHeader.text = title

                    // The adapter is set only when the detail list has entries; otherwise the grid
                    // is left unchanged.
                    if (detailResponse.data?.data?.detail.isNullOrEmpty() == false) {

                        // The isNullOrEmpty check above rules out null here, so the !! does not
                        // throw.
                        var detailAdapter = GridHistoryCommissionDetail(this@HistoryCommissionDetail, detailResponse.data?.data?.detail!!)
                        var grvData: GridViewDrawDate = findViewById(R.id.grdCommissionDetail)
                        grvData.adapter = detailAdapter
                    }
                } else {
                    Toast.makeText(this@HistoryCommissionDetail, detailResponse?.data?.msg, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<HistoryCommissionDetailResponse>, t: Throwable) {

                Toast.makeText(this@HistoryCommissionDetail, t.message, Toast.LENGTH_SHORT).show()
                wrapperLoading.visibility = View.INVISIBLE
            }
        })
    }

    fun checkLogin(){
        var wrapperLoading: RelativeLayout = findViewById(R.id.commissionDetailDetailWrapperProgressBar)
        wrapperLoading.visibility = View.VISIBLE

        // An id of "0" means no stored user, so the server check is skipped and the user goes
        // straight to Login.
        if(SharedPrefManager.getInstance(this).user.id.toString() == "0") {

            set_timer = "off"
            wrapperLoading.visibility = View.INVISIBLE

            val int = Intent(this, Login::class.java)
            int.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(int)
        } else {
            val api = RetrofitClient.getInstance().api
            val result = api.checkLogin(
                SharedPrefManager.getInstance(this).user.token, GlobalData().device, GlobalData().appversion, GlobalData().passkey, getSharedPreferences("Setting", MODE_PRIVATE).getString("My_Lang", "en")
            )
            result.enqueue(object : Callback<LoginCheckResponse> {
                override fun onResponse(
                    call: Call<LoginCheckResponse>,
                    response: Response<LoginCheckResponse>
                ) {
                    val loginResponse = response.body()
                    wrapperLoading.visibility = View.INVISIBLE

                    // toString on a null version gives "null", which is why the check below
                    // compares against "null" and "NULL" as well as "".
                    var appVersion: String? = loginResponse?.data?.appversion.toString()

                    // ------- User Inactive ---------------
                    val status = loginResponse?.data?.status
                    // A missing body or data counts as status 0, so its "null" appversion gets the
                    // warning dialog below.
                    if((status ?: 0) < 0) {
                        // Stops the background timer, then clears the cart session id and the
                        // stored user before sending the user to Login. For example, status -1
                        // takes this path.
                        set_timer = "off"
//                        --------- delete data -------------
                        val editor = getSharedPreferences("Setting", MODE_PRIVATE).edit()
                        editor.putString("cart_session_id", "")
                        editor.apply()
                        SharedPrefManager.getInstance(this@HistoryCommissionDetail).clear()

                        Toast.makeText(this@HistoryCommissionDetail, loginResponse?.data?.msg, Toast.LENGTH_LONG).show()

                        val int = Intent(this@HistoryCommissionDetail, Login::class.java)
                        int.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(int)
                        // Returning here keeps the version checks below from also starting an
                        // activity.
                        return
                    }

                    if(!(appVersion.equals("") || appVersion.equals("null") || appVersion.equals("NULL")) ) {
                        // This compares the server's raw version with the local one; any
                        // difference sends the user to Download with the server's link and
                        // version.
                        if(loginResponse?.data?.appversion != GlobalData().appversion) {
                            set_timer = "off"
                            // --------- app version is not same -----------------------
                            val int = Intent(this@HistoryCommissionDetail, Download::class.java)
                            int.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                            var resultDownloadUrl = loginResponse?.data?.link
                            int.putExtra("ResultDownloadUrl", resultDownloadUrl)
                            var resultDownloadVersion = loginResponse?.data?.appversion
                            int.putExtra("ResultDownloadVersion", resultDownloadVersion)
                            startActivity(int)
                            // finish removes this activity so that Back cannot return to an
                            // outdated version.
                            finish()
                        } else {
                            //Saving the user and token to shared preferences
                            SharedPrefManager.getInstance(applicationContext).saveUser(loginResponse?.data?.data, SharedPrefManager.getInstance(this@HistoryCommissionDetail).user.token)
                            loadReport()
                        }
                    } else {
                        var alertBuilder = AlertDialog.Builder(this@HistoryCommissionDetail)
                        alertBuilder.setTitle("Warning!!!")
                        alertBuilder.setMessage("Invalid request or lost connection. Please try again or restart applications.");
                        alertBuilder.setIcon(android.R.drawable.ic_dialog_alert);

                        alertBuilder.setPositiveButton("OK",
                            DialogInterface.OnClickListener { dialog, which ->
                                dialog.cancel()
                            })

                        var alertDialog: AlertDialog = alertBuilder.create()
                        // The dialog cannot be dismissed by tapping outside it; only OK closes it,
                        // and in this case the report is not loaded.
                        alertDialog.setCancelable(false)
                        alertDialog.show()
                    }
                }

                override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                    // On a network failure the loader is hidden without a message, and no report
                    // is loaded.
                    wrapperLoading.visibility = View.INVISIBLE
                }
            })
        }
    }

    override fun onResume() {
        super.onResume()

        try {
            // "on" means the app returned from the background before the clear task ran.
            // Cancelling stops that task, and a new Timer replaces the cancelled one.
            if(set_timer == "on") {
                timer.cancel()
                timer = Timer()

                set_timer = ""
            }

            // The session check and report reload run on every resume, including the first after
            // onCreate.
            checkLogin()

        } catch (e: Exception) {

        }

    }
    @Override
    override fun onPause() {
        super.onPause()

        // Timer.schedule reads this value as a delay in milliseconds.
        val delay = GlobalData().timer_interval

        // When set_timer is "off", the activity is navigating away and no clear task is scheduled.
        // Otherwise the flag becomes "on" so that onResume knows to cancel the task.
        if(set_timer != "off") {
            set_timer = "on"

            // Clear the stored user if the app stays in the background past the interval
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // This runs on the Timer's own background thread, not the UI thread.
                    SharedPrefManager.getInstance(this@HistoryCommissionDetail).clear()
                }
            }, delay)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling drops any pending clear task and ends the timer's thread.
        timer.cancel()
    }
}
