/*
 * Lets a user ask the server to start a password reset by phone number and, when the server
 * accepts, opens ResetPassword carrying that number. onCreate wires the toolbar, the login link
 * and the submit button, then focuses the phone field and opens the keyboard. A tap on
 * forgotButton goes through onClick to userForgot, which checks the field, shows the progress
 * overlay and sends an asynchronous request whose callback hides the overlay again. Back, toolbar
 * navigation and the login link each start a new task rather than popping this screen. Every
 * resume also runs the account version check.
 */
package com.example.fourdliveresults

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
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
import com.example.fourdliveresults.models.ForgotResponse


import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Screen that takes a phone number, asks the server to start a password reset, and on success
 * moves to ResetPassword carrying that number.
 */
// The views of activity_forgot_phone, under the names the code reads them by.
private val ForgotByPhoneNumber.tool_bar get() = findViewById<Toolbar>(R.id.tool_bar)
private val ForgotByPhoneNumber.forgotLogin get() = findViewById<TextView>(R.id.forgotLogin)
private val ForgotByPhoneNumber.forgotButton get() = findViewById<Button>(R.id.forgotButton)
private val ForgotByPhoneNumber.forgotPhoneNumber get() = findViewById<EditText>(R.id.forgotPhoneNumber)
private val ForgotByPhoneNumber.forgotWrapperProgressBar get() = findViewById<RelativeLayout>(R.id.forgotWrapperProgressBar)

class ForgotByPhoneNumber : AppCompatActivity(), View.OnClickListener {

    // Helper that shows and hides the soft keyboard, used when the screen opens and before each
    // navigation away.
    var keyboard = EventKeyboard()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_phone)

        // The default action bar is hidden because the layout supplies its own toolbar.
        supportActionBar?.apply {
            hide()
        }

        tool_bar.setNavigationOnClickListener { onBackPressed() }

        /**
         * onClick [Handle Login]
         */
        forgotLogin.setOnClickListener {
            // The keyboard is closed before leaving so it does not stay over the next screen.
            keyboard.closeKeyboard(this@ForgotByPhoneNumber, currentFocus?.windowToken)
            intent = Intent(this, Login::class.java)
            // NEW_TASK with CLEAR_TASK empties the back stack, so Login becomes the only activity
            // and Back from it cannot return here.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent);
        }

        forgotButton.setOnClickListener(this)

        // Focusing the field first gives the keyboard a target, so it opens straight onto the
        // phone number.
        forgotPhoneNumber.requestFocus()
        keyboard.openKeyboard(this@ForgotByPhoneNumber, forgotPhoneNumber)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()

        return true
    }

    // Back does not just finish this activity; it starts Forgot in a cleared task, so this screen
    // is discarded rather than kept underneath.
    override fun onBackPressed() {
        keyboard.closeKeyboard(this@ForgotByPhoneNumber, currentFocus?.windowToken)
        val intent = Intent(this, Forgot::class.java)
        intent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    private fun userForgot(){
        // Trimming first means a field holding only spaces counts as empty and is rejected below.
        val userPhoneNumber: String = forgotPhoneNumber.text.toString().trim()

        /**
         * Check empty phone number
         */
        if(userPhoneNumber.isEmpty()){
            forgotPhoneNumber.error = resources.getString(R.string.alert_phone_required)
            forgotPhoneNumber.requestFocus()
            return
        }

        // The overlay stays visible until the callback hides it, on both success and failure.
        forgotWrapperProgressBar.visibility = View.VISIBLE

        // Each GlobalData() call builds a new object, so these reads get the field initializer
        // values.
        val key: String = GlobalData().passkey
        val device: String = GlobalData().device
        val version: String = GlobalData().appversion
        val sp: SharedPreferences = this.getSharedPreferences("Setting", Context.MODE_PRIVATE)
        // The language comes from the "Setting" preferences and is "en" when nothing is stored.
        val userLang: String? = sp.getString("My_Lang", "en")


        val api = RetrofitClient.getInstance().api
        // enqueue runs the call off the main thread, and Retrofit on Android delivers the
        // callbacks back on the main thread, which allows the view changes inside them.
        api.userForgotPhoneNumber(userPhoneNumber, device, key, version, userLang)
            .enqueue(
                object : Callback<ForgotResponse> {
                    override fun onResponse(
                        call: Call<ForgotResponse>,
                        response: Response<ForgotResponse>
                    ) {

                        // body() is null for a non-success HTTP response, so the status check
                        // below then fails and the else branch runs.
                        val checkResponse = response.body()

                        forgotWrapperProgressBar.visibility = View.INVISIBLE
                        // Only status 1 counts as success, while any other value, a null data or a
                        // null body shows the message and keeps the user here.
                        if(checkResponse?.data?.status == 1){

                            val toast = Toast.makeText(this@ForgotByPhoneNumber, checkResponse.data?.msg, Toast.LENGTH_LONG)
                            // toast.view can be null, and then the safe calls skip the accent
                            // background and white text and show a plain toast.
                            toast.view?.background?.setColorFilter(resources.getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN)
                            val text: TextView? = toast.view?.findViewById(android.R.id.message)
                            text?.setTextColor(resources.getColor(R.color.colorWhite));
                            toast.show()
                            intent = Intent(this@ForgotByPhoneNumber, ResetPassword::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            // ResetPassword receives the number under the "User.phone" key.
                            intent.putExtra("User.phone", userPhoneNumber)
                            startActivity(intent)

                        }else{
                            Toast.makeText(this@ForgotByPhoneNumber, checkResponse?.data?.msg, Toast.LENGTH_LONG).show()
                            forgotPhoneNumber.requestFocus()
                        }

                    }

                    override fun onFailure(call: Call<ForgotResponse>, t: Throwable) {
                        // The failure path covers network or conversion errors and shows the
                        // throwable's message.
                        Toast.makeText(this@ForgotByPhoneNumber, t.message, Toast.LENGTH_LONG).show()
                        forgotWrapperProgressBar.visibility = View.INVISIBLE
                    }
                }
            )

    }


    override fun onClick(v: View) {
        // Only forgotButton is registered with this listener, so the when handles just that id.
        when (v.id) {
            R.id.forgotButton -> {
                userForgot()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume and receives the progress overlay to use during the check.
        AccountManager().checkVersionMain(this@ForgotByPhoneNumber, forgotWrapperProgressBar)
    }

}
