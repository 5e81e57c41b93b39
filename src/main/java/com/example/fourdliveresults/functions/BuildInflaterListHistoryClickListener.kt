/*
 * Reloads a past ticket into the cart when its history row is tapped. It fetches that entry's
 * result from the server, and if the reply has status 1 it writes the cart lists as JSON strings
 * into the "Cart" preferences and opens BuyTicket in a fresh task. The progress overlay is shown
 * before the request and hidden again on every response or failure. A rejected request or a
 * network error is reported only through a short toast. Of the constructor values, only historyId,
 * context and the overlay are read.
 */
package com.example.fourdliveresults.functions

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import com.example.fourdliveresults.BuyTicket
import com.example.fourdliveresults.GlobalData
import com.example.fourdliveresults.HistoryList
import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.models.HistoryDataResponse
import com.example.fourdliveresults.models.HistoryResultResponse
import com.example.fourdliveresults.storage.SharedPrefManager
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.ArrayList
import java.util.UUID

class BuildInflaterListHistoryClickListener(val historyId: String,val layoutInflater: LayoutInflater,val data: HistoryDataResponse,val idx: Int,val context: Activity,val historyListLayoutProgressBar: RelativeLayout,val historyListGrid: LinearLayout,val historyListStartDate: EditText,val historyListEndDate: EditText): View.OnClickListener {
    override fun onClick(v: View) {
        historyListLayoutProgressBar.visibility = View.VISIBLE
        // Sends the stored session token, the GlobalData device, app version and passkey, the
        // language saved under My_Lang (or "en" if none is saved), and the tapped history id.
        val call = RetrofitClient.getInstance().api.historyResult(
            SharedPrefManager.getInstance(context).user.token,
            GlobalData().device,
            GlobalData().appversion,
            GlobalData().passkey,
            context.getSharedPreferences("Setting", 0).getString("My_Lang", "en"),
            historyId
        )

        // On Android, Retrofit delivers these callbacks on the main thread, so views and toasts
        // can be touched here directly.
        call.enqueue(object : Callback<HistoryResultResponse> {
            override fun onResponse(call: Call<HistoryResultResponse>, response: Response<HistoryResultResponse>) {
                val historyResult = response.body()
                historyListLayoutProgressBar.visibility = View.INVISIBLE

                // A missing body, as on an HTTP error, or any status other than 1 falls to the
                // toast branch, which shows the server's msg.
                if (historyResult != null && historyResult.data?.status == 1) {
                    val listCart:ArrayList<String>? = historyResult.data?.listCart
                    val listCartCompany:ArrayList<ArrayList<String>>? = historyResult.data?.listCartCompany
                    val listCartDateGame:ArrayList<ArrayList<ArrayList<String>>>? = historyResult.data?.listCartDateGame
                    val listCartCompanyGameType:ArrayList<String>? = historyResult.data?.listCartCompanyGameType
                    val listCartDateGameSO:ArrayList<ArrayList<ArrayList<String>>>? = historyResult.data?.listCartDateGameSO
                    val listCartDateCompany:ArrayList<ArrayList<ArrayList<String>>>? = historyResult.data?.listCartDateCompany
                    val listCartDateCompanyGame:ArrayList<ArrayList<ArrayList<ArrayList<String>>>>? = historyResult.data?.listCartDateCompanyGame
                    val listCartCompanyGameFormatType:ArrayList<String>? = historyResult.data?.listCartCompanyGameFormatType
                    val listDrawDate:ArrayList<ArrayList<String>>? = historyResult.data?.listDrawDate

                    // These three lists are not in the response; they are built here with one
                    // entry per cart item so they line up with listCart by index.
                    val listCartUUID:ArrayList<String> = ArrayList()
                    val listCartCompanyType:ArrayList<String> = ArrayList()
                    val listCartCompanyNote:ArrayList<String> = ArrayList()
                    val listCartDateNote:ArrayList<String>? = historyResult.data?.listCartDateNote

                    // Each item gets a new random UUID, so three items give three ids and
                    // reloading the same entry twice gives different ones.
                    for (item in listCart!!) {
                        listCartUUID.add(UUID.randomUUID().toString())
                    }

                    // Gson writes each list as a JSON array string; a null list becomes the text
                    // null.
                    val gson = Gson()
                    val jsonlistCart = gson.toJson(listCart)
                    val jsonListCartUUID = gson.toJson(listCartUUID)
                    val jsonListCartCompany = gson.toJson(listCartCompany)
                    val jsonListCartDateGame = gson.toJson(listCartDateGame)
                    val jsonListCartDateGameSO = gson.toJson(listCartDateGameSO)
                    val jsonListCartDateCompany = gson.toJson(listCartDateCompany)
                    val jsonListCartDateCompanyGame = gson.toJson(listCartDateCompanyGame)
                    val jsonListCartCompanyGameType = gson.toJson(listCartCompanyGameType)
                    val jsonListCartCompanyGameFormatType = gson.toJson(listCartCompanyGameFormatType)
                    val jsonListDrawDate = gson.toJson(listDrawDate)
                    val jsonListCartDateNote = gson.toJson(listCartDateNote)

                    // Company type and note start as "default" for every item: three items give
                    // ["default","default","default"].
                    for (item in listCart) {
                        listCartCompanyType.add("default")
                        listCartCompanyNote.add("default")
                    }
                    val jsonListCartCompanyType = gson.toJson(listCartCompanyType)
                    val jsonListCartCompanyNote = gson.toJson(listCartCompanyNote)

                    val sharedPref = context.getSharedPreferences("Cart", 0)
                    val editor = sharedPref.edit()
                    editor.putString("listCartJson", jsonlistCart)
                    editor.putString("listCartUUIDJson", jsonListCartUUID)
                    editor.putString("listCartCompanyJson", jsonListCartCompany)
                    // The draw dates go under listCartDateJson, a key that differs from the
                    // response field name listDrawDate.
                    editor.putString("listCartDateJson", jsonListDrawDate)
                    editor.putString("listCartDateGameJson", jsonListCartDateGame)
                    editor.putString("listCartDateGameSOJson", jsonListCartDateGameSO)
                    editor.putString("listCartDateCompanyJson", jsonListCartDateCompany)
                    editor.putString("listCartDateCompanyGameJson", jsonListCartDateCompanyGame)
                    editor.putString("listCartCompanyTypeJson", jsonListCartCompanyType)
                    editor.putString("listCartCompanyGameTypeJson", jsonListCartCompanyGameType)
                    editor.putString("listCartCompanyNoteJson", jsonListCartCompanyNote)
                    editor.putString("listCartDateNoteJson", jsonListCartDateNote)
                    editor.putString("listCartCompanyGameFormatTypeJson", jsonListCartCompanyGameFormatType)
                    // apply writes to disk in the background but updates the in-memory preferences
                    // at once, so BuyTicket, started below, reads the new cart.
                    editor.apply()

                    HistoryList.set_timer = "off"
                    val intent = Intent(context, BuyTicket::class.java)
                    // NEW_TASK with CLEAR_TASK ends the current task, so BuyTicket becomes the
                    // only screen and Back does not return to the history list.
                    intent.flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    context.startActivity(intent)
                } else {
                    Toast.makeText(context, historyResult?.data?.msg, Toast.LENGTH_SHORT).show()
                }
            }

            // On a failure nothing is written to the cart; only the error message is shown.
            override fun onFailure(call: Call<HistoryResultResponse>, t: Throwable) {
                Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
                historyListLayoutProgressBar.visibility = View.INVISIBLE
            }
        })

    }
}
