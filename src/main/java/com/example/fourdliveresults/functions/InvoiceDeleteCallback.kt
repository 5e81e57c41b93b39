/*
 * Voids an invoice in two chained requests. This callback first receives the reply to a password
 * check. Only when that reply's status is 1 does it send the void request for activityId to
 * apiurlVoid, with the stored user token, the device details and the saved language ("en" if none
 * is saved). A successful void sets InvoiceList's timer off and reopens InvoiceList. A negative
 * status logs the user out, and other statuses toast the server message. A rejected password
 * toasts the message, then clears and refocuses the password field.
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
import com.example.fourdliveresults.InvoiceList
import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.models.BetVoidResponse
import com.example.fourdliveresults.models.LoginCheckResponse
import com.example.fourdliveresults.storage.SharedPrefManager

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InvoiceDeleteCallback(private val apiurlVoid: String,private val context: Activity,private val activityId: String,private val invoiceListLayoutProgressBar: RelativeLayout,private val keyinPasswordText: TextView) :
    Callback<LoginCheckResponse> {


    override fun onResponse(
        call: Call<LoginCheckResponse>,
        response: Response<LoginCheckResponse>
    ) {
        val data = response.body()
        // The void request is sent only for status 1. A missing body, missing data or any other
        // status means the password is rejected.
        if (data != null && data.data?.status == 1) {

            // go to actual delete
            RetrofitClient.getInstance().api.voidInvoice(apiurlVoid,
                SharedPrefManager.getInstance(context).user.token,
                GlobalData().device, GlobalData().appversion,
                GlobalData().passkey,
                context.getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang", "en"),activityId).enqueue(object: Callback<BetVoidResponse> {
                override fun onResponse(
                    call: Call<BetVoidResponse>,
                    response: Response<BetVoidResponse>
                ) {
                    val data = response.body()
                    if (data != null && data.data?.status == 1) {


                        // The timer flag is switched off before the fresh InvoiceList is started.
                        InvoiceList.set_timer = "off"
                        val intent = Intent(context, InvoiceList::class.java)
                        // NEW_TASK lets the activity be started with these flags, and NO_ANIMATION
                        // skips the transition.
                        intent.flags =
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
                        context.startActivity(intent)

                    } else {
                        // A negative status logs the user out before the message is shown; a
                        // missing body or status only shows the message, empty when there is none.
                        if ((data?.data?.status ?: 0) < 0) {
                            AccountManager().logOut(context)

                            Toast.makeText(
                                context,
                                data?.data?.msg,
                                Toast.LENGTH_LONG
                            ).show()
                        } else {
                            // show message
                            Toast.makeText(context, data?.data?.msg ?: "", Toast.LENGTH_LONG).show()
                        }

                    }
                    // Runs after every reply to the void request, whether or not it succeeded.
                    invoiceListLayoutProgressBar.visibility = View.INVISIBLE
                }

                override fun onFailure(call: Call<BetVoidResponse>, t: Throwable) {
                    Toast.makeText(context, t.message, Toast.LENGTH_LONG).show()
                    invoiceListLayoutProgressBar.visibility = View.INVISIBLE
                }
            })
        }else{
            // show message
            Toast.makeText(context, data?.data?.msg ?: "", Toast.LENGTH_LONG).show()

            // requestFocus
            keyinPasswordText.requestFocus()
            keyinPasswordText.text=""
        }
        // Runs as soon as the void request is enqueued, not after its reply. So the overlay is
        // already GONE while that request is still pending, and the inner callbacks later set it
        // INVISIBLE.
        invoiceListLayoutProgressBar.visibility= View.GONE
    }

    /**
     * If the password check itself fails, the void request is never sent.
     */
    override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
        Toast.makeText(context, t.message, Toast.LENGTH_LONG).show()
        invoiceListLayoutProgressBar.visibility= View.GONE
    }
}
