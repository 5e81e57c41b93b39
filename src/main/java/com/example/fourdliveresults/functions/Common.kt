/*
 * Shared helpers that activities create on demand: money formatting, saving and applying the app
 * language, screen navigation, two Retrofit calls that fill views from their async callbacks,
 * clipboard copy, the password modal, and an SMS permission prompt. The only shared state is the
 * "Setting" preferences file: setLocale writes the language under "My_Lang", and loadLocale,
 * loadBanners and callNotification read it back with "en" as the default. The network methods
 * return at once, and their views change later, in onResponse or onFailure. The modal and
 * notification helpers look up fixed view ids, so the current activity's layout must contain those
 * views.
 */
package com.example.fourdliveresults.functions

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.view.View
import android.view.animation.Animation
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import com.example.fourdliveresults.Dashboard
import com.example.fourdliveresults.GlobalData
import com.example.fourdliveresults.MainActivity
import com.example.fourdliveresults.R
import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.models.BannersResponse
import com.example.fourdliveresults.models.DataResponse
import com.example.fourdliveresults.storage.SharedPrefManager
import org.sufficientlysecure.htmltextview.HtmlTextView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

class Common {

    /**
     * The result goes to the callback synchronously, before this method returns. The US currency
     * pattern with an empty symbol gives comma grouping and two decimals, so 1234.5 becomes
     * "1,234.50".
     */
    fun formatNumber(number: Number, callback: (String) -> Unit) {
        var formatter = NumberFormat.getCurrencyInstance(Locale.US) as DecimalFormat
        val dfs = formatter.decimalFormatSymbols
        dfs.currencySymbol = ""
        // getDecimalFormatSymbols returns a copy, so the blank currency symbol only takes effect
        // once the copy is assigned back here.
        formatter.decimalFormatSymbols = dfs
        formatter.maximumFractionDigits = 2
        var amount = number.toDouble() * 1.00
        callback(formatter.format(amount))
    }

    /**
     * Sets the process default locale and this activity's resources, then saves the code so
     * loadLocale and the request helpers use it later. Views that are already inflated keep their
     * old text until they are built again.
     */
    fun setLocale(activity: Activity, lang: String) {
        val myLocale = Locale(lang)
        Locale.setDefault(myLocale)
        val config = Configuration()
        config.locale = myLocale
        activity.baseContext.resources.updateConfiguration(config, activity.baseContext.resources.displayMetrics)

        val editor = activity.getSharedPreferences("Setting", Context.MODE_PRIVATE).edit()
        editor.putString("My_Lang", lang)
        // apply() writes the preference in the background, but the in-memory value is readable
        // straight away.
        editor.apply()
    }

    /**
     * Re-applies the saved language, or "en" if none has been saved. Because it goes through
     * setLocale, the same value is also written back to preferences.
     */
    fun loadLocale(activity: Activity) {
        val pref = activity.getSharedPreferences("Setting", Context.MODE_PRIVATE)
        val language = pref.getString("My_Lang", "en")
        if (language != null) {
            setLocale(activity, language)
        }
    }

    /**
     * A stored user id of "0" means nobody is logged in, so that case goes to MainActivity and
     * every other id goes to Dashboard.
     */
    fun redirectHome(activity: Activity) {
        val intent = if (SharedPrefManager.getInstance(activity).user.id.toString() == "0") {
            Intent(activity, MainActivity::class.java)
        } else {
            Intent(activity, Dashboard::class.java)
        }
        // NEW_TASK together with CLEAR_TASK removes the existing back stack, so Back cannot return
        // to the screens left behind.
        intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        activity.startActivity(intent)
    }

    fun redirectDashboard(activity: Activity) {
        val intent = Intent(activity, Dashboard::class.java)
        intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        activity.startActivity(intent)
    }

