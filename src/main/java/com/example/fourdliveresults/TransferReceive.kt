/*
 * Lets a logged-in user receive a transfer by typing its code, scanning a QR code, or opening a
 * link with an mlsid query parameter. Each of these paths calls loadTransferDetail, which fetches
 * the transfer and fills the detail panel. The mls_id field links lookup to submission: a
 * successful lookup stores the server's id, and submitTransferReceive sends that id with the
 * device's Wi-Fi IP, opening the receipt screen on status 1. The camera runs between onResume and
 * onPause, and every onResume also calls checkLogin to verify the session and app version. The
 * set_timer flag and timer work across pause and resume: pausing schedules clearing of the stored
 * user after a fixed interval, resuming cancels it, and "off" stops scheduling when the screen
 * leaves on purpose.
 */
package com.example.fourdliveresults

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.text.format.Formatter
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.functions.Common
import com.example.fourdliveresults.functions.EventKeyboard
import com.example.fourdliveresults.models.DataResponse
import com.example.fourdliveresults.models.LoginCheckResponse
import com.example.fourdliveresults.models.TransferResultResponse
import com.example.fourdliveresults.storage.SharedPrefManager

import java.util.Timer
import java.util.TimerTask

import me.dm7.barcodescanner.zxing.ZXingScannerView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import com.google.zxing.Result

