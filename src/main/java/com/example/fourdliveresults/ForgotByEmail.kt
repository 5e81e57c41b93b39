/*
 * Collects an email address and sends it, along with device, passkey, app version and saved
 * language values from GlobalData and preferences, to the forgot-password endpoint through the
 * shared Retrofit client. The flow runs onClick, then userForgot, then an asynchronous callback. A
 * progress overlay is shown before the call and hidden in both the response and failure callbacks.
 * The server's message is shown as a toast, and the field is cleared only when the returned status
 * is 1. The login link, back and toolbar-up all leave through clear-task intents, and back returns
 * to the Forgot hub. Every resume also runs the AccountManager version check.
 */
package com.example.fourdliveresults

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
import com.example.fourdliveresults.functions.AccountManager
import com.example.fourdliveresults.functions.EventKeyboard
import com.example.fourdliveresults.models.ForgotResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The activity is its own click listener, and onClick picks the action by view id.
 */
class ForgotByEmail: AppCompatActivity(), View.OnClickListener {
    var keyboard = EventKeyboard()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_forgot_email)
        val actionBar = getSupportActionBar()
        actionBar?.hide()
        val toolbar: Toolbar = findViewById(R.id.tool_bar)

        toolbar.setNavigationOnClickListener(View.OnClickListener { onBackPressed() })

        val forgotLogin = findViewById<TextView>(R.id.forgotLogin)

        forgotLogin.setOnClickListener {
            //close keyboard
            keyboard.closeKeyboard(this@ForgotByEmail, this@ForgotByEmail.getCurrentFocus()?.getWindowToken())
            intent = Intent(this@ForgotByEmail, Login::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
        }

        // Only the forgot button is routed through onClick. The login link has its own lambda
        // above.
        findViewById<Button>(R.id.forgotButton).setOnClickListener(this)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        //close keyboard
        keyboard.closeKeyboard(this, this.getCurrentFocus()?.getWindowToken())
        // Back returns to the Forgot hub rather than popping the stack, and the clear-task flag
        // discards this screen.
        val intent = Intent(this, Forgot::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    /**
     * Trimming first means input made only of spaces counts as empty and is rejected without a
     * network call.
     */
    private fun userForgot() {
        val email: String = findViewById<EditText>(R.id.forgotEmail).text.toString().trim()

        if (email.isEmpty()) {
            findViewById<EditText>(R.id.forgotEmail).error = resources.getString(R.string.alert_email_is_required)
            findViewById<EditText>(R.id.forgotEmail).requestFocus()
            return
        }

        // Shown before the request so the user sees progress. Both callbacks hide it again.
        findViewById<RelativeLayout>(R.id.forgotWrapperProgressBar).visibility = View.VISIBLE

        // Uses the language code saved under "My_Lang" in the "Setting" preferences, defaulting to
        // "en" when none is stored.
        val lang = getSharedPreferences("Setting", MODE_PRIVATE).getString("My_Lang", "en")

        // The call is enqueued rather than executed, so the UI thread is not blocked. On Android,
        // Retrofit delivers the callbacks on the main thread, which lets them touch views
        // directly.
        RetrofitClient.getInstance()
            .api.userForgot(email, GlobalData().device, GlobalData().passkey, GlobalData().appversion, lang)
            .enqueue(object: Callback<ForgotResponse> {
                override fun onResponse(
                    call: Call<ForgotResponse>,
                    response: Response<ForgotResponse>
                ) {
                    // The body is null for non-success HTTP responses, so each later read goes
                    // through safe calls.
                    val forgotResponse = response.body()

                    findViewById<RelativeLayout>(R.id.forgotWrapperProgressBar).visibility = View.INVISIBLE

                    Toast.makeText(this@ForgotByEmail, forgotResponse?.data?.msg, Toast.LENGTH_LONG).show()
                    findViewById<EditText>(R.id.forgotEmail).requestFocus()

                    // Only status 1 clears the field. Any other status, or a null body, leaves the
                    // email in place so it can be resent.
                    if (forgotResponse?.data?.status == 1) {
                        findViewById<EditText>(R.id.forgotEmail).setText("")
                    }
                }

                override fun onFailure(call: Call<ForgotResponse>, t: Throwable) {
                    // Reached on transport errors, such as no network, and shows the exception
                    // message.
                    Toast.makeText(this@ForgotByEmail, t.message, Toast.LENGTH_LONG).show()
                    findViewById<RelativeLayout>(R.id.forgotWrapperProgressBar).visibility = View.INVISIBLE
                }
            })
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.forgotButton -> {
                userForgot()
            }
        }
    }

    /**
     * The same version check as the hub screen, run on every resume, using this layout's overlay.
     */
    override fun onResume() {
        super.onResume()
        val accountManager = AccountManager()
        accountManager.checkVersionMain(this, findViewById<View>(R.id.forgotWrapperProgressBar) as RelativeLayout)
    }
}
