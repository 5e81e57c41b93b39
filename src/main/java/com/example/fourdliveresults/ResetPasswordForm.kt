/*
 * Collects a new password and its confirmation, checks them locally, then sends them to the reset
 * endpoint along with the phone and code passed in from the previous screen. onCreate reads those
 * two extras and wires the toolbar and reset button. resetPassword validates the input, shows the
 * progress overlay and enqueues the call. Its callbacks hide the overlay and then either return to
 * Login with the task cleared or show the server's message. onResume runs a version check that is
 * handed the same overlay.
 */
package com.example.fourdliveresults

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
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
import com.example.fourdliveresults.models.RegisterResponse
import com.example.fourdliveresults.storage.SharedPrefManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ResetPasswordForm : AppCompatActivity() {
    var keyboard : EventKeyboard = EventKeyboard()
    var phone:String = ""
    var code:String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password_form)
        supportActionBar?.hide()

        // If an extra is missing, calling toString() on the null result gives the text "null", so
        // that literal string is what gets sent rather than an empty value.
        phone = intent?.extras?.getString("User.phone").toString();
        code = intent?.extras?.getString("User.code").toString();

        findViewById<Toolbar>(R.id.tool_bar)?.setNavigationOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })
        findViewById<Button>(R.id.resetButton)?.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                resetPassword();
            }

        })
    }
    /**
     * Delegates to onBackPressed so that the toolbar's up action and the back key both end at
     * Login.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed();
        return true;
    }

    /**
     * super is never called, so back does not simply finish this screen. It hides the keyboard and
     * starts Login with NEW_TASK and CLEAR_TASK, which drops this activity and every other one in
     * the task.
     */
    override fun onBackPressed() {
        keyboard.closeKeyboard(this,this.getCurrentFocus()?.getWindowToken());
        val intent = Intent(this, Login::class.java);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    fun resetPassword(){
        // Input is trimmed, so a whitespace-only entry counts as empty. If a field lookup yields
        // null, the `== true` checks below are false and that empty check is skipped.
        var newPassword = findViewById<EditText>(R.id.newPassword)?.text?.toString()?.trim()
        val confirmPassword = findViewById<EditText>(R.id.confirmPassword)?.text?.toString()?.trim()

        if (newPassword?.isEmpty() == true) {
            findViewById<EditText>(R.id.newPassword)?.setError(resources.getString(R.string.alert_new_password_required))
            findViewById<EditText>(R.id.newPassword)?.requestFocus()
            return
        }

        if (confirmPassword?.isEmpty() == true) {
            findViewById<EditText>(R.id.confirmPassword)?.setError("Confirm Password is required")
            findViewById<EditText>(R.id.confirmPassword)?.requestFocus()
            return
        }

        // The comparison uses the trimmed values, so "abc " and "abc" are treated as matching.
        if (confirmPassword != newPassword) {
            findViewById<EditText>(R.id.confirmPassword)?.setError("Confirm Password not match")
            findViewById<EditText>(R.id.confirmPassword)?.requestFocus()
            return
        }

        findViewById<RelativeLayout>(R.id.resetWrapperProgressBar)?.setVisibility(View.VISIBLE)

        val service = RetrofitClient.getInstance().api

        // The stored user's token goes first, then device, app version and passkey from new
        // GlobalData instances, then the language from the "Setting" prefs (defaulting to "en"),
        // and finally the code, phone and both passwords.
        val call = service.resetPassword(SharedPrefManager.getInstance(this).user.token,
            GlobalData().device,
            GlobalData().appversion,
            GlobalData().passkey,
            this.getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang", "en"),
            code, phone, newPassword,confirmPassword)

        // enqueue returns at once; the overlay stays visible until one of the callbacks hides it.
        call.enqueue(object : Callback<RegisterResponse>
        {
            override fun onResponse(call: Call<RegisterResponse>, response: Response<RegisterResponse>) {
                val resultResponse = response.body()

                findViewById<RelativeLayout>(R.id.resetWrapperProgressBar)?.setVisibility(View.GONE)
                // Success requires a parsed body whose data.status is 1. An HTTP error leaves the
                // body null, so it falls to the else branch and toasts a null message.
                if (resultResponse != null && resultResponse.data?.status == 1)
                {
                    var toast = Toast.makeText(this@ResetPasswordForm, resultResponse.data?.msg , Toast.LENGTH_LONG)
                    // Tint the toast with the accent colour and white text
                    toast.view?.background?.setColorFilter(resources.getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN)
                    toast.view?.findViewById<TextView>(android.R.id.message)?.let {
                        view ->
                        view.setTextColor(resources.getColor(R.color.colorWhite))
                    }
                    toast.show()
                    // As in onBackPressed, the task is cleared so back cannot return to this form.
                    val intent = Intent(this@ResetPasswordForm, Login::class.java)
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                else
                {
                    Toast.makeText(this@ResetPasswordForm, resultResponse?.data?.msg, Toast.LENGTH_LONG).show()
                }
            }

            // Runs on network or conversion errors; it shows the throwable's message and hides the
            // overlay.
            override fun onFailure(call: Call<RegisterResponse>, t: Throwable) {
                Toast.makeText(this@ResetPasswordForm, t.message , Toast.LENGTH_LONG).show()
                findViewById<RelativeLayout>(R.id.resetWrapperProgressBar)?.setVisibility(View.GONE)
            }
        })
    }

    /**
     * The version check runs on every resume, including the first one after onCreate.
     */
    override fun onResume() {
        super.onResume()
        var am = AccountManager()
        am.checkVersionMain(this, findViewById<RelativeLayout>(R.id.resetWrapperProgressBar))
    }
}
