/*
 * Collects a reset code typed one character per field into six fields and checks it with the
 * server for the phone number passed in the launch extras. If the code is accepted, it opens
 * ResetPasswordForm with both values. Text watchers chain the fields: filling a field moves focus
 * forward, emptying one clears every later field, and filling the sixth submits. A resend link
 * asks the server to send a new code to the same phone. Both requests read phone, which onCreate
 * sets, and back navigation always restarts ForgotByPhoneNumber in a cleared task.
 */
package com.example.fourdliveresults

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.content.Intent

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.functions.AccountManager
import com.example.fourdliveresults.functions.EventKeyboard
import com.example.fourdliveresults.models.ForgotResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ResetPassword : AppCompatActivity() {

    /**
     * Keyboard helper shared by onBackPressed, which closes the keyboard, and clearForm, which
     * reopens it on the first field.
     */
    var keyboard = EventKeyboard()
    /**
     * Phone number from the "User.phone" extra; both requests and the success intent read it, and
     * it is empty until onCreate assigns it.
     */
    var phone = ""
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)
        supportActionBar?.hide()

        //back button
        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        val bundle = intent?.extras
        // The nullable extra is turned into a String with toString, so phone is never null
        // afterwards.
        phone = (if (intent != null && bundle != null) {
            bundle.getString("User.phone")
        } else {
            null
        }).toString()
        findViewById<TextView>(R.id.resetPhoneNumber).text = phone
        findViewById<Button>(R.id.resetButton).setOnClickListener {
            userResetCode()
        }
        findViewById<TextView>(R.id.resendCode).setOnClickListener {
            userResendCode()
        }
        // Order matters: the watchers are attached first, so the setText("") calls in clearForm
        // pass through them; emptying field 1 clears fields 2 to 6 again and keeps focus on field
        // 1.
        buildResetCodeText()
        clearForm()
    }
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
    /**
     * Does not call super; instead it starts ForgotByPhoneNumber with NEW_TASK and CLEAR_TASK,
     * which removes this screen from the task rather than just popping it.
     */
    override fun onBackPressed()
    {
        keyboard.closeKeyboard(this, currentFocus?.windowToken)

        val intent = Intent(this, ForgotByPhoneNumber::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    /**
     * Joins the six field texts in order, so fields 1 to 6 holding "4","0","9","1","7","3" give
     * "409173". Only a fully empty result is rejected locally; a partial code such as "40" is
     * still sent, and the server decides.
     */
    private fun userResetCode()
    {
        val reset1 = findViewById<EditText>(R.id.resetCode1).text.toString()
        val reset2 = findViewById<EditText>(R.id.resetCode2).text.toString()
        val reset3 = findViewById<EditText>(R.id.resetCode3).text.toString()
        val reset4 = findViewById<EditText>(R.id.resetCode4).text.toString()
        val reset5 = findViewById<EditText>(R.id.resetCode5).text.toString()
        val reset6 = findViewById<EditText>(R.id.resetCode6).text.toString()
        val code = reset1 + reset2 + reset3 + reset4 + reset5 + reset6
        if (code.isEmpty())
        {
            findViewById<TextView>(R.id.errpr_message).text = "Please enter reset code"
            findViewById<TextView>(R.id.errpr_message).visibility = View.VISIBLE
            return
        }
        // The progress wrapper stays visible until one of the two callbacks hides it.
        findViewById<RelativeLayout>(R.id.forgotWrapperProgressBar).visibility = View.VISIBLE
        //RetroFit
        val call: Call<ForgotResponse?>? = RetrofitClient.getInstance()
            .api
            .userCheckResetCode(
                phone,
                code,
                GlobalData().device,
                GlobalData().passkey,
                GlobalData().appversion,
                getSharedPreferences("Setting", Context.MODE_PRIVATE)
                    .getString("My_Lang", "en")
            )
        // enqueue runs the call asynchronously; Retrofit on Android delivers these callbacks on
        // the main thread, so the views can be touched directly.
        call!!.enqueue(object : Callback<ForgotResponse?> {
            override fun onResponse(
                call: Call<ForgotResponse?>,
                response: Response<ForgotResponse?>
            ) {
                val forgotResponse = response.body()
                findViewById<RelativeLayout>(R.id.forgotWrapperProgressBar).visibility =
                    View.INVISIBLE
                // Success requires a non-null body whose data.status equals 1. Any other case,
                // including an HTTP error where body() returns null, takes the else branch.
                if (forgotResponse != null && forgotResponse.data?.status == 1) {
                    // Assigns the activity's own intent property, replacing the intent this screen
                    // was launched with, and then starts the next screen from it.
                    intent = Intent(
                        this@ResetPassword,
                        ResetPasswordForm::class.java
                    )
                    intent.flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    // The next screen receives the phone and the verified code under the same key
                    // style used for the incoming extra.
                    intent.putExtra("User.phone", phone)
                    intent.putExtra("User.code", code)
                    startActivity(intent)
                } else {
                    // The message comes from the response and is empty when the body or data is
                    // missing.
                    Toast.makeText(
                        this@ResetPassword,
                        forgotResponse?.data?.msg ?: "",
                        Toast.LENGTH_LONG
                    ).show()
                    // A rejected code empties all six fields and puts focus and the keyboard back
                    // on field 1. Because field 6 becomes empty, its watcher does not resubmit.
                    clearForm()
                }
            }

            // Transport failure, such as no connection or a parse error: shows the throwable's
            // message and leaves the typed digits in place.
            override fun onFailure(call: Call<ForgotResponse?>, t: Throwable) {
                Toast.makeText(this@ResetPassword, t.message, Toast.LENGTH_LONG)
                    .show()
                findViewById<RelativeLayout>(R.id.forgotWrapperProgressBar).visibility =
                    View.INVISIBLE
            }
        })

    }

    /**
     * Sends the same request shape as userResetCode, but without a code, so the server can issue a
     * new one for phone. A success shows the server message in a tinted toast; any other result
     * shows it plainly.
     */
    fun userResendCode()
    {
        findViewById<RelativeLayout>(R.id.forgotWrapperProgressBar).visibility = View.VISIBLE
        //RetroFit
        val call: Call<ForgotResponse?>? = RetrofitClient.getInstance()
            .api
            .userForgotPhoneNumber(
                phone,
                GlobalData().device,
                GlobalData().passkey,
                GlobalData().appversion,
                getSharedPreferences("Setting", Context.MODE_PRIVATE)
                    .getString("My_Lang", "en")
            )
        call!!.enqueue(object : Callback<ForgotResponse?> {
            override fun onResponse(
                call: Call<ForgotResponse?>,
                response: Response<ForgotResponse?>
            ) {
                val forgotResponse = response.body()
                findViewById<RelativeLayout>(R.id.forgotWrapperProgressBar).visibility =
                    View.INVISIBLE
                // Same success test as the reset call: a non-null body with data.status equal to
                // 1.
                if (forgotResponse != null && forgotResponse.data?.status == 1) {
                    val toast = Toast.makeText(
                        this@ResetPassword,
                        forgotResponse.data?.msg,
                        Toast.LENGTH_LONG
                    )
                    // The toast's view can be null on newer Android versions, so the background
                    // tint and the text colour are applied only through null checks.
                    val view = toast.view
                    //Gets the background of the Toast then sets the colour filter
                    view?.background?.setColorFilter(
                        resources.getColor(R.color.colorAccent),
                        PorterDuff.Mode.SRC_IN
                    )
                    //Gets the TextView from the Toast so it can be edited
                    if (view != null) {
                        // The toast's text lives in the platform's android.R.id.message TextView,
                        // which is why it is looked up by that id.
                        val textView = view.findViewById<TextView>(android.R.id.message)
                        textView?.setTextColor(resources.getColor(R.color.colorWhite))
                    }
                    toast.show()
                } else {
                    Toast.makeText(
                        this@ResetPassword,
                        forgotResponse?.data?.msg ?: "",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            override fun onFailure(call: Call<ForgotResponse?>, t: Throwable) {
                Toast.makeText(this@ResetPassword, t.message, Toast.LENGTH_LONG)
                    .show()
                findViewById<RelativeLayout>(R.id.forgotWrapperProgressBar).visibility =
                    View.INVISIBLE
            }
        })
    }
    override fun onResume() {
        super.onResume()
        // Runs the version check on every resume, not only on the first launch, and passes the
        // progress wrapper for the check to use.
        AccountManager().checkVersionMain(this, findViewById(R.id.forgotWrapperProgressBar))
    }
    /**
     * Only the first setText matters for the cascade: once field 1 is empty, its watcher clears
     * fields 2 to 6, so the later calls find them already empty.
     */
    fun clearForm()
    {
        findViewById<EditText>(R.id.resetCode1).setText("")
        findViewById<EditText>(R.id.resetCode2).setText("")
        findViewById<EditText>(R.id.resetCode3).setText("")
        findViewById<EditText>(R.id.resetCode4).setText("")
        findViewById<EditText>(R.id.resetCode5).setText("")
        findViewById<EditText>(R.id.resetCode6).setText("")
        findViewById<EditText>(R.id.resetCode1).requestFocus()
        keyboard.openKeyboard(this, findViewById<EditText>(R.id.resetCode1))
    }
    /**
     * Each field n from 1 to 5 gets a watcher. When field n is empty, every field after n is
     * cleared and focus stays on n; otherwise focus moves to field n+1. For example, typing "8"
     * into field 3 focuses field 4, and deleting that "8" clears fields 4 to 6. Fields 2 to 6 also
     * get a delete-key listener that moves focus to the previous field.
     */
    fun buildResetCodeText()
    {
        // Puts focus on field 1 before any watcher exists, so typing starts there.
        findViewById<EditText>(R.id.resetCode1).requestFocus()
        findViewById<EditText>(R.id.resetCode1).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (findViewById<EditText>(R.id.resetCode1).text.toString() == "") {
                    findViewById<EditText>(R.id.resetCode2).setText("")
                    findViewById<EditText>(R.id.resetCode3).setText("")
                    findViewById<EditText>(R.id.resetCode4).setText("")
                    findViewById<EditText>(R.id.resetCode5).setText("")
                    findViewById<EditText>(R.id.resetCode6).setText("")
                    findViewById<EditText>(R.id.resetCode1).requestFocus()
                } else {
                    findViewById<EditText>(R.id.resetCode2).requestFocus()
                }
            }
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun afterTextChanged(s: Editable) {}
        })
        findViewById<EditText>(R.id.resetCode2).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (findViewById<EditText>(R.id.resetCode2).text.toString() == "") {
                    findViewById<EditText>(R.id.resetCode3).setText("")
                    findViewById<EditText>(R.id.resetCode4).setText("")
                    findViewById<EditText>(R.id.resetCode5).setText("")
                    findViewById<EditText>(R.id.resetCode6).setText("")
                    findViewById<EditText>(R.id.resetCode2).requestFocus()
                } else {
                    findViewById<EditText>(R.id.resetCode3).requestFocus()
                }
            }
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun afterTextChanged(s: Editable) {}
        })
        // The listener checks only the key code, not the action, so it runs for both the press and
        // the release of delete. Returning false leaves the event unconsumed.
        findViewById<EditText>(R.id.resetCode2).setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                findViewById<EditText>(R.id.resetCode1).requestFocus()
            }
            false
        }
        findViewById<EditText>(R.id.resetCode3).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (findViewById<EditText>(R.id.resetCode3).text.toString() == "") {
                    findViewById<EditText>(R.id.resetCode4).setText("")
                    findViewById<EditText>(R.id.resetCode5).setText("")
                    findViewById<EditText>(R.id.resetCode6).setText("")
                    findViewById<EditText>(R.id.resetCode3).requestFocus()
                } else {
                    findViewById<EditText>(R.id.resetCode4).requestFocus()
                }
            }
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun afterTextChanged(s: Editable) {}
        })
        findViewById<EditText>(R.id.resetCode3).setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                findViewById<EditText>(R.id.resetCode2).requestFocus()
            }
            false
        }
        findViewById<EditText>(R.id.resetCode4).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (findViewById<EditText>(R.id.resetCode4).text.toString() == "") {
                    findViewById<EditText>(R.id.resetCode5).setText("")
                    findViewById<EditText>(R.id.resetCode6).setText("")
                    findViewById<EditText>(R.id.resetCode4).requestFocus()
                } else {
                    findViewById<EditText>(R.id.resetCode5).requestFocus()
                }
            }
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun afterTextChanged(s: Editable) {}
        })
        findViewById<EditText>(R.id.resetCode4).setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                findViewById<EditText>(R.id.resetCode3).requestFocus()
            }
            false
        }
        findViewById<EditText>(R.id.resetCode5).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (findViewById<EditText>(R.id.resetCode5).text.toString() == "") {
                    findViewById<EditText>(R.id.resetCode6).setText("")
                    findViewById<EditText>(R.id.resetCode5).requestFocus()
                } else {
                    findViewById<EditText>(R.id.resetCode6).requestFocus()
                }
            }
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun afterTextChanged(s: Editable) {}
        })
        findViewById<EditText>(R.id.resetCode5).setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                findViewById<EditText>(R.id.resetCode4).requestFocus()
            }
            false
        }
        // The last field has no field after it to move to. Entering any text there submits at
        // once, so typing the sixth digit sends the code without pressing resetButton.
        findViewById<EditText>(R.id.resetCode6).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Emptying the last field clears nothing else and only keeps focus on it.
                if (findViewById<EditText>(R.id.resetCode6).text.toString() == "") {
                    findViewById<EditText>(R.id.resetCode6).requestFocus()
                } else {
                    userResetCode()
                }
            }
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun afterTextChanged(s: Editable) {}
        })
        findViewById<EditText>(R.id.resetCode6).setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                findViewById<EditText>(R.id.resetCode5).requestFocus()
            }
            false
        }
    }
}
