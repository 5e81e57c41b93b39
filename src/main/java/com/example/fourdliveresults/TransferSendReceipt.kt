/*
 * Shows the receipt of one sent or received money transfer and lets the user void or delete it, or
 * share its text. Each onResume runs checkLogin, which validates the stored session with the
 * server and then calls loadTransfer to fetch and show the receipt. The loaded status colour
 * decides whether the cancel button voids or deletes, by swapping apiurl_void. loadCancelPayment
 * reads that swap when building its dialog and request. The set_timer and timer fields are shared
 * by onPause, onResume, onBackPressed and checkLogin: leaving the screen schedules a wipe of the
 * stored user, and coming back before it fires cancels the wipe.
 */
package com.example.fourdliveresults

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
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
import com.example.fourdliveresults.functions.AccountManager
import com.example.fourdliveresults.functions.Common
import com.example.fourdliveresults.models.BetVoidResponse
import com.example.fourdliveresults.models.LoginCheckResponse
import com.example.fourdliveresults.models.TransferResultResponse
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

// The views of activity_transfer_send_receipt, under the names the code reads them by.
private val TransferSendReceipt.transferSendReceiptCancel get() = findViewById<LinearLayout>(R.id.transferSendReceiptCancel)
/**
 * Each of these getters calls findViewById on every access, so it returns null before
 * setContentView has run.
 */
private val TransferSendReceipt.transferSendReceiptShare get() = findViewById<LinearLayout>(R.id.transferSendReceiptShare)
private val TransferSendReceipt.transferSendReceiptWrapperRemark get() = findViewById<LinearLayout>(R.id.transferSendReceiptWrapperRemark)
private val TransferSendReceipt.transferSendReceiptStatus get() = findViewById<TextView>(R.id.transferSendReceiptStatus)
private val TransferSendReceipt.transferSendReceiptCancelText get() = findViewById<TextView>(R.id.transferSendReceiptCancelText)

class TransferSendReceipt: AppCompatActivity() {
    // Holds one of three states. "" means no wipe is pending. "on" means onPause has scheduled a
    // wipe on timer. "off" means this screen is being left on purpose, so onPause must not
    // schedule one.
    var set_timer : String = ""
    // A cancelled Timer cannot take new tasks, so onResume replaces it with a fresh one after
    // cancelling.
    var timer: Timer = Timer()
    internal var bitmap: Bitmap? = null
    private var iv: ImageView? = null
    // Holds the text encoded by loadQRCode. loadTransfer sets it to mls_id; it stays empty until
    // then.
    var etqr : String = ""
    // Starts as the void endpoint. loadTransfer overwrites it with apiurl_delete when the status
    // colour is red or green. loadCancelPayment then compares the two strings to pick both its
    // dialog message and what happens after success.
    var apiurl_void : String = "/transactions/transfer_void.json"
    var apiurl_delete : String = "/transactions/transfer_delete.json"
    // Filled from the intent extras by loadTransfer and sent as the transfer id by
    // loadCancelPayment.
    var transfer_id : String = ""
    var dateFrom : String = ""
    var dateTo : String = ""
    // Filled from the server reply in loadTransfer. It stays empty until then, so loadShare
    // reports failure if tapped earlier.
    var share_content : String = ""
    var mls_id: String = ""

    companion object {
        /**
         * Requested width and height of the QR code in pixels, used by TextToImageEncode.
         */
        val QRcodeWidth = 500
        /**
         * Appended to the external storage root by saveImage to form the folder for saved QR
         * images.
         */
        private val IMAGE_DIRECTORY = "/QRcodeDemonuts"
    }
    // Only wires the layout and click handlers here. The receipt itself is fetched later, when
    // onResume runs checkLogin.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer_send_receipt)
        supportActionBar?.hide()

        // Load toolbar
        var toolbar = findViewById<Toolbar>(R.id.tool_bar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        // Onclick cancel
        transferSendReceiptCancel.setOnClickListener {
            loadCancelPayment()
        }

        // OnClick Share
        transferSendReceiptShare.setOnClickListener {
            loadShare()
        }
    }

    // Onclick back menu
    override fun onSupportNavigateUp(): Boolean {
        // Routes up-navigation to the same handling as the back key and the toolbar arrow.
        onBackPressed()
        return true
    }