class TransferReceive : AppCompatActivity(), ZXingScannerView.ResultHandler {
    /**
     * Holds "", "on" or "off". "on" means a clearing task is pending on timer, "off" means the
     * activity is navigating away so onPause must not schedule one, and "" is the idle state after
     * a cancel.
     */
    var set_timer: String = ""
    /**
     * Replaced with a new Timer after each cancel in onResume, because a cancelled java.util.Timer
     * cannot schedule further tasks.
     */
    var timer = Timer()
    /**
     * The id that submitTransferReceive sends. It is set from the link parameter, then overwritten
     * by the id in each successful lookup, so a typed or scanned code that fails leaves the
     * previous value in place.
     */
    var mls_id: String = ""
    /**
     * Created in initScannerView during onCreate, before onResume, onPause or handleResult can
     * touch it.
     */
    private lateinit var mScannerView: ZXingScannerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer_receive)

        val getSupportActionBar = supportActionBar
        getSupportActionBar!!.title = resources.getString(R.string.default_scan_qr_code)
        getSupportActionBar!!.setDisplayHomeAsUpEnabled(true)

        initScannerView()

        initDefaultView()

        var data = intent.data
        // Calling toString on a missing query parameter yields the text "null", hence the check
        // for that literal. For example, a link without mlsid gives "null" and skips the lookup.
        var get_mls_id = data?.getQueryParameter("mlsid").toString()
        if(get_mls_id != "" && get_mls_id != "null") {
            mls_id = get_mls_id
            // Setting mls_id before the lookup means submit already has an id while the reply is
            // pending, and the field shows which code is being looked up.
            findViewById<EditText>(R.id.transferReceiveCode).setText(mls_id)
            loadTransferDetail(mls_id)
        }

        findViewById<ImageView>(R.id.transferReceiveSearch).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val codeText = findViewById<EditText>(R.id.transferReceiveCode).text.toString()
                // Trimming makes a code of only spaces count as empty, so the field error is shown
                // instead of sending a request.
                val code = codeText.trim()
                if (code.length == 0) {
                    findViewById<EditText>(R.id.transferReceiveCode).error = resources.getString(R.string.alert_transfer_code)
                    findViewById<EditText>(R.id.transferReceiveCode).requestFocus()
                } else {
                    loadTransferDetail(code)
                }
            }
        })

        findViewById<Button>(R.id.transferReceiveClose).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Closing only hides the panel; mls_id keeps the last looked-up id.
                findViewById<RelativeLayout>(R.id.transferReceiveDetail).visibility = View.GONE
            }
        })

        findViewById<Button>(R.id.transferReceiveSubmit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Sends the stored mls_id, not whatever text is currently in the code field.
                submitTransferReceive()
            }
        })

        // On API 22 and lower, the camera frame's layout height is set to 250 in pixels, since
        // LayoutParams take raw pixels.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            val paramsFrame = findViewById<FrameLayout>(R.id.frame_layout_camera).layoutParams
            paramsFrame.height = 250
            findViewById<FrameLayout>(R.id.frame_layout_camera).layoutParams = paramsFrame

        }

    }

    override fun onSupportNavigateUp(): Boolean {
        // Set to "off" first so onPause, which follows, does not schedule the clearing task for a
        // screen being left.
        set_timer = "off"

        EventKeyboard().closeKeyboard(this, currentFocus?.windowToken)
        val intent = Intent(this, Transfer::class.java)
        // NEW_TASK with CLEAR_TASK leaves Transfer as the only activity in a fresh task. Returning
        // true marks the up navigation as handled.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)

        return true
    }

    private fun initScannerView() {
        mScannerView = ZXingScannerView(this)   // Programmatically initialize the scanner view
        mScannerView.setAutoFocus(true)
        mScannerView.setResultHandler(this)     // Register ourselves as a handler for scan results.
        findViewById<FrameLayout>(R.id.frame_layout_camera).addView(mScannerView) // Add scanner view to our custom layout
    }

    /**
     * The permission is requested here; onResume, which also follows the answer, starts the camera
     * of the same scanner view.
     */
    override fun onStart() {
        // Below API M the camera permission is granted at install time, so nothing is requested
        // there.
        doRequestPermission()
        super.onStart()
    }

    private fun doRequestPermission() {
        // Android M Permission check
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Request code 100 is the value matched in onRequestPermissionsResult.
                requestPermissions(arrayOf(Manifest.permission.CAMERA), 100)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            100 -> {
                // The answer is followed by onResume, which starts the camera; a second start here
                // would open it twice and lose the first.
            }
        }
    }

    private fun initDefaultView() {
        findViewById<TextView>(R.id.text_view_qr_code_value).text = resources.getString(R.string.default_qr_code_value)
    }

    /**
     * A scan result is looked up the same way as a typed code. A null result becomes the string
     * "null" and is still sent. The preview is resumed so the next code can be scanned.
     */
    override fun handleResult(rawResult: Result?) {
        loadTransferDetail(rawResult?.text.toString())
        mScannerView.resumeCameraPreview(this)
    }

    public fun loadTransferDetail(mlsid: String) {
        // Hides the keyboard so the result panel and the progress indicator are not covered.
        EventKeyboard().closeKeyboard(this, currentFocus?.windowToken)

        findViewById<RelativeLayout>(R.id.transferReceiveLayoutProgressBar).visibility = View.VISIBLE
        // The old detail is hidden while the new one loads, so a previous transfer is never shown
        // under a new code.
        findViewById<RelativeLayout>(R.id.transferReceiveDetail).visibility = View.GONE

        // Arguments are the stored user's token, device, app version and passkey from GlobalData,
        // the language from the "Setting" prefs (defaulting to "en"), and then the code. The other
        // two requests in this class send the same leading values.
        RetrofitClient.getInstance().api.transferDetail(
            SharedPrefManager.getInstance(this)!!.user.token, GlobalData().device, GlobalData().appversion, GlobalData().passkey, getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang", "en"), mlsid
        ).enqueue(object : Callback<TransferResultResponse> {
            override fun onResponse(call: Call<TransferResultResponse>, response: Response<TransferResultResponse>) {
                val resp = response.body()
                // The progress indicator is hidden before branching, so both success and error
                // replies clear it.
                findViewById<RelativeLayout>(R.id.transferReceiveLayoutProgressBar).visibility = View.INVISIBLE
                // The detail panel is shown only when status is 1. Any other reply shows the
                // server message, or no text when there is no body.
                if( resp != null && resp.data != null && resp.data!!.status == 1) {
                    findViewById<RelativeLayout>(R.id.transferReceiveDetail).visibility = View.VISIBLE

                    // amount and mls_id are asserted non-null with !!, so a status-1 reply is
                    // expected to include both.
                    val resultAmount = resp.data?.data?.amount!!.toDouble()
                    val resultCurrency = resp.data?.data?.currency

                    val resultTransferNumber = resp.data?.data?.transfer_number
                    // Overwrites mls_id with the server's id; this is what a later submit sends.
                    mls_id = resp.data?.data?.mls_id!!
                    findViewById<TextView>(R.id.transferReceiveTitle).setText(resources.getString(R.string.default_transfer) + " #" + resultTransferNumber)
                    findViewById<TextView>(R.id.transferReceiveDate).setText(resources.getString(R.string.default_send_date) + ": " + resp.data?.data?.date.toString())
                    findViewById<TextView>(R.id.transferReceiveSender).setText(resp.data?.data?.sender)
                    findViewById<TextView>(R.id.transferReceiveRemark).setText(resp.data?.data?.remarks)
                    findViewById<TextView>(R.id.transferReceiveExpiredDate).setText(resp.data?.data?.expired_date)

                    // formatNumber hands the formatted value to the callback, which shows it as
                    // currency, a space, then the number.
                    Common().formatNumber(resultAmount) {
                            it -> findViewById<TextView>(R.id.transferReceiveAmount).setText(resultCurrency + " " + it.toString())
                    }
                } else {
                    Toast.makeText(this@TransferReceive, if( resp != null && resp.data != null ) resp.data?.msg else "", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<TransferResultResponse>, t: Throwable) {
                // Reached on network or conversion errors; the detail panel stays hidden and the
                // throwable's message is shown.
                Toast.makeText(this@TransferReceive, t.message, Toast.LENGTH_SHORT).show()
                findViewById<RelativeLayout>(R.id.transferReceiveLayoutProgressBar).visibility = View.INVISIBLE
            }
        })
    }

    public fun submitTransferReceive() {
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo
        val ip = Formatter.formatIpAddress(wifiInfo.ipAddress)

        // The detail panel stays visible during submission; only the progress indicator is shown
        // over it.
        findViewById<RelativeLayout>(R.id.transferReceiveLayoutProgressBar).visibility = View.VISIBLE
        RetrofitClient.getInstance().api.transferReceive(
            SharedPrefManager.getInstance(this)!!.user.token, GlobalData().device, GlobalData().appversion, GlobalData().passkey, getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang", "en"), mls_id, ip
        ).enqueue(object : Callback<DataResponse> {
            override fun onResponse(call: Call<DataResponse>, response: Response<DataResponse>) {
                val resp = response.body()
                if(resp != null && resp.data != null && resp.data!!.status == 1) {
                    // Set to "off" so onPause, triggered by leaving for the receipt, does not
                    // schedule the clearing task.
                    set_timer = "off"

                    val intent = Intent(this@TransferReceive, TransferSendReceipt::class.java)
                    // The receipt screen reads the id from the extra named "Transfer.id".
                    intent.putExtra("Transfer.id",if( resp != null ) resp.data?.id else null)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                } else {
                    Toast.makeText(this@TransferReceive, if( resp != null && resp.data != null ) resp.data?.msg else "", Toast.LENGTH_LONG).show()
                }
                // Hidden after both branches, so the indicator clears on success and on a rejected
                // submit alike.
                findViewById<RelativeLayout>(R.id.transferReceiveLayoutProgressBar).visibility = View.INVISIBLE
            }

            override fun onFailure(call: Call<DataResponse>, t: Throwable) {
                Toast.makeText(this@TransferReceive, t.message, Toast.LENGTH_SHORT).show()
                findViewById<RelativeLayout>(R.id.transferReceiveLayoutProgressBar).visibility = View.INVISIBLE
            }
        })
    }

    /**
     * Called on every onResume; it navigates away only for a missing or lost session or a version
     * mismatch.
     */
    public fun checkLogin() {
        val layoutprogressbar = findViewById<RelativeLayout>(R.id.transferReceiveLayoutProgressBar)

        layoutprogressbar.visibility = View.VISIBLE
        //Get Data from storage if not login redirect to login page
        if( SharedPrefManager.getInstance(this@TransferReceive).user.id.toString() == "0" ) {
            set_timer = "off"
            layoutprogressbar.visibility = View.INVISIBLE
            val intent = Intent(this@TransferReceive, Login::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        } else {
            RetrofitClient.getInstance().api.checkLogin(
                SharedPrefManager.getInstance(this@TransferReceive).user.token, GlobalData().device, GlobalData().appversion, GlobalData().passkey, getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang", "en")
            ).enqueue(object : Callback<LoginCheckResponse> {
                override fun onResponse(call: Call<LoginCheckResponse>, response: Response<LoginCheckResponse>) {
                    val resp = response.body()
                    layoutprogressbar.visibility = View.INVISIBLE
                    // A missing appversion becomes the text "null" here, which the version branch
                    // below rejects.
                    var get_app_version = resp?.data?.appversion.toString()
                    var get_status = resp?.data?.status

                    // A response with no body or no data counts as status 0, and its missing
                    // appversion shows the warning. A negative status is treated as a lost
                    // session: it clears the cart session id and the stored user, then restarts
                    // at Login in a new task.
                    if((get_status ?: 0) < 0) {
                        set_timer = "off"

                        // Load pref
                        val prefs: SharedPreferences = getSharedPreferences("Setting", Context.MODE_PRIVATE)

                        //Save to data storage
                        val editor = prefs.edit()
                        editor.putString("cart_session_id", "")
                        editor.apply()

                        //Delete sharedpref
                        SharedPrefManager.getInstance(this@TransferReceive).clear()

                        //Move page
                        Toast.makeText(this@TransferReceive, if(resp != null) resp.data?.msg else null, Toast.LENGTH_LONG).show()
                        val intent = Intent(this@TransferReceive, Login::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                    } else if(get_app_version != "" && get_app_version != "null" && get_app_version != "NULL") { //check either app version are same or not
                        // A server version that differs from GlobalData's sends the user to
                        // Download with the link and version, and this activity finishes.
                        if( resp?.data?.appversion.toString() != GlobalData().appversion ) {
                            set_timer = "off"

                            val intent = Intent(this@TransferReceive, Download::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            intent.putExtra("ResultDownloadUrl", resp?.data?.link)
                            intent.putExtra("ResultDownloadVersion", resp?.data?.appversion)
                            startActivity(intent)
                            finish()
                        } else {
                            // A matching version refreshes the stored user from the reply while
                            // keeping the current token.
                            SharedPrefManager.getInstance(applicationContext).saveUser(if(resp != null) resp.data?.data else null, SharedPrefManager.getInstance(this@TransferReceive).user.token)
                        }
                    } else {
                        // set the message to display
                        val alert = AlertDialog.Builder(this@TransferReceive)
                        // The dialog cannot be dismissed except by OK, and it leaves the user on
                        // this screen.
                        alert.setTitle("Warning!!!")
                        alert.setMessage("Invalid request or lost connection. Please try again or restart applications.")
                        alert.setIcon(android.R.drawable.ic_dialog_alert)
                        alert.setPositiveButton("OK",
                            DialogInterface.OnClickListener { dialog, id ->
                                dialog.cancel()
                            })
                        val alertDialog = alert.create()
                        alertDialog.setCancelable(false)
                        alertDialog.show()
                    }
                }

                override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                    // Failure only hides the indicator; no message is shown and the screen stays
                    // as it is.
                    layoutprogressbar.visibility = View.INVISIBLE
                }
            })
        }
    }

    override protected fun onResume() {
        super.onResume()
        mScannerView.startCamera()          // Start camera, stopped by onPause

        // Any exception thrown while cancelling the timer or starting checkLogin is caught and
        // ignored, so onResume completes.
        try {
            // When returning before the interval ends, the pending clearing task is cancelled and
            // the Timer is replaced. On the first resume set_timer is "", so this is skipped.
            if( set_timer == "on" ) {
                timer.cancel()
                timer = Timer()
                set_timer = ""
            }

            // checkLogin reads the stored user fresh, including after the timer task has already
            // cleared it.
            checkLogin()
        } catch (e: Exception) {
        }
    }

    override protected fun onPause() {
        super.onPause()
        mScannerView.stopCamera()           // Stop camera on pause

        //Count down, then log out
	var timer_interval = GlobalData().timer_interval
	// Unless the activity is leaving on purpose, the state becomes "on" and one clearing task is
	// queued. A later onResume cancels it.
	if( set_timer != "off" ) {
		set_timer = "on"
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // Runs on the Timer's background thread and only clears the stored user; it
                    // does not navigate anywhere.
                    SharedPrefManager.getInstance(this@TransferReceive).clear()
                }
            }, timer_interval)
	}
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling drops any pending clearing task once the activity is destroyed, for example
        // after navigating away with CLEAR_TASK.
        timer.cancel()
    }
}
