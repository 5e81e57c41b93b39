/*
 * Shows the signed-in account's code as text and as a QR image, lets the user copy it, and shows a
 * commission settings row only when the stored commission value is positive. onCreate reads the
 * code from stored user data, renders it with TextToImageEncode and writes a JPEG copy through
 * saveImage. Each resume restarts a repeating notification poll and runs checkLogin, which asks
 * the server whether the session and app version are still valid. The set_timer flag links onPause
 * and onResume: pausing arms a one-shot timer that clears the stored session unless a navigation
 * set the flag to "off" first.
 */
package com.example.fourdliveresults

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.functions.Common
import com.example.fourdliveresults.models.LoginCheckResponse
import com.example.fourdliveresults.storage.SharedPrefManager
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AccountCode : AppCompatActivity() {

    private var iv: ImageView? = null
    internal var bitmap: Bitmap? = null
    /**
     * "on" means the session-clearing timer is armed, "off" means the screen is being left by its
     * own navigation so onPause must not arm it, and "" is the neutral state after a resume.
     */
    var set_timer = ""
    /**
     * One-shot timer that clears the stored session; a cancelled Timer cannot schedule again, so
     * it is replaced after each cancel.
     */
    var timer = Timer()
    /**
     * Repeating notification poll, cancelled and rebuilt by loadNotification and stopped in
     * onPause.
     */
    var timer_backprocess = Timer()
    /**
     * Account code that is shown, copied and encoded into the QR image.
     */
    var etqr: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_code)
        supportActionBar?.hide()
        findViewById<Toolbar>(R.id.tool_bar).setNavigationOnClickListener { onBackPressed() }

        etqr = SharedPrefManager.getInstance(this).user.account.mls_id
        val myAccountCode: TextView = findViewById(R.id.myAccountCode)
        myAccountCode.text = etqr
        loadQRCode()
        val copyAccountCode: TextView = findViewById(R.id.copyAccountCode)
        copyAccountCode.setOnClickListener {
                Common().copyClibBoard(this,etqr,resources.getString(R.string.alert_code_copied))
        }


        var check_commission = SharedPrefManager.getInstance(this).user.account.check_commission

        // A value of zero or below hides the commission settings row; any positive value shows it.
        if((check_commission * 1)  <= 0){
            val settingCommission: LinearLayout = findViewById(R.id.settingCommission)
            settingCommission.visibility = View.GONE
        }else{
            val settingCommission: LinearLayout = findViewById(R.id.settingCommission)
            settingCommission.visibility = View.VISIBLE
        }

        val btnSetting: Button = findViewById(R.id.btnSettting)
        btnSetting.setOnClickListener {
            // Set before leaving so the onPause that follows does not arm the session-clearing
            // timer; the same step comes before every navigation in this class.
            set_timer = "off"
            val intent = Intent(this@AccountCode, AccountSetting::class.java)
            // These flags start the target as the root of a fresh task, so this screen is not left
            // on the back stack.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Back always opens the Account screen instead of calling the default behaviour.
     */
    override fun onBackPressed() {
        set_timer = "off"
        val intent = Intent(this@AccountCode, Account::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }


    fun loadQRCode(){
        iv = findViewById(R.id.myQRCode)
        try {
            // The encoder returns null when it rejects the input, such as an empty code; the
            // view is then left empty and saveImage writes nothing.
            bitmap = TextToImageEncode(etqr)
            iv!!.setImageBitmap(bitmap)
            saveImage(bitmap)
        }catch (e: WriterException){
            e.printStackTrace()
        }
    }
    /**
     * Returns the absolute path of the written JPEG, or "" when the bitmap is null or writing
     * fails.
     */
    fun saveImage(myBitmap: Bitmap?): String {
        val bytes = ByteArrayOutputStream()
        myBitmap?.compress(Bitmap.CompressFormat.JPEG, 90, bytes) ?: return ""
        val wallpaperDirectory = File(
            (Environment.getExternalStorageDirectory()).toString() + IMAGE_DIRECTORY
        )
        // have the object build the directory structure, if needed.
        if (!wallpaperDirectory.exists()) {
            wallpaperDirectory.mkdirs()
        }
        try {
            // Named by the current time in milliseconds, so each call writes a new file rather
            // than overwriting, e.g. one file per onCreate.
            val f = File(
                wallpaperDirectory, ((Calendar.getInstance()
                    .getTimeInMillis()).toString() + ".jpg")
            )
            f.createNewFile()
            val fo = FileOutputStream(f)
            fo.write(bytes.toByteArray())
            // Registers the new file with the media scanner so gallery apps can list it.
            MediaScannerConnection.scanFile(this,
                arrayOf(f.getPath()),
                arrayOf("image/jpeg"), null)
            fo.close()

            return f.getAbsolutePath()
        } catch (e1: IOException){
            e1.printStackTrace()
        }
        return ""
    }

    @Throws(WriterException::class)
    private fun TextToImageEncode(etqr: String): Bitmap? {
        val bitMatrix: BitMatrix
        try {
            bitMatrix = MultiFormatWriter().encode(
                etqr, BarcodeFormat.QR_CODE, QRcodeWidth, QRcodeWidth, null
            )

        } catch (Illegalargumentexception: IllegalArgumentException) {

            return null
        }

        val bitMatrixWidth = bitMatrix.getWidth()

        val bitMatrixHeight = bitMatrix.getHeight()

        val pixels = IntArray(bitMatrixWidth * bitMatrixHeight)

        for (y in 0 until bitMatrixHeight) {
            val offset = y * bitMatrixWidth

            for (x in 0 until bitMatrixWidth) {

                pixels[offset + x] = if (bitMatrix.get(x, y))
                    resources.getColor(R.color.colorBlack)
                else
                    resources.getColor(R.color.colorWhite)
            }
        }
        // ARGB_4444 uses two bytes per pixel, enough for a two-colour image.
        val bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_4444)

        // The stride passed is QRcodeWidth; the pixel array is laid out with a stride of
        // bitMatrixWidth, so the two must stay equal when the QR size changes.
        bitmap.setPixels(pixels, 0, QRcodeWidth, 0, 0, bitMatrixWidth, bitMatrixHeight)
        return bitmap
    }

    fun checkLogin(){
        val profileLayoutProgressBar:RelativeLayout = findViewById(R.id.profileLayoutProgressBar)
        profileLayoutProgressBar.visibility = View.VISIBLE
        // An id of "0" is treated as no signed-in user, so the screen goes straight to Login
        // without a network call.
        if (SharedPrefManager.getInstance(this).user.id.toString() == "0") {
            set_timer = "off"
            profileLayoutProgressBar.visibility = View.INVISIBLE
            val intent = Intent(this, Login::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }else{
            // Sends the stored token with the device, app version and passkey from GlobalData,
            // plus the saved language, which defaults to "en".
            val call: Call<LoginCheckResponse> = RetrofitClient.getInstance().api.checkLogin(
                SharedPrefManager.getInstance(this).user.token,
                GlobalData().device,
                GlobalData().appversion,
                GlobalData().passkey,
                this.getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang", "en")
            )
            // Retrofit on Android runs these callbacks on the main thread, so they can change
            // views and start activities directly.
            call.enqueue(object : Callback<LoginCheckResponse?> {
                override fun onResponse(call: Call<LoginCheckResponse?>, response: Response<LoginCheckResponse?>) {

                    val loginResponse: LoginCheckResponse? = response?.body()
                    profileLayoutProgressBar.visibility = View.INVISIBLE

                    // An error response with no body or data gives the version "null" and status
                    // 0, so it gets the warning below.
                    val appversion = loginResponse?.data?.appversion.toString()
                    val status = loginResponse?.data?.status ?: 0
                    // Status is checked before the version, so a negative status logs out even
                    // when the version is missing: the cart session id is blanked, stored user
                    // data is cleared, the server message is shown and Login opens.
                    if(status < 0){
                        set_timer = "off"
                        val editor = this@AccountCode.getSharedPreferences("Setting", Context.MODE_PRIVATE).edit()
                        editor.putString("cart_session_id", "")
                        editor.apply()
                        SharedPrefManager.getInstance(this@AccountCode).clear()
                        Toast.makeText(this@AccountCode, loginResponse?.data!!.msg, Toast.LENGTH_LONG).show()
                        val intent = Intent(this@AccountCode, Login::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                    }else if (appversion.isNullOrEmpty() || appversion == "null" || appversion == "NULL"){

                        val dialog: AlertDialog?
                        val builder: AlertDialog.Builder = AlertDialog.Builder(this@AccountCode)
                        builder.setTitle("Warning!!!")
                        builder.setMessage("Invalid request or lost connection. Please try again or restart applications.")
                        builder.setIcon(android.R.drawable.ic_dialog_alert)
                        builder.setPositiveButton("OK") { dialogInterface, _ -> dialogInterface.cancel() }

                        dialog = builder.create()
                        dialog.setCancelable(false)
                        dialog.show()

                    }else if(loginResponse?.data!!.appversion != GlobalData().appversion){
                        set_timer = "off"
                        val intent = Intent(this@AccountCode, Download::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        intent.putExtra("ResultDownloadUrl",loginResponse?.data!!.link)
                        intent.putExtra("ResultDownloadVersion",loginResponse?.data!!.appversion)
                        startActivity(intent)
                        finish()

                    }else{
                        // Session and version are both valid, so the refreshed user data is stored
                        // while the existing token is kept.
                        SharedPrefManager.getInstance(applicationContext).saveUser(loginResponse?.data!!.data, SharedPrefManager.getInstance(this@AccountCode).user.token)
                    }
                }
                // A network failure only hides the progress overlay; nothing is retried until the
                // next resume.
                override fun onFailure(call: Call<LoginCheckResponse?>, t: Throwable) {
                    profileLayoutProgressBar.visibility = View.INVISIBLE
                }
            })
        }
    }
    /**
     * Cancels any earlier poll and builds a new Timer, since a cancelled Timer cannot schedule
     * again. The first run happens at once, then repeats every timer_backprocess milliseconds on
     * the timer's own thread.
     */
    fun loadNotification() {
        val timer_value = GlobalData().timer_backprocess
        timer_backprocess.cancel()
        timer_backprocess = Timer()
        timer_backprocess.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                Common().callNotification(this@AccountCode)
            }
        }, 0, timer_value)
        val notificationView:Button = findViewById(R.id.notificationView)
        notificationView.setOnClickListener {
            set_timer = "off"
            val intent = Intent(this@AccountCode, Transfer::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            // "on" means the pause timer is still pending, so the session is kept by cancelling it
            // before it fires.
            if (set_timer.equals("on")) {
                timer.cancel()
                timer = Timer()
                set_timer = ""
            }
            loadNotification()
            checkLogin()
        }catch (e:Exception){

        }
    }
    override fun onPause() {
        super.onPause()
        // Stops the notification poll while the screen is not visible; onResume starts a new one.
        timer_backprocess.cancel()
        val timer_value = GlobalData().timer_interval
        // Clear the stored session if the screen stays in the background longer than the interval
        if (!set_timer.equals("off")) {
            set_timer = "on"
            // Fires once after timer_interval milliseconds unless onResume cancels it first.
            timer.schedule(object : TimerTask() {
                override fun run() {
                    SharedPrefManager.getInstance(this@AccountCode).clear()
                }
            }, timer_value)
        }
    }



    companion object {
        /**
         * Width and height of the QR bitmap in pixels; TextToImageEncode also uses it as the row
         * stride.
         */
        val QRcodeWidth = 500
        /**
         * Appended to the external storage root to form the folder where saveImage writes.
         */
        private var IMAGE_DIRECTORY = "/QRcodeDemonuts"
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels a pending session clear so it cannot run after the activity is gone; the poll
        // timer was already stopped in onPause.
        timer.cancel()
    }
}
