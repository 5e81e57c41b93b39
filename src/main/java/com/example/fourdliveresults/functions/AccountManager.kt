/*
 * AccountManager decides which screen the user sees next, using the stored user from
 * SharedPrefManager and the server's login and version checks. A stored user id of "0" means
 * nobody is signed in. The three check methods send an asynchronous request and apply the same
 * tests in their callbacks: a negative status, a missing app version, or an app version that
 * differs from the local one. Depending on the result, the user is logged out, shown a blocking
 * warning, sent to the Download screen, or has their stored data refreshed. Every screen change
 * starts a fresh task, so Back cannot return to the screen that was replaced.
 */
package com.example.fourdliveresults.functions

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.Menu
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.example.fourdliveresults.Dashboard
import com.example.fourdliveresults.Download
import com.example.fourdliveresults.GlobalData
import com.example.fourdliveresults.Login
import com.example.fourdliveresults.MainActivity
import com.example.fourdliveresults.R
import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.models.LoginCheckResponse
import com.example.fourdliveresults.storage.SharedPrefManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds no state of its own. All session data lives in the SharedPrefManager singleton and in the
 * "Setting" and "Cart" preference files, so any instance works on the same data.
 */
class AccountManager {

    /**
     * Opens the Dashboard when a user is stored. Otherwise it does nothing and the caller stays on
     * screen.
     */
    fun isLogin(activity: Activity)
    {
        // The id is compared as text, so any value other than 0 counts as signed in, including a
        // null id rendered as "null".
        if("${SharedPrefManager.getInstance(activity).user.id}" != "0")
        {
            val intent = Intent(activity, Dashboard::class.java)
            // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK.
            // Together they wipe the current back stack so the Dashboard becomes its root.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                    Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(intent)
        }
    }

