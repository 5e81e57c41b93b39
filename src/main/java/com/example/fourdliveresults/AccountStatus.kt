/*
 * Shows the signed-in user's profile and whether the account is linked to an agent, then re-checks
 * the session each time the screen resumes. loadProfile fetches the account status once per
 * onCreate and fills the form or toggles the connected/connect-now sections. checkLogin, run from
 * onResume, logs out, warns, forces a download or refreshes the stored user depending on the
 * reply. onPause and onResume share the timer and set_timer: leaving the screen schedules a clear
 * of the stored user, coming back before it fires cancels it, and deliberate navigation sets "off"
 * so nothing is scheduled.
 */
package com.example.fourdliveresults

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.models.AccountStatusResponse
import com.example.fourdliveresults.models.LoginCheckResponse
import com.example.fourdliveresults.storage.SharedPrefManager

import java.util.Timer
import java.util.TimerTask

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AccountStatus : AppCompatActivity() {
    /**
     * A cancelled java.util.Timer cannot accept new tasks, which is why onResume replaces it after
     * cancelling.
     */
    var timer = Timer()
    /**
     * Holds "" when nothing is scheduled, "on" once onPause has scheduled the clear task, and
     * "off" when this activity is navigating away and no clear should be scheduled.
     */
    var set_timer = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_account_status)

        supportActionBar?.hide()

        val topbar = findViewById<View>(R.id.topbarTitle) as TextView
        topbar.text = SharedPrefManager.getInstance(this).user.full_name

        val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.tool_bar)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // Runs once per creation, while checkLogin runs on every resume, so on first start both
        // requests can be in flight together.
        loadProfile()

        val connectAgentButton = findViewById<Button>(R.id.connectAgentButton)
        connectAgentButton.setOnClickListener {
            // Set before startActivity so the onPause that follows does not schedule clearing the
            // stored user.
            set_timer = "off"
            val scanIntent = Intent(this, AccountScan::class.java)
            // CLEAR_TASK with NEW_TASK drops this activity from the back stack, so returning goes
            // through a fresh task.
            scanIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(scanIntent)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
    /**
     * Does not call super, so back never pops this screen; it always starts Account as a new task
     * and marks the timer "off".
     */
    override fun onBackPressed() {
        set_timer = "off"
        val intent = Intent(this, Account::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    fun loadProfile(){
        val progressLayout = findViewById<View>(R.id.statusLayoutProgressBar) as RelativeLayout
        progressLayout.visibility = View.VISIBLE

        val profileName = findViewById<View>(R.id.profileName) as EditText
        val profilePhone = findViewById<View>(R.id.profilePhone) as EditText
        val profileEmail = findViewById<View>(R.id.profileEmail) as EditText

        // Blanked before the request so earlier values do not stay on screen if the call fails or
        // returns an error.
        profileName.setText("")
        profilePhone.setText("")
        profileEmail.setText("")

        // Sends the stored token, device, app version and passkey from new GlobalData instances,
        // plus the language saved under "My_Lang" in "Setting", defaulting to "en".
        val call: Call<AccountStatusResponse> = RetrofitClient.getInstance().api.checkAccountStatus(
            SharedPrefManager.getInstance(this).user.token,
            GlobalData().device,
            GlobalData().appversion,
            GlobalData().passkey,
            getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang","en"),
        )

        call.enqueue(object : Callback<AccountStatusResponse> {
            override fun onResponse(
                call: Call<AccountStatusResponse>,
                response: Response<AccountStatusResponse>
            ) {
                val statusResponse = response.body()
                val progressLayout = findViewById<View>(R.id.statusLayoutProgressBar) as RelativeLayout
                progressLayout.visibility = View.INVISIBLE

                // A null body, such as a non-2xx reply, shows a toast whose text is always empty
                // here, since statusResponse is null on this branch.
                if(statusResponse != null){
                    // Only status 1 fills the form; any other status, including a null data
                    // object, falls to the toast with data.msg.
                    if(statusResponse.data?.status == 1){
                        val profileName = findViewById<View>(R.id.profileName) as EditText
                        profileName.setText(statusResponse.data?.data?.full_name)
                        val profilePhone = findViewById<View>(R.id.profilePhone) as EditText
                        // With !!, a status 1 reply is expected to include userProfile.
                        profilePhone.setText(statusResponse.data?.data?.userProfile!!.no_hp)
                        val profileEmail = findViewById<View>(R.id.profileEmail) as EditText
                        profileEmail.setText(statusResponse.data?.data?.email)

                        var referenceId = statusResponse.data?.data?.account?.reference_id

                        // A nonzero reference_id counts as linked: for example 0 shows the Connect
                        // Now section, while 17 shows the agent's name and code from parent.
                        if(referenceId!! != 0){
                            findViewById<View>(R.id.accountStatusConnected).visibility = View.VISIBLE
                            findViewById<View>(R.id.accountStatusConnectNow).visibility = View.GONE

                            val agentName = findViewById<View>(R.id.agentName) as EditText
                            agentName.setText(statusResponse.data?.data?.parent!!.user.full_name)
                            val agentCode = findViewById<View>(R.id.agentCode) as EditText
                            agentCode.setText(statusResponse.data?.data?.parent!!.mls_id)
                        }else{
                            findViewById<View>(R.id.accountStatusConnectNow).visibility = View.VISIBLE
                            findViewById<View>(R.id.accountStatusConnected).visibility = View.GONE
                        }

                    }else{
                        Toast.makeText(this@AccountStatus, statusResponse.data?.msg, Toast.LENGTH_SHORT).show()
                    }
                }else{
                    Toast.makeText(this@AccountStatus, statusResponse?.data?.msg ?: "", Toast.LENGTH_SHORT).show()
                }
            }
            // Network or parsing failures show the throwable's message and hide the spinner; the
            // cleared fields stay empty.
            override fun onFailure(call: Call<AccountStatusResponse>, t: Throwable) {
                Toast.makeText(this@AccountStatus, t.message, Toast.LENGTH_SHORT).show()
                val progressLayout = findViewById<View>(R.id.statusLayoutProgressBar) as RelativeLayout
                progressLayout.visibility = View.INVISIBLE
            }
        })
    }

    /**
     * Validates the session, app version and stored user against the server; the result decides
     * whether the user stays on this screen.
     */
    fun checkLogin(){
        val progressLayout = findViewById<View>(R.id.statusLayoutProgressBar) as RelativeLayout
        progressLayout.visibility = View.VISIBLE

        val myActivity = this@AccountStatus
        // A stored user id of 0 is treated as signed out, so Login opens without any request being
        // made.
        if(SharedPrefManager.getInstance(this).user.id.toString() == "0"){
            set_timer = "off"
            progressLayout.visibility = View.INVISIBLE

            val intent = Intent(this, Login::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)

        }else{
            val call: Call<LoginCheckResponse> = RetrofitClient.getInstance().api.checkLogin(
                SharedPrefManager.getInstance(myActivity).user.token,
                GlobalData().device,
                GlobalData().appversion,
                GlobalData().passkey,
                getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang","en")
            )

            call.enqueue(object : Callback<LoginCheckResponse> {
                override fun onResponse(call: Call<LoginCheckResponse>, response: Response<LoginCheckResponse>) {
                    val loginResponse = response.body()
                    progressLayout.visibility = View.INVISIBLE

                    // toString on a null appversion gives the text "null", which is why the
                    // version check below compares against "null" as well as "".
                    val version = loginResponse?.data?.appversion.toString()
                    val status = loginResponse?.data?.status

                    // A negative status means the session is no longer valid: the cart session id
                    // is blanked, stored user cleared and Login opened. A null body or data counts
                    // as status 0 and gets the warning below.
                    if((status ?: 0) < 0){
                        set_timer = "off"
                        val sharedPref = getSharedPreferences("Setting", Context.MODE_PRIVATE).edit()
                        sharedPref.putString("cart_session_id", "")
                        sharedPref.apply()

                        SharedPrefManager.getInstance(myActivity).clear()
                        Toast.makeText(myActivity, loginResponse?.data?.msg, Toast.LENGTH_LONG).show()

                        val intent = Intent(myActivity, Login::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                    }
                    else if(version == "" || version == "null" || version == "NULL"){
                        // Shown when the reply carries no usable version, including a null body;
                        // the dialog cannot be dismissed except by OK.
                        val builder = AlertDialog.Builder(myActivity)
                        builder.setTitle("Warning!!!")
                            .setMessage("Invalid request or lost connection. Please try again or restart applications."
                            )
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton("OK") { dialog, id -> dialog.cancel() }
                        val alertDialog = builder.create()
                        alertDialog.setCancelable(false)
                        alertDialog.show()
                    }
                    else if(loginResponse?.data?.appversion != GlobalData().appversion){
                        // Any difference from the local version, newer or older, sends the user to
                        // Download with the link and server version as extras; for example server
                        // "2.1" against local "2.0" leaves this screen.
                        set_timer = "off"
                        val downloadIntent = Intent(myActivity, Download::class.java)
                        downloadIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        downloadIntent.putExtra("ResultDownloadUrl", loginResponse?.data?.link)
                        downloadIntent.putExtra("ResultDownloadVersion",loginResponse?.data?.appversion)
                        startActivity(downloadIntent)
                        finish()
                    }
                    else{
                        // Version matches, so the stored user is replaced with the returned data
                        // while the existing token is kept.
                        SharedPrefManager.getInstance(applicationContext).saveUser(loginResponse?.data?.data,SharedPrefManager.getInstance(
                            myActivity
                        ).user.token)
                    }

                }
                // Failures are silent apart from hiding the spinner; the user stays on this
                // screen.
                override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                    progressLayout.visibility = View.INVISIBLE
                }
            })

        }


    }

    /**
     * If a clear was scheduled by onPause, returning in time cancels it by discarding the timer,
     * then the session is re-checked; any exception here is swallowed.
     */
    override fun onResume() {
        super.onResume()
        try{
            if(set_timer == "on"){
                timer.cancel()
                timer = Timer()
                set_timer = ""
            }
            checkLogin()
        }catch(e: Exception){
        }
    }

    override fun onPause() {
        super.onPause()

        // Timer.schedule treats this value as a delay in milliseconds.
        val timerInterval = GlobalData().timer_interval

        // Skipped after deliberate navigation ("off"); otherwise the stored user is cleared once
        // the interval passes without a resume.
        if(set_timer != "off"){
            set_timer = "on"
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // Runs on the Timer's own background thread, not the main thread.
                    SharedPrefManager.getInstance(this@AccountStatus).clear()
                }
            }, timerInterval)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here also drops any clear still pending from onPause.
        timer.cancel()
    }
}
