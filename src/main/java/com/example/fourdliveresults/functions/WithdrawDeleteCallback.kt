/*
 * Runs the password check that guards voiding a withdrawal and, when the check passes, sends the
 * void request. A successful void restarts Withdraw in a fresh task, carrying the date range
 * currently on screen as extras. Other results show the server message, and a negative status logs
 * out first. A failed check shows the message and clears the password field. The progress bar is
 * hidden once the check returns and again when the void answers.
 */
package com.example.fourdliveresults.functions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.example.fourdliveresults.GlobalData
import com.example.fourdliveresults.R
import com.example.fourdliveresults.Withdraw
import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.models.BetVoidResponse
import com.example.fourdliveresults.models.LoginCheckResponse
import com.example.fourdliveresults.storage.SharedPrefManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WithdrawDeleteCallback(val apiurlVoid: String, val context: Activity, val activityId: String, val withdrawLayoutProgressBar: RelativeLayout, val keyinPasswordText: TextView): Callback<LoginCheckResponse> {

    override fun onResponse(call: Call<LoginCheckResponse>, response: Response<LoginCheckResponse>) {
        val resp = response.body()
        // Requires non-null data with status 1. A null body or any other status goes to the else
        // branch.
        if (resp?.data != null && resp.data?.status == 1) {
            // Uses the saved user token and the stored language, which falls back to "en" when
            // none is set.
            RetrofitClient.getInstance().api.voidWithdraw(
                apiurlVoid,
                SharedPrefManager.getInstance(context).user.token,
                GlobalData().device,
                GlobalData().appversion,
                GlobalData().passkey,
                context.getSharedPreferences("Setting", Context.MODE_PRIVATE)
                    .getString("My_Lang", "en"),
                activityId
            )
                .enqueue(object : Callback<BetVoidResponse> {
                    override fun onResponse(
                        call: Call<BetVoidResponse>,
                        response: Response<BetVoidResponse>
                    ) {
                        val resp = response.body()
                        if (resp?.data != null && resp.data?.status == 1) {
                            // Set before restarting Withdraw so this screen's onPause schedules no
                            // session clear.
                            Withdraw.set_timer = "off"
                            val intent = Intent(context, Withdraw::class.java)
                            intent.flags =
                                Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                            // Both date views are read from the current screen when the response
                            // arrives, so they must be present in this activity.
                            val withdrawStartDateTxt =
                                context.findViewById<TextView>(R.id.withdrawStartDateTxt)
                            val withdrawEndDateTxt =
                                context.findViewById<TextView>(R.id.withdrawEndDateTxt)
                            // Every slash in the shown text is replaced with a dash, so a/b/c
                            // travels as a-b-c.
                            intent.putExtra(
                                "Withdraw.data_from",
                                withdrawStartDateTxt.text.toString().replace("/", "-")
                            )
                            intent.putExtra(
                                "Withdraw.date_to",
                                withdrawEndDateTxt.text.toString().replace("/", "-")
                            )

                            context.startActivity(intent)
                        } else {
                            // A negative status logs the user out before the message is shown. A
                            // null body (an HTTP error) counts as status 0 and shows no text.
                            if ((resp?.data?.status ?: 0) < 0) {
                                AccountManager().logOut(context)
                                Toast.makeText(context, resp?.data?.msg, Toast.LENGTH_LONG).show()
                            } else {
                                Toast.makeText(context, resp?.data?.msg ?: "", Toast.LENGTH_LONG).show()
                            }
                        }

                        withdrawLayoutProgressBar.visibility = View.INVISIBLE
                    }

                    override fun onFailure(call: Call<BetVoidResponse>, t: Throwable) {
                        Toast.makeText(context, t.message, Toast.LENGTH_LONG).show()
                        withdrawLayoutProgressBar.visibility = View.INVISIBLE
                    }
                })
        } else {
            // A null body or null data gives an empty toast. Focus then returns to the password
            // field, which is emptied for another entry.
            Toast.makeText(context, resp?.data?.msg ?: "", Toast.LENGTH_LONG).show()
            keyinPasswordText.requestFocus()
            keyinPasswordText.text = ""
        }

        // Runs as soon as the void is enqueued, before it is answered. The inner callbacks later
        // set the bar to INVISIBLE.
        withdrawLayoutProgressBar.visibility = View.GONE
    }

    /**
     * On a network or conversion failure of the check, shows the throwable's message and hides the
     * bar.
     */
    override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
        Toast.makeText(context, t.message, Toast.LENGTH_LONG).show()
        withdrawLayoutProgressBar.visibility = View.GONE
    }
}
