/*
 * Fetches the signed-in user's account code from the server and shows it as text and as a QR code,
 * with copy and share actions. loadShare runs from onCreate and, on status 1, stores the code in
 * etqr, which the copy and share handlers and loadQRCode all read; loadQRCode draws it through
 * TextToImageEncode and writes a JPEG through saveImage. The fields set_timer and timer link the
 * lifecycle methods: onPause schedules a task that clears the stored user unless set_timer is
 * "off", and onResume cancels a pending task before calling checkLogin. checkLogin validates the
 * session and app version, and every path that leaves the screen sets set_timer to "off" first, so
 * leaving does not schedule the clear.
 */
package com.example.fourdliveresults

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.functions.Common
import com.example.fourdliveresults.models.DataResponse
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

class AccountShareFriend : AppCompatActivity() {
    private var iv: ImageView? = null

    /**
     * Empty until loadShare gets status 1; the copy and share handlers read it when clicked, not
     * when they are set up.
     */
    var etqr : String = ""
    /**
     * Holds "" at first, "on" while a clear task is scheduled from onPause, and "off" once the
     * screen is being left; nothing shown sets it back from "off".
     */
    var set_timer: String = ""
    /**
     * A cancelled Timer cannot schedule again, so onResume replaces it after cancelling.
     */
    var timer: Timer = Timer()

