/*
 * Reads a referral code, either from the camera barcode scanner or from a typed field, and passes
 * it to the AccountReferral screen. The scanner view is built in onCreate, the camera permission
 * is asked for in onStart, and the camera is started in onResume and stopped in onPause. Each
 * resume also runs checkLogin, whose server reply can send the user to Login or Download, or
 * refresh the stored user. The string set_timer links these callbacks. It is "off" once the screen
 * is being left on purpose, "on" while a Timer scheduled in onPause is waiting to clear the stored
 * user, and "" otherwise.
 */
package com.example.fourdliveresults

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.functions.EventKeyboard
import com.example.fourdliveresults.models.LoginCheckResponse
import com.example.fourdliveresults.storage.SharedPrefManager

import java.util.Timer
import java.util.TimerTask

import me.dm7.barcodescanner.zxing.ZXingScannerView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import com.google.zxing.Result

class AccountScan : AppCompatActivity(), ZXingScannerView.ResultHandler {

    /**
     * Holds "", "on" or "off". Every navigation away sets it to "off" before startActivity, so the
     * onPause that follows schedules no clearing of the stored user.
     */
    var set_timer = ""
    private lateinit var mScannerView: ZXingScannerView
    /**
     * A cancelled Timer cannot schedule again, so onResume replaces it after cancelling.
     */
    var timer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_scan)

        supportActionBar?.hide()

        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }


        initScannerView()


        val findButton = findViewById<ImageView>(R.id.accountReferralSearch)

        findButton.setOnClickListener {
            // The code is trimmed before it is checked and before it is passed on. Input made only
            // of spaces shows the field error instead of navigating.
            val referralCode = findViewById<EditText>(R.id.accountReferralCode).text.toString()
            if (referralCode.trim().isEmpty()) {
                findViewById<EditText>(R.id.accountReferralCode).error =
                    resources.getString(R.string.alert_enter_referral_code)
                findViewById<EditText>(R.id.accountReferralCode).requestFocus()
            } else
                scanReferralCode(referralCode.trim())
        }


        // On API 22 and below, the camera frame height is fixed at 250 pixels, since layout params
        // heights are in pixels.
        if (Build.VERSION.SDK_INT <= 22) {
            val scannerView =
                findViewById<FrameLayout>(R.id.frame_layout_camera)
            val layoutParams = scannerView.layoutParams
            layoutParams.height = 250
            scannerView.layoutParams = layoutParams
        }

    }

    /**
     * Does not call super. Instead it starts Account with NEW_TASK and CLEAR_TASK, which replaces
     * the current task and so removes this screen.
     */
    public override fun onBackPressed() {
        set_timer = "off"
        EventKeyboard().closeKeyboard(this, this.getCurrentFocus()?.windowToken)
        val intent = Intent(this, Account::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    /**
     * The toolbar Up action takes the same path as back and reports it as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        set_timer = "off"
        EventKeyboard().closeKeyboard(this, this.getCurrentFocus()?.windowToken)
        val intent = Intent(this, Account::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        return true
    }

    /**
     * Must run before the first onResume, because mScannerView is lateinit and onResume uses it
     * straight away.
     */
    private fun initScannerView() {
        mScannerView = ZXingScannerView(this)
        mScannerView.setAutoFocus(true)
        mScannerView.setResultHandler(this)
        val mParentLayout = findViewById<FrameLayout>(R.id.frame_layout_camera)
        mParentLayout.addView(mScannerView)
    }


    override fun onStart() {
        // The camera starts in onResume, which also follows the permission dialog, so a camera
        // granted there starts with it.
        doRequestPermission()
        super.onStart()
    }

    private fun doRequestPermission() {
        // ask for run time permission if api level is 23 or above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 100 is not checked in onRequestPermissionsResult.
            if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                    arrayOf(android.Manifest.permission.CAMERA),
                    100
                )
            }
        }
    }

    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The answer comes while the permission dialog has the screen paused; onResume then
        // starts the camera of the one scanner view, whatever the answer was. A second start here
        // would open the camera twice.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun handleResult(result: Result?) {
        // Calling toString on a null result gives the text "null", which is passed on like a
        // scanned code.
        scanReferralCode(result?.text.toString())
    }

    /**
     * Used by both the scanner and the search button. The code is sent to AccountReferral under
     * the extra key "Account.mlsid".
     */
    fun scanReferralCode(txt: String) {
        set_timer = "off"
        EventKeyboard().closeKeyboard(this, this.getCurrentFocus()?.windowToken)
        val intent = Intent(this, AccountReferral::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("Account.mlsid", txt)
        startActivity(intent)
    }

    /**
     * A stored user id of "0" counts as logged out and goes straight to Login without a network
     * call. Otherwise the progress overlay stays visible until the server replies or the call
     * fails.
     */
    fun checkLogin() {
        val activity = this@AccountScan
        val progressBar = activity.findViewById<RelativeLayout>(R.id.accountScanLayoutProgressBar)
        progressBar.visibility = View.VISIBLE
        // check login
        if (SharedPrefManager.getInstance(activity).user.id.toString() == "0") {
            set_timer = "off"
            progressBar.visibility = View.INVISIBLE
            val intent = Intent(activity, Login::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            activity.startActivity(intent)
        } else {
            // Sends the stored token, the device, app version and passkey from GlobalData, and the
            // "My_Lang" setting, which defaults to "en".
            val call =
                RetrofitClient.getInstance().api.checkLogin(
                    SharedPrefManager.getInstance(activity).user.token,
                    GlobalData().device, GlobalData().appversion, GlobalData().passkey,
                    activity.getSharedPreferences("Setting", Context.MODE_PRIVATE)
                        .getString("My_Lang", "en")
                )
            call.enqueue(object : Callback<LoginCheckResponse> {
                override fun onResponse(
                    call: Call<LoginCheckResponse>,
                    response: Response<LoginCheckResponse>
                ) {

                    val result = response.body()
                    progressBar.visibility = View.INVISIBLE


                    // A negative status ends the session: the cart session and stored user are
                    // cleared before going to Login. A missing body or data counts as status 0.
                    if ((result?.data?.status ?: 0) < 0) {
                        set_timer = "off"

                        // reset session
                        val editor = activity.getSharedPreferences("Setting", Context.MODE_PRIVATE).edit()
                        editor.putString("cart_session_id", "")
                        editor.apply()

                        SharedPrefManager.getInstance(activity).clear()
                        Toast.makeText(activity, result?.data?.msg, Toast.LENGTH_LONG).show()
                        val intent = Intent(activity, Login::class.java)
                        intent.flags =
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                    } else if (result?.data?.appversion.toString() != "" && result?.data?.appversion.toString() != "null" && result?.data?.appversion.toString() != "NULL") {
                        if (result?.data?.appversion != GlobalData().appversion) {
                            // check new version
                            set_timer = "off"
                            val intent = Intent(activity, Download::class.java)
                            intent.flags =
                                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            intent.putExtra("ResultDownloadUrl", result?.data?.link)
                            intent.putExtra("ResultDownloadVersion", result?.data?.appversion)
                            startActivity(intent)
                            // finish removes this screen once Download has been started.
                            finish()
                        } else {
                            // update user data
                            SharedPrefManager.getInstance(applicationContext).saveUser(
                                result?.data?.data,
                                SharedPrefManager.getInstance(activity).user.token
                            )
                        }
                    } else {
                        // The dialog cannot be cancelled by tapping outside it; only OK closes it.
                        val alert = AlertDialog.Builder(activity)
                        alert.setTitle("Warning!!!")
                        alert.setMessage("Invalid request or lost connection. Please try again or restart applications.")
                        alert.setIcon(android.R.drawable.ic_dialog_alert)
                        alert.setPositiveButton("OK") { dialog, _ ->
                            dialog.cancel()
                        }
                        val dialog = alert.create()
                        dialog.setCancelable(false)
                        dialog.show()
                    }
                }

                // A network failure only hides the progress overlay, and the user stays on this
                // screen.
                override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                    progressBar.visibility = View.INVISIBLE

                }
            })
        }
    }

    override fun onResume() {
        super.onResume()
        // onPause stopped the camera; a pause that did not stop the screen has no onStart to
        // start it again.
        mScannerView.startCamera()

        try {
            // "on" means a clearing task from onPause is still pending. Cancelling the timer drops
            // that task, so coming back in time keeps the stored user.
            if (set_timer == "on") {
                timer.cancel()
                timer = Timer()
                set_timer = ""
            }

            // Exceptions from checkLogin are caught here and ignored, so the screen is not closed.
            checkLogin()
        } catch (e: Exception) {
            //Do nothing
        }

    }

    override fun onPause() {
        super.onPause()
        mScannerView.stopCamera()

        val timerInterval = GlobalData().timer_interval

        // Unless the screen is being left on purpose, the stored user is cleared timer_interval
        // milliseconds after the pause, unless onResume cancels the timer first.
        if (set_timer != "off") {
            set_timer = "on"
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // Runs on the Timer's own background thread, not on the main thread.
                    SharedPrefManager.getInstance(this@AccountScan).clear()
                }
            }, timerInterval)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any pending clearing when the activity is destroyed.
        timer.cancel()
    }
}
