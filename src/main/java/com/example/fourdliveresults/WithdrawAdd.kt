/*
 * Lets a signed-in user request a withdrawal. On create it fetches the available banks, saved
 * payout accounts, currency and balance, then fills a bank spinner and the balance display. On
 * submit it validates the form locally before posting the request. The balance, currency and
 * selected bank id are shared fields that loadWithdraw fills and submitWithdraw reads, so
 * submitting before the load completes sees balance 0.0 and fails the balance check. onResume
 * re-checks the session through checkLogin each time, and onPause schedules a task that clears the
 * stored user after an interval unless set_timer is "off".
 */
package com.example.fourdliveresults

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.format.Formatter
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.functions.Common
import com.example.fourdliveresults.models.AccountBank
import com.example.fourdliveresults.models.DataResponse
import com.example.fourdliveresults.models.LoginCheckResponse
import com.example.fourdliveresults.models.Withdraw
import com.example.fourdliveresults.models.WithdrawLoadResponse
import com.example.fourdliveresults.storage.SharedPrefManager

import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WithdrawAdd : AppCompatActivity() {
    /**
     * Stays 0.0 until loadWithdraw succeeds; submitWithdraw treats any value at or below 0 as
     * having no credit and then skips every other field check.
     */
    var balance = 0.0
    /**
     * Takes three values: "" when idle, "on" after onPause has scheduled the clearing task, and
     * "off" once the screen is deliberately navigating away, so that onPause schedules nothing.
     */
    var set_timer = ""
    /**
     * Replaced rather than reused in onResume, because a java.util.Timer that has been cancelled
     * throws on any further schedule call.
     */
    var timer = Timer()
    /**
     * Bank id of the spinner choice. It is "" while the prompt row is selected or nothing has been
     * chosen, and submitWithdraw reports a missing bank on "".
     */
    var curren_bank_id = ""
    /**
     * Shown until the server's currency arrives; also used inside the minimum-amount error text.
     */
    var currency = "MYR"
    var account_banks : List<AccountBank> = arrayListOf()
    /**
     * Bank option ids of the saved accounts, in the same order as the account list received in
     * loadWithdraw, so an index found here picks that account's name and number.
     */
    var account_bank_option_ids : ArrayList<String> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw_add)

        // Hide Action Bar Title and Back Button
        supportActionBar?.hide()

        // Back button in header bar
        val toolbar: Toolbar = findViewById(R.id.tool_bar)
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                onBackPressed()
            }
        })

        findViewById<Button>(R.id.withdrawButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                submitWithdraw()
            }
        })

        // Starts the asynchronous load; the spinner, balance and currency labels are only filled
        // once the response arrives.
        loadWithdraw()

        // Only recolours the button: green from 50 upward, grey below 50. It never enables or
        // disables the button, and submitWithdraw applies its own amount rules on submit.
        findViewById<EditText>(R.id.withdrawAmountText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val amount = findViewById<EditText>(R.id.withdrawAmountText).text.toString()
                // Empty text, or text that cannot be parsed such as a lone ".", leaves the current
                // background unchanged.
                if (amount != "") {
                    try {
                        if (amount.toDouble() >= 50) {
                            findViewById<Button>(R.id.withdrawButton).setBackgroundResource(R.drawable.button_green)
                        } else {
                            findViewById<Button>(R.id.withdrawButton).setBackgroundResource(R.drawable.button_grey)
                        }
                    } catch (e: NumberFormatException) {}
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })
    }

    /**
     * Toolbar up navigation goes through the same path as the back key.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Doesn't call super. Instead of returning to whatever lies below, it starts the withdraw
     * screen in a fresh task. Setting "off" first stops onPause from scheduling the user-clearing
     * task as this screen leaves.
     */
    override fun onBackPressed() {
        set_timer = "off"
        // Fully qualified because the imported models.Withdraw class has the same simple name.
        val intent = Intent(this, com.example.fourdliveresults.Withdraw::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    fun loadWithdraw() {
        // The overlay stays visible until one of the two callbacks hides it.
        findViewById<RelativeLayout>(R.id.withdrawAddLayoutProgressBar).visibility = View.VISIBLE

        val user = SharedPrefManager.getInstance(this).user
        RetrofitClient.getInstance().api.withdraw_load(
            user.token,
            GlobalData().getDevice(),
            GlobalData().getAppversion(),
            GlobalData().getPasskey(),
            getSharedPreferences("Setting", MODE_PRIVATE).getString("My_Lang", "en").toString()
        ).enqueue(object : Callback<WithdrawLoadResponse> {
            override fun onResponse(
                call: Call<WithdrawLoadResponse>,
                response: Response<WithdrawLoadResponse>
            ) {
                // body() is null for non-2xx replies, so those fall into the else branch and show
                // an empty toast.
                val withdrawBody = response?.body()
                findViewById<RelativeLayout>(R.id.withdrawAddLayoutProgressBar).visibility = View.INVISIBLE
                if (withdrawBody?.data?.status == 1) {
                    // With status 1 the banks, account list, currency and balance must all be
                    // present; each !! throws if one is missing.
                    val banks = withdrawBody?.data?.data?.banks!!
                    val account_banks = withdrawBody?.data?.data?.account_banks!!
                    currency = withdrawBody?.data?.data?.currency!!

                    balance = withdrawBody?.data?.data?.balance!!.toDouble()

                    // ref and list run in parallel: index 0 holds "" and the prompt, and bank i
                    // sits at i+1 in both. Example: banks A (id "7") and B (id "9") give list
                    // [prompt, A, B] and ref ["", "7", "9"], so picking row 2 sets curren_bank_id
                    // to "9".
                    var ref = arrayListOf("")
                    var list =  arrayListOf(resources.getString(R.string.default_select_bank))
                    for(bank in banks){
                        ref.add(bank.id!!)
                        list.add(bank.name)
                    }

                    for(account_bank in account_banks){
                        // Stored as strings so indexOf can compare them with the bank ids held in
                        // ref.
                        account_bank_option_ids.add(account_bank.bank_option_id.toString())
                    }

                    findViewById<TextView>(R.id.withdrawBalanceCurrency).setText(currency)
                    findViewById<TextView>(R.id.withdrawAmountCurrency).setText(currency)
                    // The balance label is written inside the callback, after formatting.
                    Common().formatNumber(balance){
                        findViewById<TextView>(R.id.withdrawBalance).setText("${it}")
                    }

                    val adapter = ArrayAdapter<String>(
                        this@WithdrawAdd, R.layout.spinner_item_withdraw, list
                    )
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

                    val spinner: Spinner = findViewById<Spinner>(R.id.withdrawBanks)
                    spinner.adapter = adapter
                    spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                            // Position 0 is the prompt row. It maps to "", so submit treats it as
                            // no bank chosen.
                            if (position > 0) {
                                curren_bank_id = ref[position]

                                // Prefill the saved account details for the chosen bank
                                val pos = account_bank_option_ids.indexOf(curren_bank_id)
                                // A bank with no saved account leaves the name and number fields
                                // holding whatever they already contain.
                                if (pos >= 0) {
                                    findViewById<EditText>(R.id.withdrawAccountName).setText(account_banks[pos].account_name)
                                    findViewById<EditText>(R.id.withdrawAccountNumber).setText(account_banks[pos].account_number)
                                }
                            } else {
                                curren_bank_id = ""
                            }
                        }

                        override fun onNothingSelected(parent: AdapterView<*>?) {

                        }
                    }


                } else {
                    // A failed status shows the server's message, or an empty toast if the body is
                    // missing; the spinner is then left unfilled.
                    Toast.makeText(this@WithdrawAdd, withdrawBody?.data?.msg ?: "", Toast.LENGTH_SHORT).show()
                }

            }

            override fun onFailure(call: Call<WithdrawLoadResponse>, t: Throwable) {
                // Network or parse failure: the message is shown, and balance keeps its previous
                // value.
                Toast.makeText(this@WithdrawAdd, t.message, Toast.LENGTH_SHORT).show()
                findViewById<RelativeLayout>(R.id.withdrawAddLayoutProgressBar).visibility = View.INVISIBLE
            }
        })
    }


    /**
     * Resets every error icon and message so that a new submit shows only the current errors;
     * submitWithdraw calls it first.
     */
    fun loadClear(){
        findViewById<TextView>(R.id.withdrawBalance).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
        findViewById<TextView>(R.id.withdrawBalanceError).setText("")
        findViewById<TextView>(R.id.withdrawBalanceError).visibility = View.GONE

        val spinner = findViewById<Spinner>(R.id.withdrawBanks)
        (spinner.selectedView as TextView?)?.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
        findViewById<TextView>(R.id.withdrawBanksError).setText("")
        findViewById<TextView>(R.id.withdrawBanksError).visibility = View.GONE

        findViewById<EditText>(R.id.withdrawAccountName).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
        findViewById<TextView>(R.id.withdrawAccountNameError).setText("")
        findViewById<TextView>(R.id.withdrawAccountNameError).visibility = View.GONE

        findViewById<EditText>(R.id.withdrawAccountNumber).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
        findViewById<TextView>(R.id.withdrawAccountNumberError).setText("")
        findViewById<TextView>(R.id.withdrawAccountNumberError).visibility = View.GONE

        findViewById<EditText>(R.id.withdrawAmountText).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
        findViewById<TextView>(R.id.withdrawAmountTextError).setText("")
        findViewById<TextView>(R.id.withdrawAmountTextError).visibility = View.GONE
    }


    /**
     * Validates and then posts. is_error only collects failures, so every failing field shows its
     * error at once instead of stopping at the first one.
     */
    fun submitWithdraw(){
        loadClear()

        var is_error = 0
        var bank_option_id = curren_bank_id
        var account_name = findViewById<EditText>(R.id.withdrawAccountName).text.toString()
        var account_number = findViewById<EditText>(R.id.withdrawAccountNumber).text.toString()
        var amount = 0.0
        try {
            // An empty or non-numeric amount becomes 0.0 and then fails the minimum check below.
            amount = findViewById<EditText>(R.id.withdrawAmountText).text.toString().toDouble()
        } catch (e: java.lang.Exception){
            amount = 0.0
        }

        // With no balance, the other fields aren't checked, so only this error appears.
        if (balance <= 0){
            is_error = 1
            findViewById<TextView>(R.id.withdrawBalanceError).visibility = View.VISIBLE
            findViewById<TextView>(R.id.withdrawBalanceError).setText(resources.getString(R.string.default_dont_have_credit_balance))
            findViewById<TextView>(R.id.withdrawBalance).setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.icon_error,0)
        } else {
            if (bank_option_id == ""){
                is_error = 1
                findViewById<TextView>(R.id.withdrawBanksError).visibility = View.VISIBLE
                findViewById<TextView>(R.id.withdrawBanksError).setText(resources.getString(R.string.default_select_your_bank))
                val spinner = findViewById<Spinner>(R.id.withdrawBanks)
                (spinner.selectedView as TextView).setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.icon_error,0)
            }
            if (account_name == ""){
                is_error = 1
                findViewById<TextView>(R.id.withdrawAccountNameError).visibility = View.VISIBLE
                findViewById<TextView>(R.id.withdrawAccountNameError).setText(resources.getString(R.string.default_select_your_account_bank))
                findViewById<EditText>(R.id.withdrawAccountName).setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.icon_error,0)
            }
            if (account_number == ""){
                is_error = 1
                findViewById<TextView>(R.id.withdrawAccountNumberError).visibility = View.VISIBLE
                findViewById<TextView>(R.id.withdrawAccountNumberError).setText(resources.getString(R.string.default_select_you_account_number))
                findViewById<EditText>(R.id.withdrawAccountNumber).setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.icon_error,0)
            }
            // This check and the next both write the same error view, so the later one wins. With
            // balance 80 and amount 90, the minimum message is set and then replaced by the
            // check-balance message.
            if (amount < 100){
                is_error = 1
                findViewById<TextView>(R.id.withdrawAmountTextError).visibility = View.VISIBLE
                findViewById<TextView>(R.id.withdrawAmountTextError).setText("${resources.getString(R.string.default_minimum_withdraw)} ${currency} 100")
                findViewById<EditText>(R.id.withdrawAmountText).setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.icon_error,0)
            }
            if (amount > balance){
                is_error = 1
                findViewById<TextView>(R.id.withdrawAmountTextError).visibility = View.VISIBLE
                findViewById<TextView>(R.id.withdrawAmountTextError).setText(resources.getString(R.string.default_check_balance))
                findViewById<EditText>(R.id.withdrawAmountText).setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.icon_error,0)
            }
        }


        if (is_error == 0){
            // The overlay and the disabled button block a second submit until one of the callbacks
            // restores them.
            findViewById<RelativeLayout>(R.id.withdrawAddLayoutProgressBar).visibility = View.VISIBLE
            findViewById<Button>(R.id.withdrawButton).isEnabled = false

            val wm = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
            val  ipAddress = Formatter.formatIpAddress(wm.connectionInfo.ipAddress)
            // The raw text is sent, not the parsed double, so "150.50" is posted exactly as typed.
            var amount = findViewById<EditText>(R.id.withdrawAmountText).text.toString()

            val user = SharedPrefManager.getInstance(this).user
            RetrofitClient.getInstance().api.withdraw_add(
                user.token,
                GlobalData().getDevice(),
                GlobalData().getAppversion(),
                GlobalData().getPasskey(),
                getSharedPreferences("Setting", MODE_PRIVATE).getString("My_Lang", "en").toString(),
                bank_option_id,
                account_name,
                account_number,
                amount,
                ipAddress
            ).enqueue(object : Callback<DataResponse> {
                override fun onResponse(call: Call<DataResponse>, response: Response<DataResponse>) {
                    val resp = response?.body()
                    Toast.makeText(this@WithdrawAdd, resp?.data?.msg ?: "", Toast.LENGTH_LONG).show()

                    // On success, "off" keeps onPause from scheduling the clear while the screen
                    // leaves for the result screen, which receives the new withdrawal id as an
                    // extra.
                    if (resp?.data?.status == 1){
                        set_timer = "off"
                        val intent = Intent(this@WithdrawAdd, WithdrawResult::class.java)
                        intent.putExtra("Withdraw.id", resp?.data?.id)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                    }
                    // Runs after every response, success included, so the overlay and button are
                    // reset even after the next activity has been started.
                    findViewById<RelativeLayout>(R.id.withdrawAddLayoutProgressBar).visibility = View.INVISIBLE
                    findViewById<Button>(R.id.withdrawButton).isEnabled = true
                }

                override fun onFailure(call: Call<DataResponse>, t: Throwable) {
                    Toast.makeText(this@WithdrawAdd, t.message, Toast.LENGTH_SHORT).show()
                    findViewById<RelativeLayout>(R.id.withdrawAddLayoutProgressBar).visibility = View.INVISIBLE
                    findViewById<Button>(R.id.withdrawButton).isEnabled = true
                }
            })
        }
    }


    /**
     * Verifies the session with the server. A stored id of "0" is treated as signed out and goes
     * straight to Login without any request.
     */
    fun checkLogin(){
        val activity:Activity = this
        findViewById<RelativeLayout>(R.id.withdrawAddLayoutProgressBar).visibility = View.VISIBLE
        if (SharedPrefManager.getInstance(activity).user.id.toString() == "0"){
            set_timer = "off"
            findViewById<RelativeLayout>(R.id.withdrawAddLayoutProgressBar).visibility = View.INVISIBLE
            val intent = Intent(this, Login::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        } else {
            val user = SharedPrefManager.getInstance(activity).user
            RetrofitClient.getInstance().api.checkLogin(
                user.token,
                GlobalData().getDevice(),
                GlobalData().getAppversion(),
                GlobalData().getPasskey(),
                getSharedPreferences("Setting", MODE_PRIVATE).getString("My_Lang", "en").toString()
            ).enqueue(object : Callback<LoginCheckResponse> {
                override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                    findViewById<RelativeLayout>(R.id.withdrawAddLayoutProgressBar).visibility = View.INVISIBLE
                }

                override fun onResponse(
                    call: Call<LoginCheckResponse>,
                    response: Response<LoginCheckResponse>
                ) {
                    val loginBody = response?.body()
                    findViewById<RelativeLayout>(R.id.withdrawAddLayoutProgressBar).visibility = View.INVISIBLE
                    // toString on a null appversion yields "null", which the second branch
                    // catches.
                    val appversion = loginBody?.data?.appversion.toString()
                    // A negative status means the server rejected the session. The cart session
                    // and stored user are cleared before going to Login. A null body counts as
                    // status 0, and its missing appversion then shows the warning.
                    if ((loginBody?.data?.status ?: 0) < 0){
                        set_timer = "off"
                        getSharedPreferences("Setting", MODE_PRIVATE).edit().apply {
                            putString("cart_session_id", "")
                            apply()
                        }
                        SharedPrefManager.getInstance(activity).clear()
                        Toast.makeText(activity, loginBody?.data?.msg, Toast.LENGTH_LONG).show()
                        val intent = Intent(activity, Login::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                    } else if (appversion == "" || appversion == "null" || appversion == "NULL") {
                        val builder = AlertDialog.Builder(activity)
                        builder.setTitle("Warning!!!")
                        builder.setMessage("Invalid request or lost connection. Please try again or restart applications.")
                        builder.setIcon(android.R.drawable.ic_dialog_alert)
                        builder.setPositiveButton("OK") { dialogInterface, which ->
                            dialogInterface.cancel()
                        }
                        val alertDialog: AlertDialog = builder.create()
                        alertDialog.setCancelable(false)
                        alertDialog.show()
                    } else if (loginBody?.data?.appversion != GlobalData().getAppversion()){
                        set_timer = "off"
                        val intent = Intent(activity, Download::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        intent.putExtra("ResultDownloadUrl", loginBody?.data?.link)
                        intent.putExtra("ResultDownloadVersion", loginBody?.data?.appversion)
                        startActivity(intent)
                        finish()
                    } else {
                        // Versions match: the stored user data is refreshed from the response
                        // while the current token is kept.
                        SharedPrefManager.getInstance(applicationContext).saveUser(loginBody?.data?.data, SharedPrefManager.getInstance(activity).user.token)
                    }
                }
            })
        }
    }


    /**
     * If the last pause scheduled a clear, it is dropped by cancelling and replacing the Timer
     * before the task runs, and set_timer goes back to "". Any exception thrown here, checkLogin
     * included, is swallowed.
     */
    override fun onResume() {
        super.onResume()
        try {
            if (set_timer == "on") {
                timer.cancel()
                timer = Timer()
                set_timer = ""
            }
            checkLogin()
        } catch (e:java.lang.Exception){}
    }

    /**
     * Each pause not flagged "off" schedules one task that clears the stored user after the
     * interval from GlobalData. onResume cancels it if the user returns first.
     */
    override fun onPause() {
        super.onPause()
        val timer_interval = GlobalData().getTimer_interval()
        if (set_timer != "off") {
            set_timer = "on"
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // Runs on the Timer's own background thread, not the UI thread.
                    SharedPrefManager.getInstance(this@WithdrawAdd).clear()
                }
            }, timer_interval)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending clear task so it cannot fire after the activity is gone.
        timer.cancel()
    }
}