    //qr
    internal var bitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_share_friend)
        supportActionBar?.hide()

        // The toolbar's navigation goes through onBackPressed, so it gets the same timer handling
        // and redirect as the back key.
        findViewById<Toolbar>(R.id.tool_bar).setNavigationOnClickListener { onBackPressed() }

        //load share My Account Number
        loadShare()
    }

    //load share My Account
    fun loadShare(){
        // Shown here and hidden in both callbacks, so it is visible only while the request is in
        // flight.
        val progressBar: RelativeLayout = findViewById(R.id.profileLayoutProgressBar)
        //show loading
        progressBar.visibility = View.VISIBLE

        // Sends the stored token, the device, version and passkey from GlobalData, and the saved
        // "My_Lang" language, which defaults to "en".
        RetrofitClient.getInstance().api.shareFriend(SharedPrefManager.getInstance(this).user.token, GlobalData().device, GlobalData().appversion, GlobalData().passkey, this.getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang","en"))
                .enqueue(object : Callback<DataResponse> {
                    override fun onResponse(call: Call<DataResponse>, response: Response<DataResponse>) {
                        val data = response.body()?.data
                        //hide loading
                        progressBar.visibility = View.INVISIBLE

                        // The loop body always runs once; each path ends in break, and the first
                        // break only skips the error Toast on success.
                        do {
                            if(data?.status == 1){
                                //set id
                                etqr = response.body()?.data?.id!!

                                //display the tv
                                findViewById<TextView>(R.id.myAccountCode).text = etqr

                                //load qr code
                                loadQRCode()

                                //copy account code
                                findViewById<TextView>(R.id.copyAccountCode).setOnClickListener {
                                    // Passes whatever etqr holds at click time, together with the
                                    // confirmation text resource.
                                    Common().copyClibBoard(this@AccountShareFriend, etqr, resources.getString(R.string.alert_url_copied))
                                }

                                //share link
                                findViewById<LinearLayout>(R.id.accountCodeShareLink).setOnClickListener{
                                    var sendBody: String = etqr
                                    var sendIntent: Intent = Intent()
                                    // A plain-text ACTION_SEND shown through a chooser lets the
                                    // user pick any app that accepts text.
                                    sendIntent.action = Intent.ACTION_SEND
                                    sendIntent.type = "text/plain"
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, sendBody)

                                    val shareIntent =
                                            Intent.createChooser(sendIntent, resources.getString(R.string.default_share_via))
                                    startActivity(shareIntent)
                                }

                                break
                            }
                            // Reached for any status other than 1, including a null body, in which
                            // case the Toast text is empty.
                            Toast.makeText(this@AccountShareFriend, response.body()?.data?.msg ?: "", Toast.LENGTH_SHORT).show()
                            break
                        } while (true)
                    }
                    override fun onFailure(call: Call<DataResponse>, t: Throwable) {
                        // t.message can be null, in which case the Toast has no text.
                        Toast.makeText(this@AccountShareFriend, t.message, Toast.LENGTH_SHORT).show()
                        //hide loading
                        progressBar.visibility = View.INVISIBLE
                    }
                })
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        //certain page timer set off
        set_timer = "off"

        val intent = Intent(this, Account::class.java)
        // Clearing the task leaves Account as the only activity, so this screen is dropped without
        // calling finish.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    //load auto generate Qr Code
    fun loadQRCode(){
        iv = findViewById<View>(R.id.myQRCode) as ImageView
        try {
            // Redraws from the current etqr and saves a new file on every call.
            bitmap = TextToImageEncode(etqr)
            iv!!.setImageBitmap(bitmap)

            //save qrcode to local folder
            saveImage(bitmap)

        } catch (e: WriterException) {
            // On a WriterException the image stays unset and nothing is saved.
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * The same square size is passed to encode and used as the row stride in setPixels.
         */
        val QRcodeWidth = 500
        /**
         * Appended to the external storage root to form the folder that saved codes go into.
         */
        private var IMAGE_DIRECTORY = "/QRcodeDemonuts"
    }

    fun saveImage(myBitmap: Bitmap?): String {
        val bytes = ByteArrayOutputStream()
        // The JPEG, at quality 90, is built in memory before any file or folder is touched.
        myBitmap!!.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
        val wallpaperDirectory = File(
                Environment.getExternalStorageDirectory().toString() + IMAGE_DIRECTORY)
        // have the object build the directory structure, if needed.
        if (!wallpaperDirectory.exists()) {
            // Creates any missing parent folders as well.
            wallpaperDirectory.mkdirs()
        }

        try {
            // The name comes from the current time in milliseconds, so each save normally makes a
            // new file; two saves in the same millisecond would write to the same file.
            val f = File(wallpaperDirectory, (Calendar.getInstance()
                    .timeInMillis).toString() + ".jpg")
            f.createNewFile()
            val fo = FileOutputStream(f)
            fo.write(bytes.toByteArray())
            // Registers the file with the media scanner so gallery apps can list it; no completion
            // callback is given.
            MediaScannerConnection.scanFile(this,
                    arrayOf(f.path),
                    arrayOf("image/jpeg"), null)
            fo.close()
            // Returns the absolute path on success and "" after an IOException, although
            // loadQRCode ignores the result.
            return f.absolutePath
        } catch (e1: IOException) {
            e1.printStackTrace()
        }
        return ""
    }


    @Throws(WriterException::class)
    private fun TextToImageEncode(Value: String): Bitmap? {
        val bitMatrix: BitMatrix
        try {
            // The text is encoded as a QR code of QRcodeWidth by QRcodeWidth with no hints; if
            // encode throws IllegalArgumentException, the method returns null.
            bitMatrix = MultiFormatWriter().encode(
                    Value, BarcodeFormat.QR_CODE,
                    QRcodeWidth, QRcodeWidth, null
            )

        } catch (Illegalargumentexception: IllegalArgumentException) {
            return null
        }

        val bitMatrixWidth = bitMatrix.width

        val bitMatrixHeight = bitMatrix.height

        // Pixels are stored row by row at y * width + x; for a 500 by 500 matrix that is 250000
        // entries, and the module at x 3, y 2 lands at index 1003.
        val pixels = IntArray(bitMatrixWidth * bitMatrixHeight)

        for (y in 0 until bitMatrixHeight) {
            val offset = y * bitMatrixWidth

            for (x in 0 until bitMatrixWidth) {

                // Set modules become the black colour resource and clear modules become the white
                // one.
                pixels[offset + x] = if (bitMatrix.get(x, y))
                    resources.getColor(R.color.colorBlack)
                else
                    resources.getColor(R.color.colorWhite)
            }
        }
        // ARGB_4444 stores each pixel in 16 bits, which is enough for two solid colours.
        val bitmap = Bitmap.createBitmap(bitMatrixWidth,
                bitMatrixHeight, Bitmap.Config.ARGB_4444)

        // The stride is QRcodeWidth rather than bitMatrixWidth; it matches only because encode
        // was asked for QRcodeWidth by QRcodeWidth.
        bitmap.setPixels(pixels, 0, QRcodeWidth, 0, 0, bitMatrixWidth, bitMatrixHeight)
        return bitmap
    }
    fun checkLogin(){
        val progressBar: RelativeLayout = findViewById(R.id.profileLayoutProgressBar)
        progressBar.visibility = View.VISIBLE
        // A stored user id of "0" counts as signed out, so the user goes straight to Login without
        // a network call.
        if(SharedPrefManager.getInstance(this).user.id.toString() == "0"){
            //certain page timer set off
            set_timer = "off"

            progressBar.visibility = View.INVISIBLE
            // redirect to login page
            val intent = Intent(this, Login::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }else{
            // Uses the same token, device, version, passkey and language parameters as loadShare.
            RetrofitClient.getInstance().api.checkLogin(SharedPrefManager.getInstance(this).user.token, GlobalData().device, GlobalData().appversion, GlobalData().passkey, this.getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang","en"))
                .enqueue(object : Callback<LoginCheckResponse> {
                    override fun onResponse(call: Call<LoginCheckResponse>, response: Response<LoginCheckResponse>) {
                        progressBar.visibility = View.INVISIBLE

                        //check appversion
                        val appversion = response.body()?.data?.appversion.toString()
                        val status = response.body()?.data?.status

                        // A missing body or status counts as 0 and gets the warning below; a
                        // negative status means the session is rejected, so the cart id and stored
                        // user are cleared before going to Login.
                        if ((status ?: 0) < 0){
                            //certain page timer set off
                            set_timer = "off"

                            //reset cart id
                            val edit = getSharedPreferences("Setting", Context.MODE_PRIVATE).edit()
                            edit.putString("cart_session_id", "")
                            edit.apply()

                            //clear token
                            SharedPrefManager.getInstance(this@AccountShareFriend).clear()

                            Toast.makeText(this@AccountShareFriend, response.body()?.data?.msg, Toast.LENGTH_LONG).show()
                            // redirect to login page
                            val intent = Intent(this@AccountShareFriend, Login::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            startActivity(intent)

                        }else if(appversion != "" && appversion != "null" && appversion != "NULL"){
                            // Any difference from the local version, higher or lower, sends the
                            // user to Download with the server's link and version.
                            if(response.body()?.data?.appversion != GlobalData().appversion){
                                //certain page timer set off
                                set_timer = "off"

                                val intent = Intent(this@AccountShareFriend, Download::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                intent.putExtra("ResultDownloadUrl", response.body()?.data?.link)
                                intent.putExtra("ResultDownloadVersion", response.body()?.data?.appversion)
                                startActivity(intent)
                                finish()
                            }else{
                                //refresh new data
                                SharedPrefManager.getInstance(applicationContext).saveUser(response.body()?.data?.data, SharedPrefManager.getInstance(this@AccountShareFriend).user.token)
                            }
                        }else{
                            // Reached when the status is 0 or higher and no usable version came
                            // back; the dialog cannot be dismissed except with OK.
                            val alertDialog = AlertDialog.Builder(this@AccountShareFriend)
                            alertDialog.setTitle("Warning!!!")
                            alertDialog.setMessage("Invalid request or lost connection. Please try again or restart applications.")
                            alertDialog.setIcon(android.R.drawable.ic_dialog_alert)

                            alertDialog.setPositiveButton(
                                "OK",
                                DialogInterface.OnClickListener { dialog, id ->
                                    dialog.cancel()
                                })

                            val alert = alertDialog.create()
                            alert.setCancelable(false)
                            alert.show()
                        }
                    }
                    // A network failure only hides the progress bar, so the session stays as it
                    // was.
                    override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                        progressBar.visibility = View.INVISIBLE
                    }
                })
        }
    }
    //update timer
    override fun onResume() {
        super.onResume()
        try {
            // A clear task was scheduled in onPause, so returning before it runs cancels it and
            // creates a new Timer for the next pause.
            if (set_timer == "on") {
                //cancel timer function
                timer.cancel()
                timer = Timer()
                set_timer = ""
            }
            // Runs on every resume, including the first one after onCreate, so the session and
            // version are checked each time the screen is shown.
            checkLogin()

        }catch (e: Exception){}
    }

    //auto logout function and timer
    override fun onPause() {
        super.onPause()

        // Timer.schedule reads this value as a delay in milliseconds.
        val timer_interval = GlobalData().timer_interval
        // Skipped when the screen is being left on purpose, because set_timer was already set to
        // "off".
        if(set_timer != "off"){
            set_timer = "on"
            //execute after the configured interval
            timer.schedule(object : TimerTask() {
                override fun run() {
                    //clear token
                    SharedPrefManager.getInstance(this@AccountShareFriend).clear()
                }
            }, timer_interval)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here also drops any clear task that has not yet run.
        timer.cancel()
    }
}