    /**
     * Opens the Login screen as the root of a new task, dropping every activity before it.
     */
    fun logIn(activity: Activity)
    {
        val intent = Intent(activity, Login::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                Intent.FLAG_ACTIVITY_NEW_TASK
        activity.startActivity(intent)
    }

    /**
     * Order matters here. The toast is shown first, then the cart session id and cart are cleared,
     * then the stored user. The redirect comes last, so MainActivity starts with the session
     * already gone.
     */
    fun logOut(activity: Activity)
    {
        Toast.makeText(
            activity,
            activity.resources.getString(R.string.alert_logged_out),
            Toast.LENGTH_LONG
        ).show()

        // Only the session key is overwritten, not the whole "Setting" file. This keeps "My_Lang",
        // which every check request sends, after logout.
        val sharedPreferences = activity.getSharedPreferences("Setting", Context.MODE_PRIVATE)
        val editorLang = sharedPreferences.edit()
        editorLang.putString("cart_session_id", "")
        editorLang.apply()

        clearCart(activity)

        val intent = Intent(activity, MainActivity::class.java)
        SharedPrefManager.getInstance(activity).clear()

        loginRedirect(activity, intent)
    }

    /** Empties the cart kept on the device (the "Cart" preferences). */
    fun clearCart(activity: Activity)
    {
        val sharedPreferencesData = activity.getSharedPreferences("Cart", Context.MODE_PRIVATE)
        val editor = sharedPreferencesData.edit()
        // Each cart list is stored as a JSON array string. Writing "[]" instead of removing the
        // key leaves every entry readable as an empty list.
        editor.putString("listCartJson", "[]")
        editor.putString("listCartUUIDJson", "[]")
        editor.putString("listCartCompanyJson", "[]")
        editor.putString("listCartDateJson", "[]")
        editor.putString("listCartDateGameJson", "[]")
        editor.putString("listCartDateGameSOJson", "[]")
        editor.putString("listCartDateCompanyJson", "[]")
        editor.putString("listCartDateCompanyGameJson", "[]")
        editor.putString("listCartCompanyTypeJson", "[]")
        editor.putString("listCartCompanyGameTypeJson", "[]")
        editor.putString("listCartCompanyNoteJson", "[]")
        editor.putString("listCartDateNoteJson", "[]")
        editor.putString("listCartBetNoteJson", "[]")
        editor.putString("listCartCompanyGameFormatTypeJson", "[]")
        editor.apply()
    }

    /**
     * Changes the flags on the intent passed in, then starts it. The caller's activity stays in
     * charge of nothing afterwards, because the whole task is replaced.
     */
    fun loginRedirect(activity: Activity, intent: Intent)
    {
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                    Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(intent)
    }

    /**
     * Shows the progress overlay, then either redirects straight away when no user is stored or
     * asks the server to validate the session. The overlay is hidden again on every path,
     * including network failure.
     */
    fun checkLogin(activity: Activity, progressBar: RelativeLayout)
    {
        progressBar.visibility = View.VISIBLE

        // Built up front but used only by the no-user branch below.
        val intent = Intent(activity, MainActivity::class.java)

        if("${SharedPrefManager.getInstance(activity).user.id}" == "0")
        {
            progressBar.visibility = View.INVISIBLE

            loginRedirect(activity, intent)
        }
        else
        {
            // Sends the stored token, device, local app version and passkey. The language comes
            // from "Setting" and falls back to "en".
            val call = RetrofitClient.getInstance().api.checkLogin(
                SharedPrefManager.getInstance(activity).user.token,
                GlobalData().device,
                GlobalData().appversion,
                GlobalData().passkey,
                activity.getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang", "en"),
            )
            // The request runs asynchronously. Retrofit delivers these callbacks on the Android
            // main thread, so they can touch views directly.
            call.enqueue(object : Callback<LoginCheckResponse> {
                override fun onResponse(
                    call: Call<LoginCheckResponse>,
                    response: Response<LoginCheckResponse>
                ) {
                    progressBar.visibility = View.INVISIBLE

                    // A negative status means the session is no longer valid
                    if((response?.body()?.data?.status ?: 0) < 0)
                    {
                        // logOut starts the MainActivity redirect, and the server's message is
                        // shown in a toast afterwards. A missing body counts as status 0, so it
                        // falls through to the version test instead.
                        logOut(activity)
                        Toast.makeText(
                            activity,
                            response?.body()?.data?.msg,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    else {
                        // The text form is tested, so a missing body, data or appversion all
                        // become "null" and land here. For example, body() returning null gives
                        // "null" == "null", which shows the dialog.
                        if ("${response?.body()?.data?.appversion}" == "" || "${response?.body()?.data?.appversion}" == "null" || "${response?.body()?.data?.appversion}" == "NULL")
                        {
                            val builder = AlertDialog.Builder(activity)
                            builder.setTitle("Warning!!!")
                            builder.setMessage("Invalid request or lost connection. Please try again or restart applications.")
                            builder.setIcon(android.R.drawable.ic_dialog_alert)
                            builder.setPositiveButton("OK") { dialogInterface, id -> dialogInterface.cancel() }
                            val alertDialog = builder.create()
                            // The dialog can only be closed with OK. After that the user stays on
                            // the current screen with no retry.
                            alertDialog.setCancelable(false)
                            alertDialog.show()
                        }
                        else
                        {
                            // Any difference counts, not only an older local version. For example,
                            // local "1.2" against server "1.3" opens Download with the link and
                            // "1.3" as extras. finish() removes the current activity.
                            if(response?.body()?.data?.appversion != GlobalData().appversion)
                            {
                                val intent = Intent(activity, Download::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                                        Intent.FLAG_ACTIVITY_NEW_TASK
                                intent.putExtra("ResultDownloadUrl", response?.body()?.data?.link)
                                intent.putExtra("ResultDownloadVersion", response?.body()?.data?.appversion)

                                activity.startActivity(intent)
                                activity.finish()
                            }
                            else
                            {
                                // The user data is replaced with the server's copy. The token
                                // already stored is passed back in so the session keeps using it.
                                SharedPrefManager.getInstance(activity.applicationContext).saveUser(response?.body()?.data?.data, SharedPrefManager.getInstance(activity).user.token)
                            }
                        }
                    }
                }
                // A network failure only hides the overlay. Stored data and the current screen
                // stay as they are.
                override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                    progressBar.visibility = View.INVISIBLE
                }
            })
        }
    }

    /**
     * Runs the same session check as checkLogin, with two differences. With no stored user it goes
     * to Login instead of MainActivity, and after a successful refresh it writes the new balance
     * into dashboardBalance.
     */
    fun checkLoginDashboard(activity: Activity, dashboardBalance: TextView, progressBar: RelativeLayout, menu: Menu)
    {
        progressBar.visibility = View.VISIBLE

        val intent = Intent(activity, Login::class.java)

        if("${SharedPrefManager.getInstance(activity).user.id}" == "0")
        {
            progressBar.visibility = View.INVISIBLE

            loginRedirect(activity, intent)
        }
        else
        {
            val call = RetrofitClient.getInstance().api.checkLogin(
                SharedPrefManager.getInstance(activity).user.token,
                GlobalData().device,
                GlobalData().appversion,
                GlobalData().passkey,
                activity.getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang", "en"),
            )
            call.enqueue(object : Callback<LoginCheckResponse> {
                override fun onResponse(
                    call: Call<LoginCheckResponse>,
                    response: Response<LoginCheckResponse>
                ) {
                    progressBar.visibility = View.INVISIBLE


                    // Same rule as in checkLogin: a negative status logs out, and a missing body
                    // counts as 0.
                    if((response?.body()?.data?.status ?: 0) < 0)
                    {
                        logOut(activity)
                        Toast.makeText(
                            activity,
                            response?.body()?.data?.msg,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    else {
                        if ("${response?.body()?.data?.appversion}" == "" || "${response?.body()?.data?.appversion}" == "null" || "${response?.body()?.data?.appversion}" == "NULL")
                        {
                            val builder = AlertDialog.Builder(activity)
                            builder.setTitle("Warning!!!")
                            builder.setMessage("Invalid request or lost connection. Please try again or restart applications.")
                            builder.setIcon(android.R.drawable.ic_dialog_alert)
                            builder.setPositiveButton("OK") { dialogInterface, id -> dialogInterface.cancel() }
                            val alertDialog = builder.create()
                            alertDialog.setCancelable(false)
                            alertDialog.show()
                        }
                        else
                        {
                            if(response?.body()?.data?.appversion != GlobalData().appversion)
                            {
                                val intent = Intent(activity, Download::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                                        Intent.FLAG_ACTIVITY_NEW_TASK
                                intent.putExtra("ResultDownloadUrl", response?.body()?.data?.link)
                                intent.putExtra("ResultDownloadVersion", response?.body()?.data?.appversion)
                                activity.startActivity(intent)
                                activity.finish()
                            }
                            else
                            {
                                SharedPrefManager.getInstance(activity.applicationContext).saveUser(response?.body()?.data?.data, SharedPrefManager.getInstance(activity).user.token)

                                // The balance is read back from the stored user after saveUser, so
                                // it shows the refreshed value. formatNumber hands its formatted
                                // text to the callback, which sets the view.
                                Common().formatNumber(SharedPrefManager.getInstance(activity.applicationContext).user.account.balance) {
                                    result -> dashboardBalance.setText(result)
                                }
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                    progressBar.visibility = View.INVISIBLE
                }
            })
        }
    }

    /**
     * Checks the app version with the checkVersion call even when no user is stored. Unlike the
     * login checks, it tests the version before the status. A negative status only shows the
     * message and does not log out.
     */
    fun checkVersionMain(activity: Activity, progressBar: RelativeLayout)
    {
        progressBar.visibility = View.VISIBLE

        val call = RetrofitClient.getInstance().api.checkVersion(
            SharedPrefManager.getInstance(activity).user.token,
            GlobalData().device,
            GlobalData().appversion,
            GlobalData().passkey,
            activity.getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang", "en"),
        )
        call.enqueue(object : Callback<LoginCheckResponse> {
            override fun onResponse(
                call: Call<LoginCheckResponse>,
                response: Response<LoginCheckResponse>
            ) {
                progressBar.visibility = View.INVISIBLE

                if("${response?.body()?.data?.appversion}" == "" || "${response?.body()?.data?.appversion}" == "null" || "${response?.body()?.data?.appversion}" == "NULL")
                {
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle("Warning!!!")
                    builder.setMessage("Invalid request or lost connection. Please try again or restart applications.")
                    builder.setIcon(android.R.drawable.ic_dialog_alert)
                    builder.setPositiveButton("OK") { dialogInterface, id -> dialogInterface.cancel() }
                    val alertDialog = builder.create()
                    alertDialog.setCancelable(false)
                    alertDialog.show()
                }
                else
                {
                    // Compares the text form of the server version with the local one. Any
                    // difference sends the user to Download.
                    if("${response?.body()?.data?.appversion}" != GlobalData().appversion)
                    {
                        val intent = Intent(activity, Download::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                                Intent.FLAG_ACTIVITY_NEW_TASK

                        intent.putExtra("ResultDownloadUrl", response?.body()?.data?.link)
                        intent.putExtra("ResultDownloadVersion", response?.body()?.data?.appversion)

                        activity.startActivity(intent)
                        activity.finish()
                    }
                    else
                    {
                        // Reached only when appversion is present, so the body and its data exist
                        // at this point.
                        if(response?.body()?.data?.status!! < 0)
                        {
                            Toast.makeText(
                                activity,
                                response?.body()?.data?.msg,
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        else
                        {
                            // Moves on to the Dashboard only if a user is stored. Otherwise the
                            // current screen stays.
                            isLogin(activity)
                        }
                    }
                }
            }

            // As in the login checks, a failure just hides the overlay and leaves the user on the
            // current screen.
            override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                progressBar.visibility = View.INVISIBLE
            }
        })
    }
}