    // super is not called. Starting Transfer with CLEAR_TASK and NEW_TASK clears the task, this
    // activity included. Setting set_timer to "off" first stops the onPause that follows from
    // scheduling the session wipe.
    override fun onBackPressed() {
        set_timer = "off"
        var intent: Intent = Intent(this, Transfer::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    // Load cancel payment
    fun loadCancelPayment(){
        // Asks for confirmation, then posts transfer_id to whichever endpoint apiurl_void
        // currently holds, while the progress overlay covers the screen.
        val builder = AlertDialog.Builder(this)
        var message = resources.getString(R.string.alert_are_you_sure_want_to_cancel_this_data)
        // Strings are compared by value, so after loadTransfer has copied apiurl_delete into
        // apiurl_void this picks the delete wording.
        if(apiurl_void == apiurl_delete){
            message = resources.getString(R.string.alert_are_you_sure_want_to_delete_this_data)
        }
        builder.setTitle(resources.getString(R.string.default_warning)+"!!!")
        builder.setMessage(message)
        builder.setPositiveButton(
            resources.getString(R.string.default_yes)
        ) { dialog, which ->
            var loading = findViewById<RelativeLayout>(R.id.transferSendReceiptWrapperProgressBar)
            // The overlay stays visible until one of the callbacks below hides it.
            loading.visibility = RelativeLayout.VISIBLE

            var api = RetrofitClient.getInstance().getApi()
            var users = SharedPrefManager.getInstance(this).user
            var setting = getSharedPreferences("Setting", Context.MODE_PRIVATE)
            // Falls back to "en" when no language has been saved.
            var My_Lang = setting.getString("My_Lang", "en")

            // apiurl_void is passed as the request path, so the same call either voids or deletes
            // depending on the loaded status.
            api.voidTransfer(apiurl_void, users.token, GlobalData().device, GlobalData().appversion, GlobalData().passkey, My_Lang, transfer_id).enqueue(object: Callback<BetVoidResponse> {
                override fun onFailure(call: Call<BetVoidResponse>, t: Throwable) {
                    Toast.makeText(this@TransferSendReceipt, t.message, Toast.LENGTH_LONG).show()

                    var loading = findViewById<RelativeLayout>(R.id.transferSendReceiptWrapperProgressBar)
                    loading.visibility = RelativeLayout.INVISIBLE
                }
                override fun onResponse(call: Call<BetVoidResponse>, response: Response<BetVoidResponse>) {
                    var voidResult = response.body()
                    // A status of exactly 1 counts as success; anything else, including a missing
                    // body, goes to the else branch.
                    if(voidResult?.data?.status == 1) {
                        if(apiurl_void == apiurl_delete) {
                            // A deleted transfer has no receipt left to show, so control returns
                            // to the Transfer screen through onBackPressed.
                            onBackPressed()
                        }else {
                            // After a void, the receipt is fetched again so the new status, colour
                            // and cancel label replace the old ones.
                            loadTransfer()
                        }
                    } else {
                        // A status below zero signals an ended session, which logs the user out
                        // before the message is shown. A null body counts as status 0 and shows
                        // an empty message.
                        if((voidResult?.data?.status ?: 0) < 0) {
                            AccountManager().logOut(this@TransferSendReceipt)
                        }
                        Toast.makeText(this@TransferSendReceipt, voidResult?.data?.msg ?: "", Toast.LENGTH_LONG).show()
                    }

                    // Hidden after both outcomes, so the overlay never stays up after a reply.
                    var loading = findViewById<RelativeLayout>(R.id.transferSendReceiptWrapperProgressBar)
                    loading.visibility = RelativeLayout.INVISIBLE
                }
            })
        }
        // The No button only dismisses the dialog; nothing is sent.
        builder.setNegativeButton(resources.getString(R.string.default_no)) { dialog, which ->
        }

        val alert = builder.create()
        alert.show()
    }

    // Reads the transfer id from the intent, fetches the transfer, and fills the receipt views
    // from the reply.
    fun loadTransfer(){
        // Reset visible
        transfer_id = intent?.extras?.getString("Transfer.id").toString()
        // toString on a missing extra gives the text "null" rather than an empty string.
        dateFrom = intent?.extras?.getString("Transfer.data_from").toString()
        dateTo = intent?.extras?.getString("Transfer.date_to").toString()

        // The cancel button stays hidden until a successful reply decides, through the status
        // colour, how to show it.
        transferSendReceiptCancel.visibility = LinearLayout.GONE
        transferSendReceiptStatus.visibility = TextView.VISIBLE

        var loading = findViewById<RelativeLayout>(R.id.transferSendReceiptWrapperProgressBar)
        loading.visibility = RelativeLayout.VISIBLE

        var api = RetrofitClient.getInstance().getApi()
        var users = SharedPrefManager.getInstance(this).user
        var setting = getSharedPreferences("Setting", Context.MODE_PRIVATE)
        var My_Lang = setting.getString("My_Lang", "en")

        // The language and session token are sent the same way as in loadCancelPayment and
        // checkLogin.
        api.transferResult(users.token, GlobalData().device, GlobalData().appversion, GlobalData().passkey, My_Lang, transfer_id).enqueue(object: Callback<TransferResultResponse> {
            override fun onFailure(call: Call<TransferResultResponse>, t: Throwable) {
                Toast.makeText(this@TransferSendReceipt, t.message, Toast.LENGTH_SHORT).show()

                var loading = findViewById<RelativeLayout>(R.id.transferSendReceiptWrapperProgressBar)
                loading.visibility = RelativeLayout.INVISIBLE
            }
            override fun onResponse(call: Call<TransferResultResponse>, response: Response<TransferResultResponse>) {
                var transferResult = response.body()

                var loading = findViewById<RelativeLayout>(R.id.transferSendReceiptWrapperProgressBar)
                loading.visibility = RelativeLayout.INVISIBLE

                // Views are only filled when status is exactly 1; otherwise the server message is
                // shown and the earlier content stays.
                if(transferResult?.data?.status == 1) {
                    var total = transferResult?.data?.data?.amount!!.toDouble()
                    var currency = transferResult?.data?.data?.currency
                    var status = transferResult?.data?.data?.status
                    var transaction_status = transferResult?.data?.data?.transaction_status
                    var status_color = transferResult?.data?.data?.status_color
                    var transfer_number = transferResult?.data?.data?.transfer_number
                    var date = transferResult?.data?.data?.date
                    var type = transferResult?.data?.data?.type
                    share_content = transferResult?.data?.data?.share_content!!
                    // share_content and mls_id are kept in fields so loadShare and the QR code can
                    // use them after this callback returns.
                    mls_id = transferResult?.data?.data?.mls_id!!

                    var dateView = findViewById<TextView>(R.id.transferSendReceiptDate)
                    dateView.text = date

                    var remarks = findViewById<TextView>(R.id.transferSendReceiptRemark)
                    remarks.text = transferResult?.data?.data?.remarks

                    // The total is written inside the callback as the currency, a space, then the
                    // number as formatNumber formats it.
                    Common().formatNumber(total, fun(formated_number:String){
                        findViewById<TextView>(R.id.transferSendReceiptTotal).text = "$currency $formated_number"
                    })

                    // Type transaction
                    if(type == "receive"){
                        // Set Topbar
                        findViewById<TextView>(R.id.topbarTitle).text = resources.getString(R.string.default_receive)+" #${transferResult?.data?.data?.transfer_number}"

                        // Set receive detail
                        findViewById<TextView>(R.id.transferSendReceiptTitle).text = resources.getString(R.string.default_receive)+" #${transfer_number}"
                        // A received transfer names the sender and hides the share button and the
                        // remark block.
                        findViewById<TextView>(R.id.transferSendReceiptSubTitle).text = resources.getString(R.string.default_from)+": ${transferResult?.data?.data?.sender}"
                        transferSendReceiptShare.visibility = LinearLayout.GONE
                        transferSendReceiptWrapperRemark.visibility = LinearLayout.GONE

                        // Transfer icon
                        var icon = findViewById<ImageView>(R.id.transferSendReceiptIcon)
                        icon.setImageResource(R.drawable.icon_receive_money)
                    }else{
                        // Set Topbar
                        findViewById<TextView>(R.id.topbarTitle).text = resources.getString(R.string.default_transfer)+" #${transferResult?.data?.data?.transfer_number}"

                        // Set transfer detail
                        findViewById<TextView>(R.id.transferSendReceiptTitle).text = resources.getString(R.string.default_transfer)+" #${transfer_number}"
                        // Any type other than "receive", null included, takes this branch: the
                        // recipient's phone number is shown, and so are share and remarks.
                        findViewById<TextView>(R.id.transferSendReceiptSubTitle).text = resources.getString(R.string.default_to)+": ${transferResult?.data?.data?.phone_number}"
                        transferSendReceiptShare.visibility = LinearLayout.VISIBLE
                        transferSendReceiptWrapperRemark.visibility = LinearLayout.VISIBLE

                        // Transfer icon
                        var icon = findViewById<ImageView>(R.id.transferSendReceiptIcon)
                        icon.setImageResource(R.drawable.icon_sending_money)
                    }
                    transferSendReceiptStatus.text = status
                    // Red and green differ only in background colour. Both show the cancel button
                    // relabelled as delete and point apiurl_void at the delete endpoint.
                    if(status_color == "red"){
                        loadVisibleTransfer()
                        transferSendReceiptStatus.setBackgroundColor(Color.parseColor("#b22b30"))
                        transferSendReceiptCancelText.text = resources.getString(R.string.default_delete_transfer)
                        apiurl_void = apiurl_delete
                    }else if(status_color == "green"){
                        loadVisibleTransfer()
                        transferSendReceiptStatus.setBackgroundColor(resources.getColor(R.color.colorAccent))
                        transferSendReceiptCancelText.text = resources.getString(R.string.default_delete_transfer)
                        apiurl_void = apiurl_delete
                    }else{
                        // Other colours keep the layout's label. apiurl_void is not set back here,
                        // so once it has been switched it stays on the delete endpoint for the
                        // rest of this activity.
                        loadVisiblePending()
                    }

                    // QR Code
                    etqr = mls_id
                }else {
                    Toast.makeText(this@TransferSendReceipt, transferResult?.data?.msg ?: "", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    // Shows the cancel button; loadVisiblePending below has the same effect.
    fun loadVisibleTransfer(){
        transferSendReceiptCancel.visibility = LinearLayout.VISIBLE
    }

    fun loadVisiblePending(){
        transferSendReceiptCancel.visibility = LinearLayout.VISIBLE
    }

    // Hands share_content to the system share sheet as plain text. It shows a toast instead when
    // nothing has been loaded yet.
    fun loadShare(){
        if(share_content != ""){
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, share_content)
                type = "text/plain"
            }

            val shareIntent = Intent.createChooser(sendIntent, resources.getString(R.string.default_share_via))
            startActivity(shareIntent)
        }else{
            Toast.makeText(this, "Failed to share this transfer", Toast.LENGTH_SHORT).show()
        }
    }

    // Load QR Code Function
    fun loadQRCode(){
        // Encodes etqr into a QR bitmap, shows it in myQRCode, and writes a JPEG copy through
        // saveImage. Only a WriterException is caught here.
        iv = findViewById<View>(R.id.myQRCode) as ImageView
        try {
            bitmap = TextToImageEncode(etqr)
            iv!!.setImageBitmap(bitmap)
            saveImage(bitmap)
        } catch (e: WriterException) {
            e.printStackTrace()
        }
    }

    // Save QR Code Function
    fun saveImage(myBitmap: Bitmap?): String {
        // Compresses the bitmap to JPEG at quality 90 in memory, then writes those bytes to a new
        // file. It returns the file's absolute path, or "" when an IOException occurs.
        val bytes = ByteArrayOutputStream()
        myBitmap!!.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
        // The folder is the external storage root plus IMAGE_DIRECTORY and is created with any
        // missing parents.
        val wallpaperDirectory =
            File(Environment.getExternalStorageDirectory().toString() + IMAGE_DIRECTORY)
        // have the object build the directory structure, if needed.
        if (!wallpaperDirectory.exists()) {
            wallpaperDirectory.mkdirs()
        }
        try {
            // The file name is the current time in milliseconds plus ".jpg".
            val f = File(
                wallpaperDirectory, ((Calendar.getInstance()
                    .timeInMillis).toString() + ".jpg")
            )
            f.createNewFile()
            val fo = FileOutputStream(f)
            fo.write(bytes.toByteArray())
            // Asks the media scanner to index the new file as image/jpeg, so gallery apps can list
            // it.
            MediaScannerConnection.scanFile(
                this,
                arrayOf(f.path),
                arrayOf("image/jpeg"),
                null
            )
            fo.close()
            return f.absolutePath
        } catch (e1: IOException) {
            e1.printStackTrace()
        }
        return ""
    }

    // Builds a QRcodeWidth square QR matrix for Value and paints each module black or white into a
    // bitmap. It returns null when the encoder rejects its input with IllegalArgumentException.
    @Throws(WriterException::class)
    private fun TextToImageEncode(Value: String): Bitmap? {
        val bitMatrix: BitMatrix
        try {
            bitMatrix = MultiFormatWriter().encode(
                Value,
                BarcodeFormat.QR_CODE,
                QRcodeWidth,
                QRcodeWidth,
                null
            )
        } catch (Illegalargumentexception: IllegalArgumentException) {
            return null
        }

        val bitMatrixWidth = bitMatrix.width
        val bitMatrixHeight = bitMatrix.height
        // The pixels are stored row by row. For example, with a width of 500, point (3, 2) lands
        // at index 2 * 500 + 3 = 1003.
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

        // ARGB_4444 stores 16 bits per pixel, which is enough for the two colours used here.
        val bitmap = Bitmap.createBitmap(
            bitMatrixWidth, bitMatrixHeight,
            Bitmap.Config.ARGB_4444
        )
        bitmap.setPixels(pixels, 0, QRcodeWidth, 0, 0, bitMatrixWidth, bitMatrixHeight)
        return bitmap
    }


    // Check the stored session before loading the transfer
    fun checkLogin(){
        // Decides whether the receipt may load. With no stored user it goes straight to Login;
        // otherwise the server validates the session and app version before loadTransfer runs.
        var loading = findViewById<RelativeLayout>(R.id.transferSendReceiptWrapperProgressBar)
        loading.visibility = RelativeLayout.VISIBLE

        var users = SharedPrefManager.getInstance(this)
        var activity = this
        // A stored user id of "0" is taken to mean nobody is signed in, so no request is made.
        if(users.user.id.toString() == "0"){
            set_timer = "off"
            loading.visibility = RelativeLayout.INVISIBLE

            var intent = Intent(this, Login::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }else {
            var api = RetrofitClient.getInstance().getApi()
            // This shadows the outer users, which held the manager itself rather than the user.
            var users = SharedPrefManager.getInstance(this).user
            var setting = getSharedPreferences("Setting", Context.MODE_PRIVATE)
            var My_Lang = setting.getString("My_Lang", "en")

            api.checkLogin(
                users.token,
                GlobalData().device,
                GlobalData().appversion,
                GlobalData().passkey, My_Lang
            ).enqueue(object : Callback<LoginCheckResponse> {
                // On a failed call only the overlay is hidden, and the receipt is not loaded.
                override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                    loading.visibility = RelativeLayout.INVISIBLE
                }

                override fun onResponse(call: Call<LoginCheckResponse>, response: Response<LoginCheckResponse>) {
                    var loginResult = response.body()
                    loading.visibility = RelativeLayout.INVISIBLE

                    // A negative status means the server rejected the session. The cart session id
                    // and stored user are wiped before Login is opened. A null body or data
                    // leaves the screen as it is, as a failed call does.
                    if ((loginResult?.data?.status ?: return) < 0) {
                        // set_timer is set to "off" in every branch that leaves this screen, so
                        // the onPause that follows schedules no wipe.
                        set_timer = "off"
                        setting = getSharedPreferences("Setting", Context.MODE_PRIVATE)
                        var editor = setting.edit()
                        editor.putString("cart_session_id", "")
                        editor.apply()

                        SharedPrefManager.getInstance(activity).clear();
                        Toast.makeText(activity, loginResult?.data?.msg, Toast.LENGTH_LONG).show();
                        var intent = Intent(activity, Login::class.java)
                        intent.flags =
                            Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                    } else {
                        // Any difference from the local app version sends the user to Download
                        // with the link and version from the reply. finish closes this screen.
                        if (loginResult?.data?.appversion != GlobalData().appversion){
                            set_timer = "off"
                            var intent = Intent(activity, Download::class.java)
                            intent.flags =
                                Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                            intent.putExtra("ResultDownloadUrl", loginResult?.data?.link)
                            intent.putExtra(
                                "ResultDownloadVersion",
                                loginResult?.data?.appversion
                            )
                            startActivity(intent)
                            finish()
                        }else {
                            // Saves the refreshed user data from the reply under the token already
                            // stored, and only then loads the receipt.
                            SharedPrefManager.getInstance(applicationContext).saveUser(loginResult?.data?.data, SharedPrefManager.getInstance(activity).user.token)

                            loadTransfer()
                        }
                    }
                }
            })
        }
    }

    // Runs on first start and on every return, so the session is checked and the receipt fetched
    // again each time.
    override fun onResume() {
        super.onResume()
        try {
            // Only a wipe scheduled by onPause is cancelled here. The timer is replaced because a
            // cancelled Timer cannot be reused.
            if (set_timer == "on") {
                timer.cancel()
                timer = Timer()
                set_timer = ""
            }

            // Any exception thrown from here is caught and ignored.
            checkLogin()
        } catch (ex: Exception) {
        }
    }



    // onPause function
    override fun onPause() {
        // Unless the screen is being left on purpose, schedules a task that clears the stored user
        // through SharedPrefManager after GlobalData's timer_interval. onResume cancels the task
        // if the user returns before then.
        super.onPause()

        var timer_interval = GlobalData().timer_interval
        if (set_timer != "off") {
            set_timer = "on"
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // Runs on the Timer's own background thread, not the main thread.
                    SharedPrefManager.getInstance(this@TransferSendReceipt).clear()
                }
            }, timer_interval)
        }
    }

    // Cancels any wipe still pending once the activity is destroyed.
    override fun onDestroy() {
        super.onDestroy()
        timer.cancel()
    }
}
