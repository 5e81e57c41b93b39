/*
 * Shows one bought ticket's receipt and lets the user print it over Bluetooth, share it, send it
 * by SMS or void the ticket. Each onResume checks the session with the server and then fetches the
 * receipt for the "Ticket.id" extra. That fetch fills the grid, the grand total and receiptText,
 * the plain text that print, share and SMS all use. The set_timer flag ties the lifecycle
 * together: onPause schedules a session clear unless the flag is "off", onResume cancels that
 * clear, and every deliberate exit sets "off" first.
 */
package com.example.fourdliveresults

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import android.telephony.SmsManager
import android.os.Bundle
import android.database.Cursor
import android.provider.ContactsContract

import androidx.appcompat.app.AppCompatActivity

import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.functions.Common
import com.example.fourdliveresults.functions.GridItemReceipt
import com.example.fourdliveresults.functions.GridViewDrawDate
import com.example.fourdliveresults.models.BetVoidResponse
import com.example.fourdliveresults.models.LoginCheckResponse
import com.example.fourdliveresults.models.TicketReceiptResponse
import com.example.fourdliveresults.storage.SharedPrefManager
import com.google.android.material.bottomnavigation.BottomNavigationView

import java.util.Timer
import java.util.TimerTask

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BuyTicketResult : AppCompatActivity() {

    /**
     * Built anew each time the print item is chosen. The transaction button that reads it gets its
     * listener at that same moment, so it is not read before assignment.
     */
    lateinit var btPrint: BtPrint

    /**
     * Lifecycle flag with three values: "on" after onPause scheduled a session clear, "off" once
     * the screen is being left on purpose so no clear is scheduled, and "" after onResume
     * cancelled a pending clear.
     */
    var set_timer = "";
    /**
     * Holds the pending session clear. onResume replaces it after cancelling, because a cancelled
     * java.util.Timer accepts no new tasks.
     */
    var timer = Timer()

    /**
     * Request code for the contact picker, matched in onActivityResult.
     */
    val REQUEST_PHONE_NUMBER = 1

    /**
     * Request code for the SMS permission request. It shares the value 1 with
     * REQUEST_PHONE_NUMBER; permission answers and activity results arrive through different
     * callbacks, so the two never meet.
     */
    val requestSendSms = 1;

    /**
     * Set in loadResult from the "Ticket.id" extra, then sent by the void call and passed on by
     * the permission-result restart.
     */
    var result_current_id = "";
    /**
     * Empty until a receipt loads, so printing, sharing or sending an SMS before then uses empty
     * text.
     */
    var receiptText = "";

    /**
     * Only wires views and listeners here; the login check and the receipt load come from
     * onResume, which runs after onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_ticket_result)

        // The !! throws if the theme gives this activity no action bar.
        val actionbar = supportActionBar
        //set actionbar title
        actionbar!!.title = resources.getString(R.string.default_receipt)
        //set back button
        actionbar!!.setDisplayHomeAsUpEnabled(true)
        actionbar.setDisplayHomeAsUpEnabled(true)

        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.ticketBottomNavAction)
        bottomNavigationView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        // The phone field's send action asks for the SMS permission; its answer sends the receipt.
        Common().requestSmsOnSend(this, findViewById<EditText>(R.id.ticketResultPhoneNumberTxt), requestSendSms)
        // Opens the contact picker; the chosen number lands in the phone field through
        // onActivityResult.
        findViewById<Button>(R.id.ticketResultPickContact).setOnClickListener { loadContacts() }
    }

    /**
     * The Up arrow behaves exactly like the back key.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Does not call super, so back never returns to the previous screen. Dashboard starts in a
     * fresh task instead, and set_timer goes "off" first so the onPause that follows schedules no
     * session clear.
     */
    override  fun  onBackPressed() {
        set_timer = "off"

        val intent = Intent(this, Dashboard::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    /**
     * Only the share branch returns true, so the bar marks only that item as selected. The other
     * items run their action and fall through to false.
     */
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.navTicketNew -> {
                    // Set before leaving so this screen's onPause schedules no session clear.
                    set_timer = "off"

                    val intent = Intent(this@BuyTicketResult, BuyTicketCompany::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                }
                R.id.navTicketVoid -> {
                    // Opens a confirmation dialog; nothing is voided until the user answers Yes.
                    loadTicketVoid()
                }
                R.id.navTicketPrint -> {
                    // The phone-number row is made INVISIBLE, not GONE, so it keeps its space
                    // while the printer panel shows.
                    findViewById<LinearLayout>(R.id.ticketPrinterBluetooth).visibility = View.VISIBLE
                    findViewById<RelativeLayout>(R.id.ticketResultPhoneNumber).visibility = View.INVISIBLE

                    btPrint = BtPrint(
                        findViewById<Switch>(R.id.printSwitch),
                        findViewById<ProgressBar>(R.id.printLoading),
                        findViewById<TextView>(R.id.printInfo),
                        findViewById<Button>(R.id.transactionButton),
                    )

                    findViewById<Button>(R.id.transactionButton).setOnClickListener(
                        object: View.OnClickListener {
                            override fun onClick(v: View?) {
                                // Printing needs the switch on; otherwise only a toast appears and
                                // no connection is tried.
                                if (findViewById<Switch>(R.id.printSwitch).isChecked) {
                                    // BtPrint runs the callback on the main thread. The failure
                                    // branch uses runOnUiThread to touch views and to uncheck the
                                    // switch, so the user must switch it on again before retrying.
                                    btPrint.socketConnect {
                                        if (it.get("success") == false) {
                                            runOnUiThread(Runnable {
                                                findViewById<TextView>(R.id.printInfo).text = it.get("text").toString()
                                                findViewById<Switch>(R.id.printSwitch).isChecked = false

                                                Toast.makeText(
                                                    this@BuyTicketResult,
                                                    resources.getString(R.string.alert_cannot_connect_to_printer),
                                                    Toast.LENGTH_SHORT
                                                ).show()
                                            })
                                        } else {
                                            // The receipt is trimmed, then four newlines are
                                            // appended, so the printout ends with blank lines
                                            // after the total.
                                            btPrint.doPrint(
                                                receiptText.trim() + "\n\n\n\n"
                                            )

                                            findViewById<LinearLayout>(R.id.ticketPrinterBluetooth).visibility = View.INVISIBLE

                                            Toast.makeText(
                                                this@BuyTicketResult,
                                                resources.getString(R.string.alert_successfully_print_report),
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    }
                                } else {
                                    Toast.makeText(
                                        this@BuyTicketResult,
                                        resources.getString(R.string.alert_bluetooth_not_conneted),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        }
                    )

                    // Close hides only the printer panel; the phone-number row stays invisible.
                    findViewById<Button>(R.id.transactionButtonClose).setOnClickListener(
                        object: View.OnClickListener {
                            override fun onClick(v: View?) {
                                findViewById<LinearLayout>(R.id.ticketPrinterBluetooth).visibility = View.INVISIBLE
                            }
                        }
                    )
                }
                R.id.navTicketShare -> {
                    // Hands receiptText as plain text to whatever app the user picks in the
                    // chooser.
                    val sendIntent: Intent = Intent().apply {
                        action = Intent.ACTION_SEND
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, receiptText)
                    }

                    startActivity(Intent.createChooser(sendIntent, resources.getString(R.string.default_share_via)))

                    return true
                }
            }
            return false
        }
    }

    /**
     * If no app can pick a phone contact, resolveActivity returns null and the button does
     * nothing.
     */
    private fun loadContacts() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
        if (intent.resolveActivity(packageManager) != null) {
            startActivityForResult(intent, REQUEST_PHONE_NUMBER)
        }
    }

    /**
     * Fills the phone field from the picked contact. The query asks for the NUMBER column only, so
     * its index comes from projection[0].
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_PHONE_NUMBER && resultCode == Activity.RESULT_OK) {
            // contentUri!! throws if the picker returns no URI.
            val contentUri = data?.getData()

            val projection = arrayOf<String>(ContactsContract.CommonDataKinds.Phone.NUMBER)
            val cursor: Cursor? = contentResolver.query(
                contentUri!!,
                projection,
                null,
                null,
                null
            )

            // An empty cursor leaves the phone field unchanged.
            if (cursor!!.moveToFirst()) {
                val columnIndex = cursor!!.getColumnIndex(projection[0])
                val number = cursor.getString(columnIndex)

                findViewById<EditText>(R.id.ticketResultPhoneNumberTxt).setText(number)
            }
        }
    }

    /**
     * Every permission answer ends by restarting this screen in a new task. The trimmed receipt
     * goes along as "ResultStr" and the same "Ticket.id", so the new instance reloads the same
     * ticket. For requestSendSms the SMS is sent first.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == requestSendSms) {
            sendSMS()
        }

        val strResult = receiptText.trim()

        // Set so leaving through the restart schedules no session clear.
        set_timer = "off"

        //refresh activity
        val intent = Intent(this, BuyTicketResult::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("ResultStr", strResult)
        intent.putExtra("Ticket.id", result_current_id)
        startActivity(intent)
        finish()
    }

    /**
     * Sends receiptText to the number in the phone field. A blank field sends nothing and shows no
     * toast.
     */
    private fun sendSMS() {
        val phoneNo = findViewById<EditText>(R.id.ticketResultPhoneNumberTxt).text.toString().trim()
        val msg = receiptText.trim()

        if (phoneNo != "") {
            val sent = "SMS_SENT"
            val delivered = "SMS_DELIVERED"

            // Both PendingIntents broadcast with request code 0, and only the single-part path
            // below uses them.
            val sentPI = PendingIntent.getBroadcast(
                applicationContext, 0, Intent(sent),
                PendingIntent.FLAG_IMMUTABLE
            )

            val deliveredPI = PendingIntent.getBroadcast(
                applicationContext, 0,
                Intent(delivered), PendingIntent.FLAG_IMMUTABLE
            )

            val smsManager = SmsManager.getDefault()

            // Texts over 16 characters are split by divideMessage and sent multipart with no sent
            // or delivered intents. For example, a 10-character text goes as one message with
            // sentPI and deliveredPI, while a 40-character one goes as the list divideMessage
            // returns.
            if (msg.length > 16) {
                val parts = smsManager.divideMessage(msg)
                smsManager.sendMultipartTextMessage(phoneNo, null, parts, null, null)
            } else {
                smsManager.sendTextMessage(phoneNo, null, msg, sentPI, deliveredPI)
            }

            Toast.makeText(this, resources.getString(R.string.contact_send_report_to_this_number) + " " + phoneNo, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Fetches the receipt for the current ticket and fills the grid, the total and receiptText.
     * The progress overlay shows first and both callbacks hide it.
     */
    private fun loadResult() {
        //get intent
        val bundle = intent?.extras
        // If the extra is missing, toString() on the null gives the text "null", and that text
        // becomes the id.
        result_current_id = bundle?.getString("Ticket.id").toString()

        findViewById<RelativeLayout>(R.id.ticketResultLayoutProgressBar).visibility = View.VISIBLE

        // Sends the stored token, GlobalData's device, appversion and passkey, the "My_Lang"
        // setting (default "en"), the account id and the ticket id. The void and login calls use
        // the same pattern.
        RetrofitClient.getInstance().api
            .ticketReceipt(
                SharedPrefManager.getInstance(this).user.token,
                GlobalData().device,
                GlobalData().appversion,
                GlobalData().passkey,
                getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang", "en"),
                SharedPrefManager.getInstance(this).user.account.id.toString(),
                result_current_id
            )
            .enqueue(object : Callback<TicketReceiptResponse> {
                override fun onResponse(
                    call: Call<TicketReceiptResponse>,
                    response: Response<TicketReceiptResponse>
                ) {
                    val receiptResponse = response.body()
                    val receipt = receiptResponse?.data

                    // Status 1 means success. Anything else, or a missing body, shows the server's
                    // msg, which may itself be null.
                    if (receipt != null && receipt.status == 1) {
                        val customGrid = GridItemReceipt(
                            this@BuyTicketResult,

                            receipt.company_logos,
                            receipt.numbers,
                            receipt.dates,
                            receipt.game_names,
                            receipt.game_totals
                        )

                        // The adapter takes five parallel lists, one entry per receipt row.
                        findViewById<GridViewDrawDate>(R.id.grdReceipt).adapter = customGrid

                        findViewById<TextView>(R.id.receiptGrandtotal).text = receipt.all_total

                        // The receipt text that print, share and SMS send: one line per row, then the total.
                        receiptText = ""
                        // The loop runs over the indices of numbers, so dates, game_names and
                        // game_totals must each be at least as long as numbers.
                        for (i in receipt.numbers.indices) {
                            receiptText += receipt.numbers[i] + " " + receipt.dates[i] + " " + receipt.game_names[i] + " " + receipt.game_totals[i] + "\n"
                        }
                        receiptText += receipt.all_total
                    } else {
                        Toast.makeText(this@BuyTicketResult, receiptResponse?.data?.msg, Toast.LENGTH_SHORT).show()
                    }

                    findViewById<RelativeLayout>(R.id.ticketResultLayoutProgressBar).visibility = View.INVISIBLE
                }
                // A network or parsing failure shows the throwable's message and leaves the
                // previous receipt and receiptText as they were.
                override fun onFailure(call: Call<TicketReceiptResponse>, t: Throwable) {
                    Toast.makeText(this@BuyTicketResult, t.message, Toast.LENGTH_SHORT).show()

                    findViewById<RelativeLayout>(R.id.ticketResultLayoutProgressBar).visibility = View.INVISIBLE
                }
            })
    }

    /**
     * Only the Yes button calls voidBet, passing the "/bets/void.json" path, an empty string and
     * result_current_id. No closes the dialog with no effect.
     */
    fun loadTicketVoid() {
        val builder = AlertDialog.Builder(this@BuyTicketResult)
        builder.setTitle(resources.getString(R.string.default_warning) + "!!!")
        builder.setMessage(resources.getString(R.string.alert_are_you_sure_want_to_delete_this_ticket))

        builder.setPositiveButton(resources.getString(R.string.default_yes)) { _, _ ->
            findViewById<RelativeLayout>(R.id.ticketResultLayoutProgressBar).visibility = View.VISIBLE

            RetrofitClient.getInstance().api
                .voidBet(
                    "/bets/void.json",
                    SharedPrefManager.getInstance(this@BuyTicketResult).user.token,
                    GlobalData().device,
                    GlobalData().appversion,
                    GlobalData().passkey,
                    getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang", "en"),
                    SharedPrefManager.getInstance(this@BuyTicketResult).user.account.id.toString(),
                    "",
                    result_current_id
                )
                .enqueue(object : Callback<BetVoidResponse> {
                    override fun onResponse(
                        call: Call<BetVoidResponse>,
                        response: Response<BetVoidResponse>
                    ) {
                        val voidResponse = response.body()

                        // Status 1 only hides the overlay and leaves the receipt on screen. Any
                        // other status, or a null body, shows the server's msg.
                        if (voidResponse?.data?.status == 1) {
                        } else {
                            Toast.makeText(this@BuyTicketResult, voidResponse?.data?.msg, Toast.LENGTH_LONG)
                                .show()
                        }

                        findViewById<RelativeLayout>(R.id.ticketResultLayoutProgressBar).visibility = View.INVISIBLE
                    }

                    override fun onFailure(call: Call<BetVoidResponse>, t: Throwable) {
                        Toast.makeText(this@BuyTicketResult, t.message, Toast.LENGTH_LONG)
                            .show()

                        findViewById<RelativeLayout>(R.id.ticketResultLayoutProgressBar).visibility = View.INVISIBLE
                    }
                })
        }

        //performing negative action
        builder.setNegativeButton(resources.getString(R.string.default_no)) { _, _ -> }

        // Create the AlertDialog
        val alertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * A stored user id of "0" means nobody is signed in, so Login opens with no server call.
     * Otherwise the server checks the token, and the result may send the user to Login or
     * Download, or refresh the saved user.
     */
    fun checkLogin() {
        val context = this@BuyTicketResult

        val progressLoading = findViewById<RelativeLayout>(R.id.ticketResultLayoutProgressBar)
        progressLoading.visibility = View.VISIBLE

        if (SharedPrefManager.getInstance(context).user.id.toString() == "0") {
            set_timer = "off"

            progressLoading.visibility = View.INVISIBLE

            val intent = Intent(this, Login::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        } else {
            RetrofitClient.getInstance().api
                .checkLogin(
                    SharedPrefManager.getInstance(context).user.token,
                    GlobalData().device,
                    GlobalData().appversion,
                    GlobalData().passkey,
                    getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang", "en")
                )
                .enqueue(object : Callback<LoginCheckResponse> {
                    override fun onResponse(
                        call: Call<LoginCheckResponse>,
                        response: Response<LoginCheckResponse>
                    ) {
                        val loginResponse = response.body()

                        progressLoading.visibility = View.INVISIBLE

                        when {
                            // A negative status means the server rejected the session. The cart
                            // session id and the stored user are wiped before sending the user to
                            // Login. A null body or data leaves the screen as it is, as a failed
                            // call does.
                            (loginResponse?.data?.status ?: return) < 0 -> {
                                set_timer = "off"

                                val editor = getSharedPreferences("Setting",
                                    Context.MODE_PRIVATE).edit()
                                editor.putString("cart_session_id", "")
                                editor.apply()

                                SharedPrefManager.getInstance(context).clear()

                                Toast.makeText(context, loginResponse?.data?.msg, Toast.LENGTH_LONG).show()

                                val intent = Intent(context, Login::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                startActivity(intent)
                            }
                            else -> {
                                //check app version
                                if (loginResponse?.data?.appversion != GlobalData().appversion) {
                                    set_timer = "off"

                                    //go to update page
                                    val intent = Intent(context, Download::class.java)
                                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    intent.putExtra("ResultDownloadUrl",  loginResponse?.data?.link)
                                    intent.putExtra("ResultDownloadVersion", loginResponse?.data?.appversion)
                                    startActivity(intent)

                                    //destroy current activity
                                    finish()
                                } else {
                                    //resave session with new one
                                    SharedPrefManager.getInstance(applicationContext).saveUser(loginResponse?.data?.data, SharedPrefManager.getInstance(context).user.token)
                                }
                            }
                        }
                    }

                    // A failed check only hides the overlay; the stored session stays.
                    override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                        progressLoading.visibility = View.INVISIBLE
                    }
                })
        }
    }

    /**
     * Runs on every return to the screen, so the session check and the receipt fetch repeat each
     * time. Any exception thrown while starting them is caught and dropped.
     */
    override fun onResume() {
        super.onResume()

        try {
            //cancel the pending session clear
            if (set_timer == "on") {
                // A cancelled Timer cannot schedule again, so a fresh one replaces it for the next
                // onPause.
                timer.cancel()
                timer = Timer()

                set_timer = ""
            }

            checkLogin()

            loadResult()
        } catch (exp: Exception) {
        }
    }

    /**
     * Unless the screen is being left on purpose, schedules a task that clears the stored user
     * after GlobalData().timer_interval milliseconds. The task runs on the Timer's own thread, and
     * coming back before then cancels it in onResume.
     */
    override fun onPause() {
        super.onPause()

        //get timer global interval
        val interval_time = GlobalData().timer_interval

        //clear the session once the interval has passed
        if (set_timer != "off") {
            // Marks the clear as pending so onResume knows to cancel it.
            set_timer = "on"

            timer.schedule(
                object : TimerTask() {
                    override fun run() {
                        SharedPrefManager.getInstance(this@BuyTicketResult)
                            .clear()
                    }
                },
                interval_time
            )
        }
    }

    /**
     * Cancelling here drops any pending clear, so a clear scheduled by onPause does not run once
     * this activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        timer.cancel()
    }
}
