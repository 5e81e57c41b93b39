/*
 * Handles the reply to a password check that must pass before a ticket is voided or deleted. When
 * the check succeeds, it sends a voidBet request built from the screen's URL, session and history
 * ids and the stored user's token and account id. A nested callback then handles that reply: a
 * delete shows a tinted toast and leaves the screen, while a void cancels the countdown, hides the
 * cancel controls, closes the password modal and reloads the report. A failed check shows the
 * server message and clears the password field. Each handler also hides the progress wrapper.
 */
package com.example.fourdliveresults

import android.content.Context
import android.graphics.PorterDuff
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.functions.AccountManager
import com.example.fourdliveresults.functions.Common
import com.example.fourdliveresults.models.BetVoidResponse
import com.example.fourdliveresults.models.LoginCheckResponse
import com.example.fourdliveresults.storage.SharedPrefManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HistoryResultDoTicketVoidCallback internal constructor(
    private val history: HistoryResult, private val keyinPasswordText: TextView) :
    Callback<LoginCheckResponse> {
    override fun onResponse(
        call: Call<LoginCheckResponse>,
        response: Response<LoginCheckResponse>
    ) {
        val loginCheckResponse = response.body()
        // Only status 1 counts as a passed check; a missing body, missing data or any other status
        // goes to the else branch.
        if (loginCheckResponse != null && loginCheckResponse.data != null && loginCheckResponse.data!!.status == 1) {

            // The language comes from the "Setting" preferences key "My_Lang" and falls back to
            // "en" when nothing is saved.
            val api = RetrofitClient.getInstance().api
            val call = api.voidBet(
                history.apiurl_void,
                SharedPrefManager.getInstance(history).user.token,
                GlobalData().device,
                GlobalData().appversion,
                GlobalData().passkey,
                history.getSharedPreferences("Setting", Context.MODE_PRIVATE)
                    .getString("My_Lang", "en"),
                SharedPrefManager.getInstance(history).user.account.id.toString(),
                history.session_id,
                history.history_id
            )

            // The request runs asynchronously, so this method carries on to the progress-bar code
            // below before the void reply arrives.
            call.enqueue(object : Callback<BetVoidResponse> {
                override fun onResponse(
                    call: Call<BetVoidResponse>,
                    response: Response<BetVoidResponse>
                ) {
                    val voidResponse = response.body()
                    // A void reply is a success only when its data status is exactly 1.
                    if (voidResponse != null && voidResponse.data != null && voidResponse.data!!.status == 1) {

                        // A delete closes the screen; a void reloads the report
                        if (history.apiurl_void == history.apiurl_delete) {

                            val toast = Toast.makeText(history, voidResponse.data!!.msg, Toast.LENGTH_LONG)
                            // Because toast.view is nullable, the tint and text colour are skipped
                            // when it is null, and the toast is still shown.
                            val toastLayout = toast.view
                            val toastBG = toastLayout?.background
                            toastBG?.setColorFilter(
                                history.resources.getColor(R.color.colorAccent),
                                PorterDuff.Mode.SRC_IN
                            )
                            val toastText = toastLayout?.findViewById<TextView>(android.R.id.message)
                            toastText?.setTextColor(history.resources.getColor(R.color.colorWhite))
                            toast.show()

                            // After a delete the screen is left instead of refreshed.
                            history.onBackPressed()

                        } else {

                            // The screen's countdown is stopped before the void controls are
                            // hidden and the report is reloaded.
                            history.timer_countdown.cancel()

                            val historyResultBottomNavAction =
                                history.findViewById<View>(R.id.historyResultBottomNavAction) as BottomNavigationView
                            historyResultBottomNavAction.visibility = View.GONE

                            val historyResultCancel =
                                history.findViewById<View>(R.id.historyResultCancel) as LinearLayout
                            historyResultCancel.visibility = View.GONE

                            // Closes the password modal using the screen's shared hide animation.
                            Common().loadCloseModalPassword(
                                history,
                                HistoryResult.animHideGlobal
                            )

                            history.loadReport()
                        }


                    } else {

                        // A negative status logs the user out before showing the server message;
                        // status 0 or above, other than 1, only shows the message.
                        if (voidResponse != null && voidResponse.data != null && voidResponse.data!!.status < 0) {
                            AccountManager().logOut(history)
                            Toast.makeText(
                                history,
                                voidResponse.data!!.msg,
                                Toast.LENGTH_LONG
                            ).show()
                        } else {
                            // The safe calls cover a missing body or data, in which case the toast
                            // gets a null message.
                            Toast.makeText(history, voidResponse?.data?.msg, Toast.LENGTH_LONG)
                                .show()
                        }

                    }

                    // Both void handlers set the wrapper to INVISIBLE, while the outer handlers
                    // use GONE.
                    val historyResultWrapperProgressBar =
                        history.findViewById<View>(R.id.historyResultWrapperProgressBar) as RelativeLayout
                    historyResultWrapperProgressBar.visibility = View.INVISIBLE
                }

                override fun onFailure(call: Call<BetVoidResponse>, t: Throwable) {
                    // A transport failure of the void request shows only the throwable's message
                    // and leaves the screen's controls as they were.
                    Toast.makeText(history, t.message, Toast.LENGTH_LONG).show()
                    val historyResultWrapperProgressBar =
                        history.findViewById<View>(R.id.historyResultWrapperProgressBar) as RelativeLayout
                    historyResultWrapperProgressBar.visibility = View.INVISIBLE
                }
            })


        } else {

            // A failed check shows the server message, then focuses and empties the password field
            // so it can be typed again.
            Toast.makeText(history, loginCheckResponse?.data?.msg, Toast.LENGTH_LONG).show()

            keyinPasswordText.requestFocus()
            keyinPasswordText.text = ""

        }

        // This runs on both branches, so on success the wrapper is hidden right after the void
        // request is queued, not when it completes.
        val historyResultWrapperProgressBar =
            history.findViewById<View>(R.id.historyResultWrapperProgressBar) as RelativeLayout
        historyResultWrapperProgressBar.visibility = View.GONE
    }

    override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
        // A transport failure of the password check shows the throwable's message, and no void
        // request is sent.
        Toast.makeText(history, t.message, Toast.LENGTH_LONG).show()
        val historyResultWrapperProgressBar =
            history.findViewById<View>(R.id.historyResultWrapperProgressBar) as RelativeLayout
        historyResultWrapperProgressBar.visibility = View.GONE
    }

}
