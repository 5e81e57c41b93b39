/*
 * Handles the password check that guards voiding a transfer. When the check's response has data
 * with status 1, it sends the void request with the stored token, device details and language. A
 * successful void restarts Transfer in a fresh task; other results show the server message, and a
 * negative status logs out first. A failed check shows the message and clears the password field
 * for another try. The progress bar is hidden once the check returns and again when the void
 * answers.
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
import com.example.fourdliveresults.Transfer
import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.models.BetVoidResponse
import com.example.fourdliveresults.models.LoginCheckResponse
import com.example.fourdliveresults.storage.SharedPrefManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TransferDeleteCallback(val apiurlVoid: String, val context: Activity, val activityId: String, val transferLayoutProgressBar: RelativeLayout, val keyinPasswordText: TextView): Callback<LoginCheckResponse> {

    override fun onResponse(call: Call<LoginCheckResponse>, response: Response<LoginCheckResponse>) {
        val resp = response.body()
        // Both non-null data and status 1 are required. A null body, null data or any other status
        // takes the else branch.
        if (resp?.data != null && resp.data?.status == 1) {
            // The language falls back to "en" when no My_Lang preference is stored.
            RetrofitClient.getInstance().api.voidTransfer(
                apiurlVoid,
                SharedPrefManager.getInstance(context).user.token,
                GlobalData().device,
                GlobalData().appversion,
                GlobalData().passkey,
                context.getSharedPreferences("Setting", Context.MODE_PRIVATE)
                    .getString("My_Lang", "en"),
                activityId
            ).enqueue(object : Callback<BetVoidResponse> {
                    override fun onResponse(
                        call: Call<BetVoidResponse>,
                        response: Response<BetVoidResponse>
                    ) {
                        val resp = response.body()
                        if (resp?.data != null && resp.data?.status == 1) {
                            // Set before restarting Transfer so this screen's onPause schedules no
                            // session clear.
                            Transfer.set_timer = "off"
                            val intent = Intent(context, Transfer::class.java)
                            intent.flags =
                                Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK

                            context.startActivity(intent)
                        } else {
                            // A negative status logs the user out; other failures only show the
                            // message, and a null body (an HTTP error) counts as status 0 and
                            // shows no text.
                            if ((resp?.data?.status ?: 0) < 0) {
                                AccountManager().logOut(context)
                                Toast.makeText(context, resp?.data?.msg, Toast.LENGTH_LONG).show()
                            } else {
                                Toast.makeText(context, resp?.data?.msg ?: "", Toast.LENGTH_LONG).show()
                            }
                        }

                        transferLayoutProgressBar.visibility = View.INVISIBLE
                    }

                    override fun onFailure(call: Call<BetVoidResponse>, t: Throwable) {
                        Toast.makeText(context, t.message, Toast.LENGTH_LONG).show()
                        transferLayoutProgressBar.visibility = View.INVISIBLE
                    }
                })
        } else {
            // A null body or null data gives an empty toast. Focus then goes back to the password
            // field, which is emptied for another entry.
            Toast.makeText(context, resp?.data?.msg ?: "", Toast.LENGTH_LONG).show()
            keyinPasswordText.requestFocus()
            keyinPasswordText.text = ""
        }

        // This runs right after the void is enqueued, so the bar is hidden while that request is
        // still pending. The inner callbacks set it again, to INVISIBLE.
        transferLayoutProgressBar.visibility = View.GONE
    }

    /**
     * On a network or conversion failure of the check, shows the throwable's message and hides the
     * bar.
     */
    override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
        Toast.makeText(context, t.message, Toast.LENGTH_LONG).show()
        transferLayoutProgressBar.visibility = View.GONE
    }
}
