/*
 * Shows the agent tied to a reference code passed in the intent, lets the user connect to that
 * agent, and otherwise sends the user back to the scan screen. onCreate reads the code and calls
 * loadReferenceCode, which fills the agent fields from the server. The connect button calls
 * saveReferral, which opens the status screen when the server returns status 1. Each resume runs
 * checkLogin, which may send the user to login or download, or refresh the stored user. set_timer
 * ties the lifecycle methods and navigation together: "off" stops onPause from arming a delayed
 * clear of the stored session, and "on" marks an armed clear that onResume cancels.
 */
package com.example.fourdliveresults

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.functions.EventKeyboard
import com.example.fourdliveresults.models.DataResponse
import com.example.fourdliveresults.models.LoginCheckResponse
import com.example.fourdliveresults.models.ReferenceCodeResponse
import com.example.fourdliveresults.storage.SharedPrefManager
import java.util.Timer
import java.util.TimerTask
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AccountReferral : AppCompatActivity() {

    /**
     * Runs the delayed session clear. A cancelled Timer cannot schedule again, so onResume
     * replaces it after cancelling it.
     */
    var timer = Timer()
    /**
     * Holds "" when no clear is armed, "on" once onPause has armed one, and "off" when the screen
     * is leaving on purpose, so onPause arms nothing.
     */
    var set_timer = ""

    /**
     * Read once in onCreate and sent unchanged by both loadReferenceCode and saveReferral.
     */
    var reference_code = "";

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_referral)

        // The default action bar is hidden; the layout's own Toolbar provides back navigation.
        this.supportActionBar?.hide()

        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        toolbar.setNavigationOnClickListener { v ->
            backToAccountScan()
        }

        val bundle = intent?.extras
        // When the extra or the bundle is absent, toString on the null result gives the text
        // "null", and that text is what gets sent as the code.
        reference_code = bundle?.getString("Account.mlsid").toString()

        // The load is asynchronous, so the connect button below is already usable while the agent
        // fields are still empty.
        loadReferenceCode()

        var connectButton: Button = findViewById(R.id.connectButton)
        connectButton.setOnClickListener(View.OnClickListener {
            saveReferral()
        })

        var rescaneButton: TextView = findViewById(R.id.rescaneButton)
        rescaneButton.setOnClickListener(View.OnClickListener {
            backToAccountScan()
        })
    }

    override fun onSupportNavigateUp(): Boolean {
        backToAccountScan()
        return true
    }

    fun backToAccountScan() {
        // Set before leaving so that onPause, which runs as this activity goes to the background,
        // does not arm the session clear.
        set_timer = "off"
        val keyboard = EventKeyboard()
        keyboard.closeKeyboard(this, this.getCurrentFocus()?.getWindowToken())

        var intent: Intent = Intent(this, AccountScan::class.java)
        // Clearing the task leaves the scan screen alone in the back stack, so pressing back there
        // cannot return here.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.top_action, menu)
        return true
    }

    fun loadReferenceCode() {
        var progressBar: RelativeLayout = findViewById(R.id.accountReferralLayoutProgressBar)
        progressBar.setVisibility(View.VISIBLE)

        // Emptied first, so a pending or failed load never shows a previous agent.
        findViewById<EditText>(R.id.agentCode).setText("")
        findViewById<EditText>(R.id.agentName).setText("")

        val retrofitClient = RetrofitClient.getInstance()
        val apiService = retrofitClient.api

        // Every call here sends the same token, device, app version, passkey and language, which
        // defaults to "en".
        val call = apiService.checkReferenceCode(
            SharedPrefManager.getInstance(this).user.token,
            GlobalData().device,
            GlobalData().appversion,
            GlobalData().passkey,
            getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang", "en"),
            reference_code
        )
        // Retrofit on Android delivers these callbacks on the main thread, so they can update
        // views directly.
        call.enqueue(object : Callback<ReferenceCodeResponse> {
            override fun onFailure(call: Call<ReferenceCodeResponse>, t: Throwable) {
                var progressBar: RelativeLayout = findViewById(R.id.accountReferralLayoutProgressBar)
                progressBar.setVisibility(View.INVISIBLE)

                Toast.makeText(this@AccountReferral, t.message, Toast.LENGTH_SHORT).show()
                // A failed lookup leaves no agent to connect to, so the user is returned to scan
                // again.
                backToAccountScan()
            }
            override fun onResponse(call: Call<ReferenceCodeResponse>, response: Response<ReferenceCodeResponse>) {
                val data: ReferenceCodeResponse? = response.body()
                var progressBar: RelativeLayout = findViewById(R.id.accountReferralLayoutProgressBar)
                progressBar.setVisibility(View.INVISIBLE)

                // Both a missing body and any status other than 1 count as failure; the server
                // message, empty without a body, is shown and the user is returned to the scan
                // screen.
                if (data == null || data?.data?.status != 1) {
                    Toast.makeText(this@AccountReferral, data?.data?.msg ?: "", Toast.LENGTH_SHORT).show()
                    backToAccountScan()
                }else{
                    // Name comes from the nested user and code from the nested account; the code
                    // shown is the server's, not the one passed in.
                    findViewById<EditText>(R.id.agentName).setText(data?.data?.data?.user?.full_name)
                    findViewById<EditText>(R.id.agentCode).setText(data?.data?.data?.account?.mls_id)
                }
            }
        })
    }

    fun saveReferral() {
        var progressBar: RelativeLayout = findViewById(R.id.accountReferralLayoutProgressBar)
        progressBar.setVisibility(View.VISIBLE)

        val retrofitClient = RetrofitClient.getInstance()
        val apiService = retrofitClient.api

        val call = apiService.connectReferenceCode(
            SharedPrefManager.getInstance(this).user.token,
            GlobalData().device,
            GlobalData().appversion,
            GlobalData().passkey,
            getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang", "en"),
            reference_code
        )
        call.enqueue(object : Callback<DataResponse> {
            override fun onFailure(call: Call<DataResponse>, t: Throwable) {
                // Unlike a failed lookup, a failed connect stays on this screen, so the user can
                // press connect again.
                Toast.makeText(this@AccountReferral, t.message, Toast.LENGTH_LONG).show()

                var progressBar: RelativeLayout = findViewById(R.id.accountReferralLayoutProgressBar)
                progressBar.setVisibility(View.GONE)
            }
            override fun onResponse(call: Call<DataResponse>, response: Response<DataResponse>) {
                val data = response.body()
                var progressBar: RelativeLayout = findViewById(R.id.accountReferralLayoutProgressBar)
                progressBar.setVisibility(View.GONE)

                // Shown for every response, success or not; it is empty when there is no body.
                Toast.makeText(this@AccountReferral, data?.data?.msg ?: "", Toast.LENGTH_LONG).show()

                // Only status 1 leaves the screen; any other status keeps the user here with the
                // message shown.
                if(data?.data?.status == 1){
                    set_timer = "off"

                    var intent: Intent = Intent(this@AccountReferral, AccountStatus::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                }
            }
        })
    }

    fun checkLogin() {
        var progressBar: RelativeLayout = findViewById(R.id.accountReferralLayoutProgressBar)
        progressBar.setVisibility(View.VISIBLE)

        // A stored user id of 0 is treated as no one being logged in, so Login opens without
        // asking the server.
        if( SharedPrefManager.getInstance(this).user.id.toString() == "0" ){
            set_timer = "off"

            progressBar.setVisibility(View.INVISIBLE)
            var intent: Intent = Intent(this, Login::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)

        }else{
            val retrofitClient = RetrofitClient.getInstance()
            val apiService = retrofitClient.api

            val call = apiService.checkLogin(
                SharedPrefManager.getInstance(this).user.token,
                GlobalData().device,
                GlobalData().appversion,
                GlobalData().passkey,
                getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang", "en")
            )
            call.enqueue(object : Callback<LoginCheckResponse> {
                override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                    progressBar.setVisibility(View.INVISIBLE)
                }
                override fun onResponse(call: Call<LoginCheckResponse>, response: Response<LoginCheckResponse>) {
                    val data: LoginCheckResponse? = response.body()
                    progressBar.setVisibility(View.INVISIBLE)

                    // toString on a missing version gives the text "null", which is why the check
                    // below compares against it.
                    val appversion: String = data?.data?.appversion.toString()

                    when {
                        // A body or data that is missing counts as status 0 and gets the warning
                        // below; a negative status means the session is no longer valid.
                        (data?.data?.status ?: 0) < 0 -> {
                            set_timer = "off"
                            // The cart session is kept in the same "Setting" preferences that hold
                            // the language.
                            val getPrefs = getSharedPreferences("Setting", Context.MODE_PRIVATE)
                            val edit = getPrefs.edit()
                            edit.putString("cart_session_id", "")
                            edit.apply()

                            SharedPrefManager.getInstance(this@AccountReferral).clear()
                            Toast.makeText(this@AccountReferral, data?.data?.msg, Toast.LENGTH_LONG).show()

                            var intent: Intent = Intent(this@AccountReferral, Login::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            startActivity(intent)
                        }
                        else -> {
                            // An empty or null version means the reply can't be used; the dialog
                            // only warns and the user stays here.
                            if (appversion == "" || appversion == "null" || appversion == "NULL") {
                                val dialog = AlertDialog.Builder(this@AccountReferral)
                                dialog.setTitle("Warning!!!")
                                dialog.setMessage("Invalid request or lost connection. Please try again or restart applications.")
                                dialog.setIcon(android.R.drawable.ic_dialog_alert)

                                dialog.setPositiveButton("OK" , DialogInterface.OnClickListener {
                                        dialogInterface, i ->
                                    dialogInterface.cancel()
                                })

                                val alerDialog = dialog.create()
                                alerDialog.setCancelable(false)
                                alerDialog.show()
                            }else{
                                // Any difference, newer or older, sends the user to Download with
                                // the server's link and version, and finish removes this screen.
                                if (appversion != GlobalData().appversion) {
                                    set_timer = "off"
                                    var intent: Intent = Intent(this@AccountReferral, Download::class.java)
                                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    intent.putExtra("ResultDownloadUrl", data?.data?.link)
                                    intent.putExtra("ResultDownloadVersion", data?.data?.appversion)
                                    startActivity(intent)

                                    finish()
                                }else{
                                    // Versions match, so the refreshed user data is stored while
                                    // the current token is kept.
                                    SharedPrefManager.getInstance(applicationContext).saveUser(data?.data?.data, SharedPrefManager.getInstance(this@AccountReferral).user.token)
                                }
                            }
                        }
                    }
                }
            })
        }
    }

    override fun onResume() {
        super.onResume()

        try {
            // "on" means onPause armed a clear; coming back before it fires cancels it, and the
            // fresh Timer can be armed again next pause.
            if(set_timer == "on"){
                timer.cancel()
                timer = Timer()
                set_timer = ""
            }

            // Runs on every resume, including the first one after onCreate.
            checkLogin()
        } catch (e : Exception) { }
    }

    override fun onPause() {
        super.onPause()

        // Timer.schedule treats this delay as milliseconds.
        var timer_interval: Long = GlobalData().timer_interval;

        // Clears the stored session if the activity stays in the background past the interval
        if(set_timer != "off") {
            set_timer = "on"
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // Runs on the Timer's own background thread, not the main thread, after the
                    // delay has passed with no resume.
                    SharedPrefManager.getInstance(this@AccountReferral).clear()
                }
            }, timer_interval)
        }
    }

    /**
     * The system back key finishes this screen without setting "off", so a clear armed by the
     * last onPause is dropped here rather than left to outlive the screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Also ends the Timer's background thread; a cancelled Timer is not reused, since the
        // activity is gone.
        timer.cancel()
    }
}
