/*
 * Activity that shows the signed-in user's profile and lets the user edit it. onCreate fills the
 * title from the stored user and calls loadProfile, which fetches fresh data from the checkLogin
 * endpoint into four fields; saveProfile validates the fields, sends editProfile, saves the
 * returned user and goes to Account. onResume calls checkLogin, which ends the session, sends the
 * user to Download or refreshes the stored user, depending on the response. The set_timer string
 * links onPause and onResume: a pause arms a one-shot task that calls clear() on
 * SharedPrefManager, and a resume cancels it, unless navigation has already set the flag to "off".
 */
package com.example.fourdliveresults

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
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
import com.example.fourdliveresults.models.LoginCheckResponse
import com.example.fourdliveresults.models.RegisterResponse
import com.example.fourdliveresults.storage.SharedPrefManager

import java.util.Timer
import java.util.TimerTask

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AccountProfile : AppCompatActivity() {

    /**
     * Holds "" at first, "on" while onPause has a clear task scheduled, and "off" once this screen
     * is leaving by navigation. Any value other than "off" lets onPause schedule the task.
     */
    var set_timer:String = ""
    /**
     * A java.util.Timer cannot take new tasks after cancel(), so onResume replaces it rather than
     * reusing it.
     */
    var timer: Timer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_profile)
        supportActionBar?.hide()

        val topbarTitle: TextView = findViewById(R.id.topbarTitle)
        // The title comes from the cached user at once, without waiting for the network request
        // started below.
        topbarTitle.text = (SharedPrefManager.getInstance(this).user.full_name)

        val toolbar: Toolbar = findViewById(R.id.tool_bar)
        toolbar.setNavigationOnClickListener{
            onBackPressed();
        }

        loadProfile()

        val profileButton: Button = findViewById(R.id.profileButton)
        profileButton.setOnClickListener {
            saveProfile()
        }

    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed();
        return true
    }

    /**
     * Setting "off" before starting Account means the onPause that follows schedules no clear
     * task. NEW_TASK with CLEAR_TASK replaces the whole task with Account instead of popping this
     * screen.
     */
    override fun onBackPressed() {
        set_timer = "off"
        // currentFocus may be null when no view has focus, and then a null token is passed.
        EventKeyboard().closeKeyboard(this, this.currentFocus?.windowToken)
        val intent = Intent(this, Account::class.java )
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    /**
     * Blanks all four fields before the request, so old text is not shown while it runs. On status
     * 1 the fields are filled from the nested user data; otherwise the server message is shown.
     */
    fun loadProfile() {
        val profileLayoutProgressBar: RelativeLayout = findViewById(R.id.profileLayoutProgressBar)
        profileLayoutProgressBar.visibility = View.VISIBLE

        val profileFirstName: EditText = findViewById(R.id.profileFirstName)
        profileFirstName.setText("")
        val profileLastName: EditText = findViewById(R.id.profileLastName)
        profileLastName.setText("")
        val profilePhone: EditText = findViewById(R.id.profilePhone)
        profilePhone.setText("")
        val profileEmail: EditText = findViewById(R.id.profileEmail)
        profileEmail.setText("")

        val api = RetrofitClient.getInstance().api
        // The language comes from key "My_Lang" in the "Setting" preferences and defaults to "en".
        val call = api.checkLogin(SharedPrefManager.getInstance(this).user.token, GlobalData().device,GlobalData().appversion,GlobalData().passkey,getSharedPreferences("Setting", 0).getString("My_Lang", "en"))
        call.enqueue(object : Callback<LoginCheckResponse> {
            override fun onResponse(call: Call<LoginCheckResponse>, response: Response<LoginCheckResponse>) {
                val loginResponse = response.body()
                profileLayoutProgressBar.visibility = View.INVISIBLE
                // A null body makes the status null, which is not 1, so it falls to the toast with
                // empty text.
                if(loginResponse?.data?.status == 1){
                    val profileFirstName: EditText = findViewById(R.id.profileFirstName)
                    profileFirstName.setText(loginResponse?.data?.data?.first_name)
                    val profileLastName: EditText = findViewById(R.id.profileLastName)
                    profileLastName.setText(loginResponse?.data?.data?.last_name)
                    val profilePhone: EditText = findViewById(R.id.profilePhone)
                    // The phone number comes from the nested userProfile, which the !! requires to
                    // be non-null whenever status is 1.
                    profilePhone.setText(loginResponse?.data?.data?.userProfile!!.no_hp)
                    val profileEmail: EditText = findViewById(R.id.profileEmail)
                    profileEmail.setText(loginResponse?.data?.data?.email)
                }
                else{
                    Toast.makeText(this@AccountProfile, loginResponse?.data?.msg ?: "", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                // t.message can be null, so the toast may show no text.
                Toast.makeText(this@AccountProfile, t.message, Toast.LENGTH_SHORT).show()
                profileLayoutProgressBar.visibility = View.INVISIBLE
            }
        })
    }

    /**
     * Only the first name and the phone are required, checked in that order; the last name and
     * email may be empty. The first failing field gets the error and focus, and the method returns
     * before any request is made.
     */
    fun saveProfile() {
        val profileFirstName: EditText = findViewById(R.id.profileFirstName)
        val profileLastName: EditText = findViewById(R.id.profileLastName)
        val profileEmail: EditText = findViewById(R.id.profileEmail)
        val profilePhone: EditText = findViewById(R.id.profilePhone)

        val first_name = profileFirstName.text.toString().trim()
        val last_name = profileLastName.text.toString().trim()
        val email = profileEmail.text.toString().trim()
        val no_hp = profilePhone.text.toString().trim()

        //Name
        if (first_name.isEmpty()) {
            profileFirstName.error = resources.getString(R.string.alert_name_required)
            profileFirstName.requestFocus()
            return
        }
        else if (no_hp.isEmpty()) {
            //Phone Number is empty
            profilePhone.error = resources.getString(R.string.alert_phone_required)
            profilePhone.requestFocus()
            //stop the function here
            return
        }

        //if everything is fine
        val profileLayoutProgressBar: RelativeLayout = findViewById(R.id.profileLayoutProgressBar)
        profileLayoutProgressBar.visibility = View.VISIBLE

        val activity = this
        val api = RetrofitClient.getInstance().api
        // The trimmed values follow token, device, app version, passkey and language, in the order
        // editProfile takes them.
        val call = api.editProfile(SharedPrefManager.getInstance(this).user.token, GlobalData().device,GlobalData().appversion,GlobalData().passkey,getSharedPreferences("Setting", 0).getString("My_Lang", "en"),first_name,last_name,no_hp,email)
        call.enqueue(object : Callback<RegisterResponse> {
            override fun onResponse(call: Call<RegisterResponse>, response: Response<RegisterResponse>) {
                val profileResponse = response.body()
                profileLayoutProgressBar.visibility = View.GONE
                if(profileResponse?.data?.status == 1){
                    // Set before navigating, so the onPause caused by leaving does not arm the
                    // clear task.
                    set_timer = "off"

                    // The returned user data is stored together with the token already held, so
                    // the session token is kept across the edit.
                    SharedPrefManager.getInstance(applicationContext).saveUser(profileResponse?.data?.data, SharedPrefManager.getInstance(activity).user.token)

                    val intent = Intent(activity, Account::class.java ).apply {
                    }
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                }
                // Shown for both success and failure; a null body gives an empty message.
                Toast.makeText(this@AccountProfile, profileResponse?.data?.msg ?: "", Toast.LENGTH_LONG).show()
            }
            override fun onFailure(call: Call<RegisterResponse>, t: Throwable) {
                Toast.makeText(this@AccountProfile, t.message, Toast.LENGTH_LONG).show()
                profileLayoutProgressBar.visibility = View.GONE
            }
        })
    }

    /**
     * Called from each onResume. A stored user id of "0" goes straight to Login with no network
     * call. Otherwise the server reply picks one of three paths: session end, update prompt or a
     * refresh of the stored user.
     */
    fun checkLogin(){
        val activity = this
        val progressBar: RelativeLayout = findViewById(R.id.profileLayoutProgressBar)
        progressBar.visibility = RelativeLayout.VISIBLE

        // The id is turned into text before comparing, so a numeric 0 matches "0".
        if(SharedPrefManager.getInstance(activity).user.id.toString() == "0") {
            set_timer = "off"
            progressBar.visibility = View.INVISIBLE
            val intent = Intent(this, Login::class.java ).apply {
            }
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }
        else {
            val api = RetrofitClient.getInstance().api
            val call = api.checkLogin(
                SharedPrefManager.getInstance(activity).user.token,
                GlobalData().device,
                GlobalData().appversion,
                GlobalData().passkey,
                getSharedPreferences("Setting", 0).getString(
                    "My_Lang",
                    "en"
                )
            )
            call.enqueue(object : Callback<LoginCheckResponse> {
                override fun onResponse(
                    call: Call<LoginCheckResponse>,
                    response: Response<LoginCheckResponse>
                ) {
                    val loginResponse = response.body()
                    progressBar.visibility = View.INVISIBLE
                    // toString() on a null value gives the text "null", which is why the check below
                    // tests for that string.
                    val appVersion: String = loginResponse?.data?.appversion.toString()
                    // A null body or missing status counts as 0 and, lacking an appversion, gets
                    // the warning below. A negative status ends the session: the cart session id
                    // and stored user are cleared before going to Login.
                    if ((loginResponse?.data?.status ?: 0) < 0) {
                        set_timer = "off"
                        val configsData =
                            getSharedPreferences("Setting", Context.MODE_PRIVATE)
                        val configsEditor = configsData.edit()
                        // Empties the saved cart session id in the same "Setting" preferences that
                        // hold the language.
                        configsEditor.putString("cart_session_id", "")
                        configsEditor.apply()

                        SharedPrefManager.getInstance(activity).clear()
                        Toast.makeText(activity, loginResponse?.data?.msg, Toast.LENGTH_LONG).show()
                        val intent = Intent(activity, Login::class.java).apply {
                        }
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                    } else if (appVersion != "" && appVersion != "null" && appVersion != "NULL") {
                        // A non-empty server version that differs from GlobalData().appversion
                        // forces an update. For example, server "1.2" against local "1.1" opens
                        // Download with the link and version as extras and finishes this screen.
                        // Equal versions only refresh the stored user.
                        if (loginResponse?.data?.appversion != GlobalData().appversion) {
                            set_timer = "off"

                            val intent = Intent(activity, Download::class.java).apply {}
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            intent.putExtra("ResultDownloadUrl", loginResponse?.data?.link)
                            intent.putExtra("ResultDownloadVersion", loginResponse?.data?.appversion)
                            startActivity(intent)
                            finish()
                        } else {
                            SharedPrefManager.getInstance(applicationContext).saveUser(
                                loginResponse?.data?.data,
                                SharedPrefManager.getInstance(activity).user.token
                            )
                        }
                    } else {
                        // Reached when status is not negative but appversion is empty or reads
                        // "null" or "NULL", which includes a null body.
                        val dialogBuilder = AlertDialog.Builder(this@AccountProfile)
                        // set message of alert dialog
                        dialogBuilder.setMessage("Invalid request or lost connection. Please try again or restart applications.")
                            // the dialog is not cancelable
                            .setCancelable(false)
                            // positive button text and action
                            .setPositiveButton("OK", DialogInterface.OnClickListener { dialog, id ->
                                    dialog.cancel()
                            })


                        // create dialog box
                        val alert = dialogBuilder.create()
                        // set title for alert dialog box
                        alert.setTitle("Warning!!!")
                        // set icon for alert dialog box
                        alert.setIcon(android.R.drawable.ic_dialog_alert)
                        // show alert dialog
                        alert.show()
                    }
                }

                // Unlike loadProfile and saveProfile, a failed check only hides the progress
                // overlay and shows no message.
                override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                    progressBar.visibility = View.INVISIBLE
                }
            })
        }

    }

    /**
     * When "on", a clear task may still be pending, so the old timer is cancelled and a new one
     * made. The flag then returns to "" so the next pause can schedule again. checkLogin runs on
     * every resume, and any exception is caught and ignored.
     */
    override fun onResume() {
        super.onResume()
        try {
            if(set_timer == "on"){
                timer.cancel()
                timer = Timer()
                set_timer = ""
            }
            checkLogin()
        }
        catch (e: Exception) {

        }
    }

    override fun onPause() {
        super.onPause()
        // Timer.schedule treats this delay as milliseconds.
        var timer_interval = GlobalData().timer_interval
        if(set_timer != "off") {
            set_timer = "on"
            // Runs once on the Timer's own background thread after the delay, unless onResume or
            // onDestroy cancels the timer first.
            timer.schedule(object : TimerTask() {
                // task to be scheduled
                override fun run() {
                    SharedPrefManager.getInstance(this@AccountProfile).clear()
                }
            }, timer_interval)
        }

    }

    /**
     * Cancelling here drops any pending clear task, so it cannot run after the activity is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        timer.cancel()
    }
}
