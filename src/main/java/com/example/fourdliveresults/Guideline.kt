/*
 * Shows a guideline page fetched from the API and lets the user text its plain text to a phone
 * number, typed or picked from contacts. onCreate requests the HTML and swaps the progress overlay
 * for the text once any answer or failure arrives. Each onResume runs checkLogin, which may send
 * the user to Login, Download or keep them here with a refreshed user. set_timer and timer are
 * shared by the lifecycle methods: onPause arms a task that clears the stored user after a delay,
 * and onResume cancels it if it has not fired yet.
 */
package com.example.fourdliveresults

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.telephony.SmsManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.functions.Common
import com.example.fourdliveresults.functions.EventKeyboard
import com.example.fourdliveresults.models.GuideLineResponse
import com.example.fourdliveresults.models.LoginCheckResponse
import com.example.fourdliveresults.storage.SharedPrefManager

import java.util.Timer
import java.util.TimerTask

import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter
import org.sufficientlysecure.htmltextview.HtmlTextView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Guideline : AppCompatActivity() {

    private lateinit var btPrint: BtPrint
    /**
     * Holds "" when idle, "on" once onPause has armed the clearing task, and "off" when this
     * screen is being left on purpose so that onPause arms nothing.
     */
    var set_timer = ""
    /**
     * Replaced in onResume after cancel, because a cancelled java.util.Timer rejects any later
     * schedule call.
     */
    var timer = Timer()
    /**
     * Both codes are 1, but they come back through different callbacks: this one through
     * onRequestPermissionsResult and REQUEST_PHONE_NUMBER through onActivityResult.
     */
    val requestSendSms = 1
    val REQUEST_PHONE_NUMBER = 1

    @SuppressLint("MissingPermission")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guideline)
        supportActionBar?.hide()
        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        val guidelineLayoutProgressBar = findViewById<RelativeLayout>(R.id.guidelineLayoutProgressBar)
        // The overlay stays up and the text stays hidden until one of the callbacks below fills
        // the view.
        guidelineLayoutProgressBar.visibility = View.VISIBLE
        val txtGuideline = findViewById<HtmlTextView>(R.id.txtGuideline)
        txtGuideline.visibility = View.INVISIBLE
        txtGuideline.setHtml("")
        val retrofit = RetrofitClient.getInstance().api
        // Sends device, passkey, app version and the language stored under "My_Lang" in the
        // "Setting" prefs, which defaults to "en".
        retrofit.guide(
            GlobalData().device, GlobalData().passkey, GlobalData().appversion, getSharedPreferences("Setting",
                MODE_PRIVATE).getString("My_Lang", "en") )
            .enqueue(object : Callback<GuideLineResponse> {
                override fun onResponse(
                    call: retrofit2.Call<GuideLineResponse>,
                    response: retrofit2.Response<GuideLineResponse>
                ) {
                    val guideLineLink = response.body()
                    // Status 1 renders setting.name. A negative status leaves the screen for home
                    // and toasts msg. Any other status, including a missing body (status null, so
                    // treated as 0), renders msg itself as HTML.
                    if (guideLineLink?.data?.status != 1) {
                        if ((guideLineLink?.data?.status ?: 0) < 0) {
                            // The overlay is not hidden on this path because the activity is being
                            // replaced by MainActivity.
                            homeRedirect()
                            Toast.makeText(this@Guideline, guideLineLink?.data?.msg, Toast.LENGTH_LONG).show()
                        }else {
                            val txtGuideline = findViewById<HtmlTextView>(R.id.txtGuideline)
                            txtGuideline.setHtml(guideLineLink?.data?.msg)
                            txtGuideline.visibility = View.VISIBLE
                            val guidelineLayoutProgressBar = findViewById<RelativeLayout>(R.id.guidelineLayoutProgressBar)
                            guidelineLayoutProgressBar.visibility = View.INVISIBLE
                        }
                    }else {
                        val txtGuideline = findViewById<HtmlTextView>(R.id.txtGuideline)
                        txtGuideline.setHtml(
                            guideLineLink?.data?.data?.setting?.name, HtmlHttpImageGetter(txtGuideline, null, true) )
                        txtGuideline.visibility = View.VISIBLE
                        val guidelineLayoutProgressBar = findViewById<RelativeLayout>(R.id.guidelineLayoutProgressBar)
                        guidelineLayoutProgressBar.visibility = View.INVISIBLE
                    }
                }

                override fun onFailure(call: Call<GuideLineResponse>, t: Throwable) {
                    val txtGuideline = findViewById<HtmlTextView>(R.id.txtGuideline)
                    // On a network or parse failure, the exception message is shown in place of
                    // the guideline, so the page never stays blank behind the overlay.
                    txtGuideline.setHtml(t.message.toString())
                    txtGuideline.visibility = View.VISIBLE
                    val guidelineLayoutProgressBar = findViewById<RelativeLayout>(R.id.guidelineLayoutProgressBar)
                    guidelineLayoutProgressBar.visibility = View.INVISIBLE
                }
            })

        // The phone field's send action asks for the SMS permission; its answer sends the guideline.
        Common().requestSmsOnSend(this, findViewById<EditText>(R.id.guidelinePhoneNumberTxt), requestSendSms)
        // The picked number comes back through onActivityResult and is written into the phone
        // field.
        findViewById<Button>(R.id.guidelinePickContact).setOnClickListener { loadContacts() }
    } // onCreate


    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        // Marking "off" first means the onPause that follows this navigation does not arm the
        // user-clearing timer.
        set_timer = "off"
        // Dismiss keyboard if shown
        val objKeyboard = EventKeyboard()
        objKeyboard.closeKeyboard(this, currentFocus?.windowToken)
        Common().redirectHome(this)
    }

    /**
     * Sends whatever text the guideline view currently shows, which is rendered plain text rather
     * than the HTML source. Nothing happens when the trimmed number is empty. A success toast
     * appears as soon as the message is handed to SmsManager, not on delivery.
     */
    private fun sendSMS() {
        var guidelinePhoneNumberTxt = findViewById<EditText>(R.id.guidelinePhoneNumberTxt)
        val phoneNumber = guidelinePhoneNumberTxt.text.toString().trim()
        val txtGuideline = findViewById<HtmlTextView>(R.id.txtGuideline)
        var smsMessage = txtGuideline.text.toString().trim()
        if (phoneNumber != "") {
            val SMS_SENT = "SMS_SENT"
            val SMS_DELIVERED = "SMS_DELIVERED"
            // Both PendingIntents use request code 0 but distinct actions, so they stay separate
            // broadcasts.
            val sentPI = PendingIntent.getBroadcast(applicationContext, 0, Intent(SMS_SENT), PendingIntent.FLAG_IMMUTABLE)
            val deliveredPI = PendingIntent.getBroadcast(
                applicationContext, 0, Intent( SMS_DELIVERED ), PendingIntent.FLAG_IMMUTABLE )

            var sms = SmsManager.getDefault()
            // Text of 16 characters goes out as a single SMS with sent and delivered intents. Text
            // of 17 or more is split by divideMessage and sent as multipart with no status
            // intents, even if the split yields one part.
            if (smsMessage.length > 16) {
                val parts = sms.divideMessage(smsMessage)
                sms.sendMultipartTextMessage(phoneNumber, null, parts, null, null)
            } else {
                sms.sendTextMessage(phoneNumber, null, smsMessage, sentPI, deliveredPI)
            }
            Toast.makeText(this, resources.getString(R.string.alert_report_has_been_sent_to) + " " + phoneNumber, Toast.LENGTH_LONG).show()
        }
    }

    private fun loadContacts() {
        // Restricting the pick to the phone content type makes the returned URI point at a single
        // phone-number row, not a whole contact.
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE

        // The picker is only launched when some app can handle it; otherwise the tap does nothing.
        if (intent.resolveActivity(packageManager) != null) {
            startActivityForResult(intent, REQUEST_PHONE_NUMBER)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick (not RESULT_OK) leaves the field unchanged.
        if (requestCode == REQUEST_PHONE_NUMBER && resultCode == Activity.RESULT_OK) {
            val contactData = data?.data
            var cursor = contentResolver.query(contactData!!, arrayOf( ContactsContract.CommonDataKinds.Phone.NUMBER ), null, null, null)

            if (cursor!!.moveToFirst()) {
                // "data1" is the column name behind Phone.NUMBER, the only column requested above.
                val number = cursor.getString(cursor.getColumnIndex("data1"))
                val guidelinePhoneNumberTxt = findViewById<EditText>(R.id.guidelinePhoneNumberTxt)
                guidelinePhoneNumberTxt.setText(number)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Answers for the SMS request code go straight to sendSMS; every other request code is
        // ignored.
        when (requestCode) {
            requestSendSms -> {
                sendSMS()
            }
            else -> {

            }
        }
    }

    /**
     * Used when the guideline call returns a negative status. The clear-task flags drop this
     * screen from the back stack.
     */
    private fun homeRedirect() {
        set_timer = "off"

        // Dismiss keyboard if shown
        val objKeyboard = EventKeyboard()
        objKeyboard.closeKeyboard(this, currentFocus?.windowToken)

        // redirect home
        var intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * With no stored user (id "0"), no request is made and the timer is disabled. Otherwise the
     * stored token is checked against the server, and the answer decides whether this screen
     * stays.
     */
    @SuppressLint("MissingPermission")
    public fun checkLogin() {
        var activity: Activity = this
        val guidelineLayoutProgressBar = findViewById<RelativeLayout>(R.id.guidelineLayoutProgressBar)
        guidelineLayoutProgressBar.visibility = View.VISIBLE
        if (SharedPrefManager.getInstance(activity).user.id.toString() == "0") {
            set_timer = "off"
            guidelineLayoutProgressBar.visibility = View.INVISIBLE
        }else{
            val retrofit = RetrofitClient.getInstance().api
            retrofit.checkLogin( SharedPrefManager.getInstance(activity).user.token, GlobalData().device,
                GlobalData().appversion, GlobalData().passkey, getSharedPreferences("Setting",
                    MODE_PRIVATE
                ).getString("My_Lang", "en") )
                .enqueue(object : Callback<LoginCheckResponse> {
                    override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                        // Hide progress bar
                        guidelineLayoutProgressBar.visibility = View.INVISIBLE
                    }

                    override fun onResponse(
                        call: Call<LoginCheckResponse>,
                        response: Response<LoginCheckResponse>
                    ) {
                        val loginCheckResponse = response?.body()
                        // Hide progress bar
                        guidelineLayoutProgressBar.visibility = View.INVISIBLE
                        // toString on a null version yields "null", which is why that string is
                        // tested below alongside the empty string.
                        val chkApp = loginCheckResponse?.data?.appversion.toString()
                        // A negative status logs the user out: the cart session id is blanked,
                        // stored user data is cleared, and Login starts in a fresh task.
                        if ((loginCheckResponse?.data?.status ?: 0) < 0) {
                            set_timer = "off"
                            var sharedPreferences = getSharedPreferences("Setting",
                                MODE_PRIVATE
                            )
                            var editor = sharedPreferences.edit()
                            editor.putString("cart_session_id", "")
                            editor.apply()
                            SharedPrefManager.getInstance(activity).clear()
                            Toast.makeText(activity, loginCheckResponse?.data?.msg, Toast.LENGTH_LONG).show()
                            val intent = Intent(activity, Login::class.java)
                            intent.flags =  Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(intent)
                        } else if (chkApp != "" && chkApp != "null" && chkApp != "NULL") {
                            // A server version that differs from GlobalData().appversion sends the
                            // user to Download with the link and version. A matching version
                            // re-saves the returned user data with the existing token.
                            if (loginCheckResponse?.data?.appversion != GlobalData().appversion) {
                                set_timer = "off"
                                val intent = Intent(activity, Download::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                intent.putExtra("ResultDownloadUrl", loginCheckResponse?.data?.link)
                                intent.putExtra("ResultDownloadVersion", loginCheckResponse?.data?.appversion)
                                startActivity(intent)
                                finish()
                            }else{
                                SharedPrefManager.getInstance(applicationContext).saveUser(loginCheckResponse?.data?.data, SharedPrefManager.getInstance(activity).user.token)
                            }
                        }else{
                            // Reached when no usable app version came back, including a missing
                            // body. The dialog cannot be dismissed except by its OK button.
                            val builder = AlertDialog.Builder(activity)
                            builder.setTitle("Warning!!!")
                            builder.setMessage("Invalid request or lost connection. Please try again or restart applications.")
                            builder.setIcon(android.R.drawable.ic_dialog_alert)
                            builder.setPositiveButton("OK"){dialogInterface, which ->
                                dialogInterface.cancel()
                            }
                            val alertDialog: AlertDialog = builder.create()
                            alertDialog.setCancelable(false)
                            alertDialog.show()
                        }
                    }
                })
        }
    } // checkLogin

    override fun onResume() {
        super.onResume()
        try {
            // If the clearing task was armed and the user came back before it ran, it is cancelled
            // and a fresh Timer takes its place, and the state is reset to idle.
            if (set_timer == "on") {
                timer.cancel()
                timer = Timer()
                set_timer = ""
            }
            // Any exception from checkLogin or the timer reset is swallowed, so resuming never
            // crashes this screen.
            checkLogin()
        }catch (ex: Exception){}
    }

    override fun onPause() {
        super.onPause()
        // After GlobalData().timer_interval milliseconds in the background, the stored user is
        // cleared unless onResume cancels the task first.
        val delay = GlobalData().timer_interval
        // Navigation that set "off" skips arming, so leaving on purpose does not wipe the user.
        if (set_timer != "off") {
            set_timer = "on"
            timer.schedule(
                object : TimerTask() {
                    override fun run() {
                        SharedPrefManager.getInstance(this@Guideline).clear()
                    }
                }, delay
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops any pending clearing task so it cannot run after the activity is gone.
        timer.cancel()
    }
}
