/*
 * Acts as a hub screen for account recovery, with three tappable targets: back to login, reset by
 * phone number, and reset by email. Each handler first hides the soft keyboard and then starts its
 * target with NEW_TASK and CLEAR_TASK, so the target becomes the only activity in a fresh task and
 * this screen is dropped. Back and toolbar-up lead to MainActivity in the same way instead of
 * popping the stack. Each time the screen resumes, it runs the AccountManager version check and
 * hands it this screen's progress overlay.
 */
package com.example.fourdliveresults

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.example.fourdliveresults.functions.AccountManager
import com.example.fourdliveresults.functions.EventKeyboard

class Forgot: AppCompatActivity() {
    /**
     * Shared helper that every navigation path here uses to close the keyboard before leaving.
     */
    var keyboard = EventKeyboard()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot)
        val actionBar = getSupportActionBar()
        actionBar?.hide()
        val toolbar: Toolbar = findViewById(R.id.tool_bar)

        // The toolbar's navigation icon goes through the overridden onBackPressed, so it follows
        // the same MainActivity route.
        toolbar.setNavigationOnClickListener(View.OnClickListener { onBackPressed() })

        val forgotLogin = findViewById<TextView>(R.id.forgotLogin)

        forgotLogin.setOnClickListener {
            //close keyboard
            keyboard.closeKeyboard(this@Forgot, this@Forgot.getCurrentFocus()?.getWindowToken())
            // This assigns the activity's own intent property rather than a local, so getIntent
            // afterward returns this outgoing intent.
            intent = Intent(this@Forgot, Login::class.java)
            // Clearing the task means pressing back on the login screen cannot return here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
        }

        val phoneNumberForgot = findViewById<LinearLayout>(R.id.resetWithPhoneNumber)

        phoneNumberForgot.setOnClickListener {
            //close keyboard
            keyboard.closeKeyboard(this@Forgot, this@Forgot.getCurrentFocus()?.getWindowToken())
            intent = Intent(this@Forgot, ForgotByPhoneNumber::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
        }

        val emailForgot = findViewById<LinearLayout>(R.id.resetWithEmail)

        emailForgot.setOnClickListener {
            //close keyboard
            keyboard.closeKeyboard(this@Forgot, this@Forgot.getCurrentFocus()?.getWindowToken())
            intent = Intent(this@Forgot, ForgotByEmail::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Super is not called, so the default finish never happens. Instead MainActivity replaces the
     * whole task, and the clear-task flag removes this screen.
     */
    override fun onBackPressed() {
        //close keyboard
        keyboard.closeKeyboard(this, this.getCurrentFocus()?.getWindowToken())
        val intent = Intent(this, MainActivity::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()
        val accountManager = AccountManager()
        // Runs on every resume, including the first one after onCreate, and passes the overlay so
        // the check can show progress on it.
        accountManager.checkVersionMain(this, findViewById<View>(R.id.forgotWrapperProgressBar) as RelativeLayout)
    }
}
