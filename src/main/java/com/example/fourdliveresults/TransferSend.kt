/*
 * Runs the screen for sending a transfer amount to a phone number: the user picks an amount in a
 * modal, enters or picks a phone, confirms with a password, and the app then calls
 * transferBalance. A confirmed password leads to transferBalance, and a successful transfer opens
 * TransferSendReceipt. The set_timer string and timer are shared by the lifecycle methods and
 * every navigation path. onPause schedules clearing of stored user data after an idle interval,
 * onResume cancels that task, and each screen change sets set_timer to "off" first so that leaving
 * does not arm it. Every resume also runs checkLogin, which can redirect to Login or Download.
 */
package com.example.fourdliveresults

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Bundle
import android.provider.ContactsContract
import android.text.Editable
import android.text.TextWatcher
import android.text.format.Formatter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.functions.BuildInflater
import com.example.fourdliveresults.functions.EventKeyboard
import com.example.fourdliveresults.models.DataResponse
import com.example.fourdliveresults.models.LoginCheckResponse
import com.example.fourdliveresults.storage.SharedPrefManager

import java.util.Timer
import java.util.TimerTask

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TransferSend : AppCompatActivity() {

    private lateinit var animShow: Animation
    private lateinit var animHide: Animation

    /**
     * Holds one of three states. "on" means onPause scheduled the idle task, "off" means the
     * screen is leaving and onPause must not schedule, and "" is the initial state and the state
     * after onResume cancels. Once set to "off" it is never reset, so this instance schedules
     * nothing again.
     */
    var set_timer: String = ""
    /**
     * Replaced in onResume after cancel() because a cancelled java.util.Timer throws
     * IllegalStateException on any later schedule call.
     */
    var timer = Timer()

    /**
     * Request code passed to startActivityForResult in loadContacts and matched in
     * onActivityResult.
     */
    val REQUEST_PHONE_NUMBER = 1

    /**
     * Two rows of three preset amounts handed to BuildInflater.transferSendAmountOptions. The
     * smallest preset equals min_amount.
     */
    val transferSendAmount = arrayOf(
        arrayOf(5, 20, 50),
        arrayOf(100, 300, 500)
    )
    /**
     * The single threshold used by both text watchers, selectAmount, submitTransferSend and
     * checkPassword. Changing it changes every check at once.
     */
    var min_amount = 5

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer_send)

        // The layout supplies its own Toolbar, and its navigation icon is routed to onBackPressed
        // below.
        supportActionBar?.hide()

        //tool bar
        val toolBar = findViewById<Toolbar>(R.id.tool_bar)
        toolBar.setNavigationOnClickListener { onBackPressed() }
        // The animations are lateinit, so they must be loaded here before any modal show or hide
        // method runs.
        animShow = AnimationUtils.loadAnimation(this, R.anim.view_show)
        animHide = AnimationUtils.loadAnimation(this, R.anim.view_hide)

        //show modal select amount
        val transferSendWrapperAmount = findViewById<LinearLayout>(R.id.transferSendWrapperAmount)
        // Tapping the amount row opens the amount modal rather than editing the amount directly.
        transferSendWrapperAmount.setOnClickListener {
            loadShowModalSelectAmount()
        }
        val transferSendCancel = findViewById<TextView> (R.id.transferSendCancel)
        transferSendCancel.setOnClickListener {
            loadCloseModalSelectAmount()
        }
        val transferSendSelectAmountOverflow = findViewById<LinearLayout> (R.id.transferSendSelectAmountOverflow)
        // Tapping the dimmed area around the modal closes it the same way Cancel does.
        transferSendSelectAmountOverflow.setOnClickListener {
            loadCloseModalSelectAmount()
        }
        // consume clicks so they do not reach the overflow behind the modal
        val transferSendSelectAmountWrapper = findViewById<RelativeLayout> (R.id.transferSendSelectAmountWrapper)
        transferSendSelectAmountWrapper.setOnClickListener { }

        //select amount
        val transferSendAmountButton = findViewById<Button> (R.id.transferSendAmountButton)
        transferSendAmountButton.setOnClickListener {
            selectAmount()
        }
        // Builds the preset amount options from transferSendAmount.
        loadSelectedAmount()
        val transferSendModalAmountText = findViewById<EditText>(R.id.transferSendModalAmountText)
        // Only recolours the modal's OK button and never disables it, so selectAmount validates
        // again. For example "4" turns it grey and "5" turns it green. Empty text keeps the
        // previous colour, and text that overflows Int, such as "3000000000", throws
        // NumberFormatException and also keeps the previous colour.
        transferSendModalAmountText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (!transferSendModalAmountText.text.toString().isEmpty()) {
                    try {
                        val modalAmount = transferSendModalAmountText.text.toString().toInt()
                        if (modalAmount >= min_amount) {
                            transferSendAmountButton.setBackgroundResource(R.drawable.button_green)
                        }else{
                            transferSendAmountButton.setBackgroundResource(R.drawable.button_grey)
                        }
                    }catch (e:NumberFormatException){}
                }
            }
            override fun afterTextChanged(s: Editable) {}
        })
        val transferSendAmountText = findViewById<TextView> (R.id.transferSendAmountText)
        // Fires when selectAmount writes the chosen amount and recolours the main send button.
        // When selectAmount falls back to "0", the button turns grey.
        transferSendAmountText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int){}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (!transferSendAmountText.text.toString().isEmpty()) {
                    try {
                        val modalAmount = transferSendAmountText.text.toString().toInt()
                        if (modalAmount >= min_amount) {
                            findViewById<Button>(R.id.transferSendButton).setBackgroundResource(R.drawable.button)
                        }else{
                            findViewById<Button>(R.id.transferSendButton).setBackgroundResource(R.drawable.button_grey)
                        }
                    }catch (e:NumberFormatException){}
                }
            }
            override fun afterTextChanged(s: Editable) {}
        })

        //submit send
        val transferSendButton = findViewById<Button> (R.id.transferSendButton)
        // Submitting only opens the password modal; the network calls start from the password
        // button.
        transferSendButton.setOnClickListener {
            submitTransferSend()
        }

        //contact
        val transferSendPickContact = findViewById<Button> (R.id.transferSendPickContact)
        transferSendPickContact.setOnClickListener {
            loadContacts()
        }

        //Btn cancel password
        val transferSendInputPasswordCancel = findViewById<TextView> (R.id.transferSendInputPasswordCancel)
        transferSendInputPasswordCancel.setOnClickListener {
            loadCloseModalInputPassword()
        }

        //btn submit password
        val transferSendInputPasswordButton = findViewById<Button> (R.id.transferSendInputPasswordButton)
        // Starts the password check, which is followed by the transfer itself.
        transferSendInputPasswordButton.setOnClickListener {
            checkPassword()
        }

    }

    /**
     * Sends toolbar up-navigation through the same path as the back key.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * super is not called. The screen instead starts Transfer as a new task that clears the back
     * stack, which removes this activity. set_timer is set to "off" first so that the onPause
     * caused by leaving does not schedule the idle clear.
     */
    override fun onBackPressed() {
        //global variable close timer
        set_timer = "off"
        // End
        val eventKeyboard = EventKeyboard()
        // currentFocus may be null, and then a null token is passed.
        eventKeyboard.closeKeyboard(this, this.currentFocus?.windowToken)
        val nextScreen = Intent(this, Transfer::class.java)
        nextScreen.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(nextScreen)
    }

    /**
     * Hides both the animated inner wrapper and the outer container, then closes the keyboard
     * using the wrapper's window token.
     */
    fun loadCloseModalSelectAmount(){
        val transferSendSelectAmountWrapper = findViewById<RelativeLayout> (R.id.transferSendSelectAmountWrapper)
        transferSendSelectAmountWrapper.visibility = View.GONE

        findViewById<RelativeLayout>(R.id.transferSendSelectAmountWrapper).startAnimation(animHide)

        val transferSendSelectAmount = findViewById<RelativeLayout> (R.id.transferSendSelectAmount)
        transferSendSelectAmount.visibility = View.GONE

        val eventKeyboard = EventKeyboard()
        eventKeyboard.closeKeyboard(this, findViewById<RelativeLayout>(R.id.transferSendSelectAmountWrapper)?.windowToken)
    }

    /**
     * Makes the outer container visible before the wrapper so the animated wrapper appears inside
     * a visible parent. It then focuses the amount field and opens the keyboard on it.
     */
    fun loadShowModalSelectAmount(){
        val transferSendSelectAmount = findViewById<RelativeLayout> (R.id.transferSendSelectAmount)
        transferSendSelectAmount.visibility = View.VISIBLE

        val transferSendSelectAmountWrapper = findViewById<RelativeLayout> (R.id.transferSendSelectAmountWrapper)
        transferSendSelectAmountWrapper.visibility = View.VISIBLE

        findViewById<RelativeLayout>(R.id.transferSendSelectAmountWrapper).startAnimation(animShow)

        val transferSendModalAmountText = findViewById<EditText>(R.id.transferSendModalAmountText)
        transferSendModalAmountText.requestFocus()

        val eventKeyboard = EventKeyboard()
        eventKeyboard.openKeyboard(this, transferSendModalAmountText)
    }

    /**
     * Also clears the typed password, so reopening the modal starts with an empty field.
     */
    fun loadCloseModalInputPassword(){
        val transferSendInputPassword = findViewById<RelativeLayout> (R.id.transferSendInputPassword)
        transferSendInputPassword.visibility = View.GONE

        findViewById<RelativeLayout>(R.id.transferSendInputPassword).startAnimation(animHide)

        val eventKeyboard = EventKeyboard()
        eventKeyboard.closeKeyboard(this, findViewById<RelativeLayout>(R.id.transferSendInputPasswordWrapper)?.windowToken)

        findViewById<EditText>(R.id.transferSendInputPasswordText).setText("")
    }

    /**
     * Focuses the password field and opens the keyboard on it after the slide-in animation starts.
     */
    fun loadShowModalInputPassword(){
        val transferSendInputPassword = findViewById<RelativeLayout> (R.id.transferSendInputPassword)
        transferSendInputPassword.visibility = View.VISIBLE

        findViewById<RelativeLayout>(R.id.transferSendInputPassword).startAnimation(animShow)

        val transferSendInputPasswordText = findViewById<EditText>(R.id.transferSendInputPasswordText)
        transferSendInputPasswordText.requestFocus()

        val eventKeyboard = EventKeyboard()
        eventKeyboard.openKeyboard(this, transferSendInputPasswordText)
    }

    fun loadSelectedAmount() {
        val buildInflater = BuildInflater()
        buildInflater.transferSendAmountOptions(this, transferSendAmount)
    }

    /**
     * Parses the modal text. "50" closes the modal and writes "50" to the main field, which makes
     * the watcher activate the send button. "3" shows the minimum toast, and "0" or "-3" shows the
     * enter-amount toast. An empty or non-numeric value throws, writes "0", and leaves the modal
     * open.
     */
    @SuppressLint("SetTextI18n")
    fun selectAmount(){
        try {
            val modalAmount = findViewById<EditText>(R.id.transferSendModalAmountText).text.toString().toInt()
            if(modalAmount > 0){
                if(modalAmount >= min_amount) {
                    loadCloseModalSelectAmount()
                    val transferSendAmountText = findViewById<TextView>(R.id.transferSendAmountText)
                    transferSendAmountText.text = modalAmount.toString()
                }else{
                    Toast.makeText(this, resources.getString(R.string.alert_minimum_transfer_myr), Toast.LENGTH_SHORT).show()
                }
            }else{
                Toast.makeText(this, resources.getString(R.string.alert_enter_transfer_amount), Toast.LENGTH_SHORT).show()
            }
        }catch (e:NumberFormatException) {
            val transferSendAmountText = findViewById<TextView>(R.id.transferSendAmountText)
            transferSendAmountText.text = 0.toString()
        }
    }

    /**
     * Opens the password modal only for a non-empty phone and an amount of at least min_amount.
     * Lower amounts, and an amount field that is not numeric, do nothing here.
     */
    fun submitTransferSend(){
        val phone = findViewById<EditText>(R.id.profilePhone).text.toString()
        // toIntOrNull with a 0 fallback makes an empty or non-numeric amount fail the minimum
        // check without throwing.
        val amount = findViewById<TextView>(R.id.transferSendAmountText).text.toString().toIntOrNull() ?: 0
        if(phone == ""){
            Toast.makeText(this, resources.getString(R.string.alert_phone_required), Toast.LENGTH_SHORT).show()
        }else if(amount >= min_amount) {
            loadShowModalInputPassword()
        }
    }

    /**
     * Repeats the phone and amount checks, then chains two asynchronous calls. First
     * checkPasswordLogin verifies the password; only on status 1 does transferBalance send the
     * amount, phone, remark and Wi-Fi IP. The password button stays disabled while a request is in
     * flight and is re-enabled on every failure path. It stays disabled only when the screen moves
     * to the receipt.
     */
    fun checkPassword(){
        val phone = findViewById<EditText>(R.id.profilePhone).text.toString()
        val amount = findViewById<TextView>(R.id.transferSendAmountText).text.toString().toIntOrNull() ?: 0
        val password = findViewById<EditText>(R.id.transferSendInputPasswordText).text.toString()

        if(phone == ""){
            Toast.makeText(this, resources.getString(R.string.alert_phone_required), Toast.LENGTH_SHORT).show()
        }else if(amount >= min_amount) {
            // The progress overlay is shown and the button disabled before enqueueing, which
            // blocks repeat submissions during the check.
            findViewById<RelativeLayout>(R.id.transferSendLayoutProgressBar).setVisibility(View.VISIBLE)
            findViewById<Button>(R.id.transferSendInputPasswordButton).isEnabled = false
            RetrofitClient.getInstance()
                .api
                .checkPasswordLogin(
                    SharedPrefManager.getInstance(this).user.token,
                    GlobalData().device,
                    GlobalData().appversion,
                    GlobalData().passkey,
                    this.getSharedPreferences("Setting", MODE_PRIVATE).getString("My_Lang", "en"),
                    password
                )
                .enqueue(object: Callback<LoginCheckResponse> {
                    @SuppressLint("SetTextI18n")
                    override fun onResponse(call: Call<LoginCheckResponse>, response: Response<LoginCheckResponse>) {
                        val result = response.body()
                        // Only status 1 counts as a correct password. A null body, which Retrofit
                        // returns for non-2xx responses, falls to the else branch and shows an
                        // empty message.
                        if (result?.data != null && result.data!!.status == 1){
                            val remark = findViewById<EditText>(R.id.transferSendRemark).text.toString()

                            // The Wi-Fi IPv4 address is read as an int and formatted as a dotted
                            // string for the request.
                            val wm = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
                            val wifiInfo = wm.connectionInfo
                            val ip = Formatter.formatIpAddress(wifiInfo.ipAddress)

                            RetrofitClient.getInstance()
                                .api
                                .transferBalance(
                                    SharedPrefManager.getInstance(this@TransferSend).user.token,
                                    GlobalData().device,
                                    GlobalData().appversion,
                                    GlobalData().passkey,
                                    this@TransferSend.getSharedPreferences("Setting", MODE_PRIVATE).getString("My_Lang", "en"),
                                    amount.toString(),
                                    phone,
                                    remark,
                                    ip
                                )
                                .enqueue(object: Callback<DataResponse> {
                                    override fun onResponse(call: Call<DataResponse>, response: Response<DataResponse>) {

                                        // Runs for any transfer response, successful or not, so
                                        // the password modal closes and its text is cleared in
                                        // both cases.
                                        loadCloseModalInputPassword()

                                        val sendResult = response.body()
                                        // On success set_timer is set to "off" before navigating,
                                        // and the receipt screen receives the transfer id under
                                        // "Transfer.id".
                                        if (sendResult?.data != null && sendResult.data!!.status == 1){
                                            //global variable close timer
                                            set_timer = "off"
                                            // End
                                            val nextScreen = Intent(this@TransferSend, TransferSendReceipt::class.java)
                                            nextScreen.putExtra("Transfer.id", sendResult.data!!.id)
                                            nextScreen.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                            startActivity(nextScreen)
                                        }else{
                                            Toast.makeText(this@TransferSend, sendResult?.data?.msg ?: "", Toast.LENGTH_LONG).show()
                                            findViewById<Button>(R.id.transferSendInputPasswordButton).isEnabled = true
                                        }
                                        // Uses INVISIBLE where the outer callbacks use GONE. Both
                                        // hide the overlay.
                                        findViewById<RelativeLayout>(R.id.transferSendLayoutProgressBar).setVisibility(View.INVISIBLE)
                                    }
                                    // A transport failure leaves the password modal open and
                                    // re-enables its button so the user can retry.
                                    override fun onFailure(call: Call<DataResponse>, t: Throwable) {
                                        Toast.makeText(this@TransferSend, t.message, Toast.LENGTH_SHORT).show()
                                        findViewById<RelativeLayout>(R.id.transferSendLayoutProgressBar).setVisibility(View.INVISIBLE)
                                        findViewById<Button>(R.id.transferSendInputPasswordButton).isEnabled = true
                                    }
                                })
                        }else{
                            // For a rejected password, the server message is shown and the field
                            // is refocused and cleared for another attempt.
                            Toast.makeText(this@TransferSend, result?.data?.msg ?: "", Toast.LENGTH_LONG).show()
                            findViewById<EditText>(R.id.transferSendInputPasswordText).requestFocus()
                            findViewById<EditText>(R.id.transferSendInputPasswordText).setText("")
                            findViewById<Button>(R.id.transferSendInputPasswordButton).isEnabled = true
                        }
                        // enqueue returns at once, so this also runs right after the transfer
                        // request is queued. The transfer callbacks then set the overlay's
                        // visibility again when they finish.
                        findViewById<RelativeLayout>(R.id.transferSendLayoutProgressBar).setVisibility(View.GONE)
                    }
                    override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                        Toast.makeText(this@TransferSend, t.message, Toast.LENGTH_LONG).show()
                        findViewById<RelativeLayout>(R.id.transferSendLayoutProgressBar).setVisibility(View.GONE)
                        findViewById<Button>(R.id.transferSendInputPasswordButton).isEnabled = true
                    }
                })
        }else{
            // Reached when the amount is below min_amount, including an empty or non-numeric
            // amount that parsed to 0.
            Toast.makeText(this, resources.getString(R.string.alert_minimum_transfer_myr), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * ACTION_PICK with the phone content type lets the user choose a single phone entry. The
     * resolveActivity check avoids ActivityNotFoundException when no app can handle the pick.
     */
    private fun loadContacts() {
        val pickContact = Intent(
            Intent.ACTION_PICK
        ).apply {
            type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
        }
        if (pickContact.resolveActivity(packageManager) != null) {
            startActivityForResult(pickContact, REQUEST_PHONE_NUMBER)
        }
    }

    /**
     * Only a successful result for REQUEST_PHONE_NUMBER is handled. The NUMBER column of the first
     * row for the returned URI is written into the phone field, and a cancelled pick changes
     * nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_PHONE_NUMBER && resultCode == Activity.RESULT_OK) {
            val contactUri = data?.data
            val projection = arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER)
            val cursor = contentResolver.query(contactUri!!, projection, null, null, null)
            if (cursor!!.moveToFirst()) {
                val columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                val number = cursor.getString(columnIndex)
                findViewById<EditText>(R.id.profilePhone).setText(number)
            }
        }
    }

    /**
     * A stored user id whose string form is "0" is treated as logged out and sent straight to
     * Login without a request. Otherwise the server decides whether the screen stays open.
     */
    fun checkLogin() {
        val layoutProgressBar = findViewById<RelativeLayout>(R.id.transferSendLayoutProgressBar)
        layoutProgressBar.visibility = View.VISIBLE
        if (SharedPrefManager.getInstance(this).user.id.toString() == "0") {
            // global variable close timer
            set_timer = "off"
            // end
            layoutProgressBar.visibility = View.INVISIBLE
            val nextScreen = Intent(this, Login::class.java)
            nextScreen.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(nextScreen)
        } else {
            RetrofitClient.getInstance()
                .api
                .checkLogin(
                    SharedPrefManager.getInstance(this).user.token,
                    GlobalData().device,
                    GlobalData().appversion,
                    GlobalData().passkey,
                    this.getSharedPreferences("Setting", MODE_PRIVATE).getString("My_Lang", "en")
                )
                .enqueue(object: Callback<LoginCheckResponse> {
                    override fun onResponse(call: Call<LoginCheckResponse>, response: Response<LoginCheckResponse>) {
                        val result = response.body()
                        layoutProgressBar.visibility = View.INVISIBLE
                        // A negative status means the session is invalid: the cart session id is
                        // blanked, stored user data is cleared, and Login is opened as a fresh
                        // task. A null body or data counts as status 0 and shows the warning.
                        if ((result?.data?.status ?: 0) < 0) {
                            //global variable close timer
                            set_timer = "off"
                            // End
                            this@TransferSend.getSharedPreferences("Setting", MODE_PRIVATE).edit().apply{
                                putString("cart_session_id", "")
                                apply()}
                            SharedPrefManager.getInstance(this@TransferSend).clear()
                            Toast.makeText(this@TransferSend, result?.data?.msg, Toast.LENGTH_LONG).show()
                            val nextScreen = Intent(this@TransferSend, Login::class.java)
                            nextScreen.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(nextScreen)
                        }else if((result?.data?.appversion).toString() != "" && (result?.data?.appversion).toString() != "null" && (result?.data?.appversion).toString() != "NULL"){
                            // A server version that differs from GlobalData().appversion forces
                            // the Download screen with the link and version extras and finishes
                            // this activity. A matching version refreshes the stored user data
                            // while keeping the current token.
                            if(result?.data?.appversion != GlobalData().appversion) {
                                //global variable close timer
                                set_timer = "off"
                                // End
                                val nextScreen = Intent(this@TransferSend, Download::class.java)
                                nextScreen.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                nextScreen.putExtra("ResultDownloadUrl", result?.data?.link)
                                nextScreen.putExtra("ResultDownloadVersion", result?.data?.appversion)
                                startActivity(nextScreen)
                                finish()
                            }else{
                                SharedPrefManager.getInstance(this@TransferSend.applicationContext).saveUser(
                                    result?.data?.data,
                                    SharedPrefManager.getInstance(this@TransferSend).user.token)
                            }
                        }else{
                            val builder = AlertDialog.Builder(this@TransferSend)
                            builder.setTitle("Warning!!!")
                            builder.setMessage("Invalid request or lost connection. Please try again or restart applications.")
                            builder.setIcon(android.R.drawable.ic_dialog_alert)
                            builder.setPositiveButton("OK") { dialogInterface, _ ->
                                dialogInterface.cancel()
                            }
                            val alertDialog: AlertDialog = builder.create()
                            // The dialog cannot be dismissed by tapping outside it or pressing
                            // back; only OK closes it.
                            alertDialog.setCancelable(false)
                            alertDialog.show()
                        }
                    }
                    // A transport failure only hides the overlay and leaves the user on this
                    // screen without a message.
                    override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                        layoutProgressBar.visibility = View.INVISIBLE
                    }
                })
        }
    }

    /**
     * If onPause armed the idle task, the timer is cancelled and replaced. Cancelling stops the
     * clear only if it has not already run. checkLogin runs on every resume, including the first
     * one after onCreate.
     */
    override fun onResume() {
        super.onResume()
        try {
            if(set_timer == "on") {
                timer.cancel()
                timer = Timer()
                set_timer = ""
            }
            checkLogin()
        } catch (e: Exception) { }
    }

    /**
     * Unless the screen is leaving via a path that set "off", the task is scheduled to clear
     * SharedPrefManager's stored user data after GlobalData().timer_interval milliseconds. It runs
     * on the Timer's own background thread.
     */
    override fun onPause() {
        super.onPause()

        //start detection idle
        //global variable idle interval
        val timer_interval = GlobalData().timer_interval
        //end
        if(set_timer != "off") {
            set_timer = "on"
            timer.schedule(object : TimerTask() {
                override fun run() {
                    SharedPrefManager.getInstance(this@TransferSend).clear()
                }
            }, timer_interval)
        }
    }

    /**
     * Cancelling discards any pending idle clear and stops the timer's thread once this activity
     * is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        timer.cancel()
    }
}
