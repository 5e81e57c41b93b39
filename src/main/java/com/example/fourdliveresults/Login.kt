/*
 * Shows the sign-in screen, checks the typed email and password, and sends them with device, key,
 * app-version and language values to the login API. The callback saves the returned user and token
 * and opens the Dashboard, or shows the server's message. The progress overlay is shown before the
 * call and hidden in every callback path. Back, toolbar navigation and the register and forgot
 * links each close the soft keyboard first, then start a new task with the target screen, so no
 * screen is left behind Login.
 */
package com.example.fourdliveresults

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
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
import com.example.fourdliveresults.functions.AccountManager
import com.example.fourdliveresults.functions.EventKeyboard
import com.example.fourdliveresults.models.LoginResponse
import com.example.fourdliveresults.storage.SharedPrefManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Login : AppCompatActivity(), View.OnClickListener {

    /**
     * One helper shared by every listener here to open and close the soft keyboard.
     */
    var keyboard = EventKeyboard()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        supportActionBar?.hide()

        var toolbar = findViewById<View>(R.id.tool_bar)
        (toolbar as Toolbar).setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        // A stored username prefills the email field and moves the focus and keyboard to the
        // password field. A null, "null" or "0" value leaves the email empty instead.
        val user = SharedPrefManager.getInstance(this).user.username
        val email_sp = if(user != "null" && user != "0" && user != null) {
            // Set keyboard
            val editText = findViewById<EditText>(R.id.editTextPassword)
            editText.requestFocus()
            this.keyboard.openKeyboard (this@Login, findViewById<EditText>(R.id.editTextPassword))
            user
        }else{
            ""
        }
        findViewById<EditText>(R.id.editTextEmail).setText(email_sp)



        val registerTextView = findViewById<View>(R.id.registerTextView) as TextView
        val forgotTx= findViewById<View>(R.id.forgotTextView) as TextView
        registerTextView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@Login.keyboard.closeKeyboard(this@Login, this@Login.getCurrentFocus()?.windowToken)
                // Assigns the activity's own intent property rather than a local. The CLEAR_TASK
                // and NEW_TASK flags start Register in a fresh task, so Back cannot return to
                // Login.
                intent = Intent(this@Login, Register::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }
        })
        forgotTx.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@Login.keyboard.closeKeyboard(this@Login, this@Login.getCurrentFocus()?.windowToken)
                intent = Intent(this@Login, Forgot::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }
        })
        val btn_login = findViewById<View>(R.id.buttonLogin) as Button
        btn_login.setOnClickListener(this@Login)
    }

    /**
     * The toolbar up arrow gives the same result as the Back key.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
    /**
     * Does not call super. Back always swaps in MainActivity as the only screen instead of just
     * finishing Login.
     */
    override fun onBackPressed() {
        this.keyboard.closeKeyboard(this@Login, this.getCurrentFocus()?.windowToken)
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    // Start User Login
    private fun userLogin() {
        // Both values are trimmed, so spaces never count. For example "12345 " becomes five
        // characters and fails the six-character check below.
        val email = findViewById<EditText>(R.id.editTextEmail).text.toString().trim()
        val password = findViewById<EditText>(R.id.editTextPassword).text.toString().trim()

        // The checks run in order: email, then password, then length. Each stops at the first
        // failure, marks that field and focuses it, so nothing is sent.
        if (email.isEmpty()) {
            findViewById<EditText>(R.id.editTextEmail).error = resources.getString(R.string.alert_email_is_required)
            findViewById<EditText>(R.id.editTextEmail).requestFocus()
            return
        }

        if (password.isEmpty()) {
            findViewById<EditText>(R.id.editTextPassword).error = resources.getString(R.string.alert_password_required)
            findViewById<EditText>(R.id.editTextPassword).requestFocus()
            return
        }

        if (password.length < 6) {
            findViewById<EditText>(R.id.editTextPassword).error = resources.getString(R.string.alert_password_should_be_atleast_6_character_long)
            findViewById<EditText>(R.id.editTextPassword).requestFocus()
            return
        }

        val loginProgressBar = findViewById<RelativeLayout>(R.id.loginLayoutProgressBar)
        loginProgressBar.visibility = View.VISIBLE

        // For Multilanguage
        val sp: SharedPreferences = getSharedPreferences("Setting", Context.MODE_PRIVATE)
        // The language saved under My_Lang in the Setting preferences is sent with the login, with
        // "en" as the default.
        val loginLang = sp.getString("My_Lang", "en")

        // For User Login
        val call = RetrofitClient.getInstance().api.userLogin(email, password, GlobalData().device, GlobalData().passkey, GlobalData().appversion, loginLang)
        call.enqueue(object : Callback<LoginResponse> {
            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {

                // body() is null for a non-success HTTP response, so the safe calls below lead to
                // the failure branch.
                val loginResponse = response.body()

                // Success needs a data object with status 1. Only then are the returned user and
                // token saved through SharedPrefManager.
                if(loginResponse?.data != null && loginResponse?.data?.status == 1){
                    // Login success
                    SharedPrefManager.getInstance(this@Login.applicationContext)
                        .saveUser(loginResponse?.data?.data, loginResponse?.data?.token)

                    // Dashboard becomes the only activity in the new task, so Back from it cannot
                    // reach Login.
                    val intent = Intent(this@Login, Dashboard::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                }else{
                    // login failed
                    Toast.makeText(this@Login, loginResponse?.data?.msg, Toast.LENGTH_LONG).show()
                    // The toast shows whatever message the server sent, which may be null when the
                    // body or data is missing.
                    findViewById<EditText>(R.id.editTextPassword).requestFocus()
                }
                // Runs after either branch, so the overlay shown before the call is always hidden.
                loginProgressBar.visibility = View.GONE
            }

            // A network error or parse error lands here instead of in onResponse. The throwable's
            // message is shown and the overlay is hidden.
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                Toast.makeText(this@Login, t.message, Toast.LENGTH_LONG).show()
                loginProgressBar.visibility = View.GONE
            }
        })
    }

    /**
     * Only the login button is registered with this listener. The keyboard is closed before
     * validation, so error marks are not hidden behind it.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.buttonLogin) {
            this.keyboard.closeKeyboard(this@Login, v.windowToken)
            userLogin()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs the version check on every resume, including after returning from another app,
        // using the login overlay as its progress view.
        AccountManager().checkVersionMain(this,  findViewById<RelativeLayout>(R.id.loginLayoutProgressBar))
    }
}