    /**
     * Shows the progress layout, then requests banners of the given type in the saved language. On
     * status 1, it gives SlideShow the image URLs and the link URLs as two arrays that share the
     * same order.
     */
    fun loadBanners(activity: Activity, type: String, progressBar: RelativeLayout) {
        progressBar.visibility = View.VISIBLE
        RetrofitClient
            .instance
            .api
            .banners(
                GlobalData().device,
                GlobalData().appversion,
                GlobalData().passkey,
                activity.getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang", "en"),
                type
            )
            .enqueue(object : Callback<BannersResponse> {
                override fun onResponse(
                    call: Call<BannersResponse>,
                    response: Response<BannersResponse>
                ) {
                    val data = response.body()
                    // Hidden on every response, whether it succeeded or not. INVISIBLE keeps the
                    // layout's space reserved.
                    progressBar.visibility = View.INVISIBLE
                    // Retrofit gives a null body for non-2xx replies, so those replies take the
                    // else branch, and its toast text is then null too.
                    if (data != null && data.data?.status == 1) {
                        val slidesUrl = ArrayList<String?>()
                        val linkRedirect = ArrayList<String?>()
                        // Image i and link i come from the same banner entry, which keeps each
                        // slide matched with its redirect.
                        for (banners in data.data!!.data) {
                            slidesUrl.add(banners.banner)
                            linkRedirect.add(banners.url)
                        }
                        val images = slidesUrl.toTypedArray()
                        val redirectLink = linkRedirect.toTypedArray()
                        SlideShow().slideShow(activity, activity.resources, images, redirectLink)
                    } else {
                        Toast.makeText(activity, data?.data?.msg, Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onFailure(call: Call<BannersResponse>, t: Throwable) {
                    Toast.makeText(activity, t.message, Toast.LENGTH_SHORT).show()
                    progressBar.visibility = View.INVISIBLE
                }
            })
    }

    /**
     * Below Honeycomb, the older text-only clipboard service is used. Otherwise a plain-text
     * ClipData is set, labelled with default_copy_text. The toast with msg shows in both cases.
     */
    fun copyClibBoard(activity: Activity, txt: String, msg: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as android.text.ClipboardManager
            clipboard.text = txt
        } else {
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
            val clip = ClipData.newPlainText(activity.resources.getString(R.string.default_copy_text), txt)
            clipboard.setPrimaryClip(clip)
        }

        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Sends the stored user token with the device details and language. Only a reply with status 1
     * shows the notification wrapper with the HTML message. Every other status, and every failure,
     * is ignored silently.
     */
    fun callNotification(activity: Activity) {
        val api = RetrofitClient.instance.api
        val call = api.notifications(
            SharedPrefManager.getInstance(activity).user.token,
            GlobalData().device,
            GlobalData().appversion,
            GlobalData().passkey,
            activity.getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang", "en")
        )
        call.enqueue(object : Callback<DataResponse> {
            override fun onResponse(
                call: Call<DataResponse>,
                response: Response<DataResponse>
            ) {
                val data = response.body()
                if (data != null) {
                    if (data.data?.status == 1) {
                        val closeNotification = activity.findViewById<TextView>(R.id.notificationClose)
                        val wrapperNotification = activity.findViewById<RelativeLayout>(R.id.notificationWrapper)
                        val txtNotification = activity.findViewById<HtmlTextView>(R.id.notificationTxt)
                        wrapperNotification.visibility = View.VISIBLE
                        txtNotification.setHtml(data.data?.msg)
                        // The close listener is set again on each successful reply. It only hides
                        // the wrapper, so the old HTML stays until the next message replaces it.
                        closeNotification.setOnClickListener {
                            wrapperNotification.visibility = View.GONE
                        }
                    }
                }
            }

            override fun onFailure(call: Call<DataResponse>, t: Throwable) {
            }
        })
    }

    /**
     * Hides the password overlay and plays animHide on it. It then closes the keyboard using the
     * wrapper's window token and clears the typed password, so the next loadShowModalPassword
     * starts with an empty field.
     */
    fun loadCloseModalPassword(activity: Activity, animHide: Animation?) {
        val keyinPassword = activity.findViewById<RelativeLayout>(R.id.keyinPassword)
        val keyinPasswordWrapper = activity.findViewById<RelativeLayout>(R.id.keyinPasswordWrapper)
        val keyinPasswordText = activity.findViewById<TextView>(R.id.keyinPasswordText)

        keyinPassword.visibility = View.GONE
        keyinPassword.startAnimation(animHide)

        EventKeyboard().closeKeyboard(activity, keyinPasswordWrapper?.windowToken)
        keyinPasswordText.text = ""
    }

    fun loadShowModalPassword(activity: Activity, animShow: Animation?) {
        val keyinPassword = activity.findViewById<RelativeLayout>(R.id.keyinPassword)
        val keyinPasswordText = activity.findViewById<TextView>(R.id.keyinPasswordText)

        keyinPassword.visibility = View.VISIBLE
        keyinPassword.startAnimation(animShow)

        // Focus is requested before the keyboard is opened, so the password field is the focused
        // view that EventKeyboard is given.
        keyinPasswordText.requestFocus()
        EventKeyboard().openKeyboard(activity, keyinPasswordText)
    }

    /**
     * The phone field's send action asks for SEND_SMS with the screen's request code; the screen's
     * onRequestPermissionsResult then sends the text.
     */
    fun requestSmsOnSend(activity: Activity, phoneField: EditText, requestCode: Int) {
        phoneField.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.SEND_SMS), requestCode)
            }
            // Returns true only for the send action, which consumes it. Any other IME action
            // returns false and gets the default handling.
            actionId == EditorInfo.IME_ACTION_SEND
        }
    }
}
