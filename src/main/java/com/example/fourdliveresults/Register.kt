/*
 * Registration screen: it reads name, phone, email and password, checks them locally, then sends
 * them with a stored referral id, device data and the saved language to the server through
 * Retrofit. A progress overlay is shown before the asynchronous call and hidden in both callbacks.
 * When the reply's status is 1, the returned user and token are saved and Dashboard starts in a
 * fresh task; otherwise the server's message is shown as a toast. The back button, toolbar and
 * login link also replace the whole task, after closing the soft keyboard. Each resume runs a
 * version check that uses the same overlay.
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
import com.example.fourdliveresults.models.RegisterResponse
import com.example.fourdliveresults.storage.SharedPrefManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Register : AppCompatActivity(), View.OnClickListener {
    /**
     * Shared by the back path, the login link and the register button, so the soft keyboard is
     * closed before any navigation or request.
     */
    var keyboard : EventKeyboard = EventKeyboard()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        supportActionBar?.hide()

        val toolBar: Toolbar? = findViewById(R.id.tool_bar)

        // The non-null assertion throws at startup if the layout has no tool_bar view.
        toolBar!!.setNavigationOnClickListener {
            onBackPressed()
        }

        val registerLogin: TextView = findViewById(R.id.registerLogin)

        registerLogin.setOnClickListener {
            keyboard.closeKeyboard(this, currentFocus?.windowToken)
            // This assigns the activity's own intent property, not a local value; the flags clear
            // the task, so pressing back in Login cannot return here.
            this.intent = Intent(this@Register, Login::class.java)
            this.intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(this.intent)
        }

        val registerButton: Button = findViewById(R.id.registerButton)

        registerButton.setOnClickListener(this)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * super is not called: instead of popping this screen, MainActivity becomes the root of a
     * cleared task.
     */
    override fun onBackPressed() {
        keyboard.closeKeyboard(this, currentFocus?.windowToken)
        val mainActivity = Intent(this@Register, MainActivity::class.java)
        mainActivity.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(mainActivity)
    }

    /**
     * Checks run in the order name, phone, password, and the first failure sets the error, takes
     * focus and returns before the overlay or the request. For example, name "Ann" with an empty
     * phone flags only the phone field. Email is sent without any check.
     */
    private fun userRegister() {
        val registerEmail: EditText = findViewById(R.id.registerEmail)
        val registerPassword: EditText = findViewById(R.id.registerPassword)
        val registerPhone: EditText= findViewById(R.id.registerPhone)
        val registerName: EditText= findViewById(R.id.registerName)

        val email : String = registerEmail.text.toString().trim()
        val password : String = registerPassword.text.toString().trim()
        val phone : String = registerPhone.text.toString().trim()
        val name : String = registerName.text.toString().trim()

        if(name.isEmpty()) {
            findViewById<EditText>(R.id.registerName).error = resources.getString(R.string.alert_name_required)
            findViewById<EditText>(R.id.registerName).requestFocus()
            return
        }

        if(phone.isEmpty()) {
            findViewById<EditText>(R.id.registerPhone).error = resources.getString(R.string.alert_phone_required)
            findViewById<EditText>(R.id.registerPhone).requestFocus()
            return
        }

        if(password.isEmpty()) {
            findViewById<EditText>(R.id.registerPassword).error = resources.getString(R.string.alert_password_required)
            findViewById<EditText>(R.id.registerPassword).requestFocus()
            return
        }
        // The length is taken after trim, so "  ab123  " counts as 5 characters and is rejected.
        if(password.length < 6) {
            findViewById<EditText>(R.id.registerPassword).error = resources.getString(R.string.alert_password_should_be_atleast_6_character_long)
            findViewById<EditText>(R.id.registerPassword).requestFocus()
            return
        }

        val referralPreferences = getSharedPreferences("Referral", 0)
        // If no referral id is stored, an empty string is sent.
        val refId = referralPreferences.getString("mls_id", "").toString()

        val registerWrapperProgressBar: RelativeLayout = this.findViewById(R.id.registerWrapperProgressBar)
        registerWrapperProgressBar.visibility = View.VISIBLE

        val device: String? = GlobalData().device
        val passkey: String? = GlobalData().passkey
        val appversion : String = GlobalData().appversion

        val pref = this.getSharedPreferences("Setting", 0)
        // If no language is saved, "en" is sent.
        val languages = pref!!.getString("My_Lang", "en")

        // enqueue returns at once, and the callbacks below run later. Retrofit delivers them on
        // the Android main thread, which is why they can change views.
        RetrofitClient.getInstance().api.userRegister(name,phone,email,password,refId,device,passkey,appversion,languages).enqueue(object :
            Callback<RegisterResponse> {
            override fun onResponse(call: Call<RegisterResponse>, response: Response<RegisterResponse>) {
                val registerResponse: RegisterResponse? = response.body()
                val registerWrapperProgressBar: RelativeLayout = this@Register.findViewById(R.id.registerWrapperProgressBar)
                registerWrapperProgressBar.visibility = View.INVISIBLE

                // Safe calls send a null body, such as one from an HTTP error status, to the else
                // branch. There the toast text may be null.
                if(registerResponse?.data?.status == 1) {
                    SharedPrefManager.getInstance(applicationContext).saveUser(registerResponse.data?.data, registerResponse.data?.token)
                    val dashboard: Intent = Intent(this@Register, Dashboard::class.java)
                    dashboard.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(dashboard)
                }else {
                    Toast.makeText(this@Register, registerResponse?.data?.msg, Toast.LENGTH_LONG).show()
                }
            }

            // Called on network or conversion errors. The overlay is hidden here too, so the form
            // can be used again.
            override fun onFailure(call: Call<RegisterResponse>, t: Throwable) {
                Toast.makeText(this@Register, t.message, Toast.LENGTH_LONG).show()
                val registerWrapperProgressBar: RelativeLayout = this@Register.findViewById(R.id.registerWrapperProgressBar)
                registerWrapperProgressBar.visibility = View.INVISIBLE
            }

        })
    }

    override fun onClick(v: View) {
        // Only the register button is routed through this listener; other views use lambdas.
        when(v.id) {
            R.id.registerButton -> {
                keyboard.closeKeyboard(this, v.windowToken)
                userRegister()
            }
        }
    }

    /**
     * This also runs right after onCreate, so a version check happens on first display as well as
     * on every return.
     */
    override fun onResume() {
        super.onResume()
        val accountManager : AccountManager = AccountManager()
        val registerWrapperProgressBar: RelativeLayout = this.findViewById(R.id.registerWrapperProgressBar)
        accountManager.checkVersionMain(this, registerWrapperProgressBar)
    }
}
