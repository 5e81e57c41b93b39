/*
 * Shows one row per cart entry, with the bet number and the company logo, and lets the user delete
 * an entry through the cart-delete API. The adapter keeps numbers and bet as parallel lists, so
 * index i in one matches index i in the other. A delete shows the shared progress overlay and
 * sends the request with the user's stored credentials and the cart session id. On success the row
 * is hidden, the entry is removed from both lists and the activity's grand-total text is replaced
 * with the server's figure. On failure a Toast is shown. The overlay is hidden again in every
 * callback path.
 */
package com.example.fourdliveresults.functions

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.example.fourdliveresults.GlobalData
import com.example.fourdliveresults.R
import com.example.fourdliveresults.api.Api
import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.models.BetCartDeleteResponse
import com.example.fourdliveresults.models.BetCheckoutList
import com.example.fourdliveresults.storage.SharedPrefManager
import com.squareup.picasso.Picasso
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * numbers is the list given to ArrayAdapter, so it sets the row count, and bet must hold at least
 * that many entries for getView's bet[position] to resolve.
 */
class GridItemOrderCartNumber(
    private val context: Activity,
    private val progressBar: RelativeLayout,
    private val numbers: ArrayList<String>,
    private val bet: MutableList<BetCheckoutList>,
    private val parent: View
) :
    ArrayAdapter<String>(context, R.layout.activity_buy_ticket_cart_item_number, numbers) {

    /**
     * Label and logo come from the same index in the two parallel lists. Picasso loads the logo
     * URL into the ImageView asynchronously, so the row can be returned before the image appears.
     */
    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val inflater = context.layoutInflater
        val rowView = inflater.inflate(R.layout.activity_buy_ticket_cart_item_number, null)
        val listItem = numbers[position]
        val item = bet[position]
        val drawDatesArr = ArrayList<String>()
        val logoImageView = rowView.findViewById<ImageView>(R.id.orderCartCompanyLogo)
        val numberTextView = rowView.findViewById<TextView>(R.id.orderCartNumber)
        val btnDelete = rowView.findViewById<ImageView>(R.id.orderCartDelete)

        numberTextView.text = listItem
        Picasso.get().load(item.data.logo).into(logoImageView);
        for (arr in item.date) {
            drawDatesArr.add(arr.name)
        }

        // Deleting hides this row and takes its item out of both backing lists, so a redraw does
        // not show it again.
        btnDelete!!.setOnClickListener {
            // The position is captured when the row is bound, and deleteCart later uses it to
            // remove the entry from both lists.
            deleteCart(rowView, item, position)
        }
        return rowView
    }

    private fun deleteCart(rowView: View, item: BetCheckoutList, position: Int) {
        // The overlay stays visible until one of the two callbacks below hides it.
        progressBar.visibility = View.VISIBLE

        // If no cart session was stored, an empty string is sent instead.
        val shareData = context.getSharedPreferences("Setting", Context.MODE_PRIVATE)
        val cartSessionId = shareData.getString("cart_session_id", "")

        val apiService: Api = RetrofitClient.getInstance().getApi()
        val token = SharedPrefManager.getInstance(context).user.token
        val device = GlobalData().device
        val version = GlobalData().appversion
        val passKey = GlobalData().passkey
        val sharedPref = context.getSharedPreferences("Setting", Context.MODE_PRIVATE)
        // The language setting defaults to "en" when none is saved.
        val lang = sharedPref.getString("My_Lang", "en")
        val auth_account_id = SharedPrefManager.getInstance(context).user.account.id
        val company_id = item.data.company_id
        val number = item.data.number
        // The server identifies the cart line by the item's company_id and number together with
        // the account and cart session. Ids are sent as strings.
        val res = apiService.buyTicketCartDelete(
            token,
            device,
            version,
            passKey,
            lang,
            auth_account_id.toString(),
            company_id.toString(),
            number,
            cartSessionId
        )
        // enqueue returns at once, and Retrofit runs these callbacks later, after the request
        // finishes.
        res.enqueue(object : Callback<BetCartDeleteResponse> {
            @SuppressLint("SetTextI18n")
            override fun onResponse(
                call: Call<BetCartDeleteResponse>, response: Response<BetCartDeleteResponse>
            ) {
                val responseBody = response.body()
                // A missing body or data makes the safe-call chain yield null, which does not
                // equal 1, so the else branch shows a Toast.
                if (responseBody?.data?.status == 1) {    // Success
                    val itemDetail = rowView?.findViewById<LinearLayout>(R.id.orderCartItem)
                    // The row is hidden at once, and the item leaves both backing lists so that the
                    // next redraw leaves it out too.
                    itemDetail!!.visibility = View.GONE
                    numbers.removeAt(position)
                    bet.removeAt(position)
                    // This asks the list to rebuild its rows from the shortened lists.
                    notifyDataSetChanged()
                    // The total is taken from the response rather than worked out on the device,
                    // so it matches the server's cart.
                    context?.findViewById<TextView>(R.id.orderCartGrandtotal)!!.text =
                        responseBody?.data?.grandtotal!!.toString()
                } else {
                    Toast.makeText(
                        context, responseBody?.data?.msg,
                        Toast.LENGTH_SHORT
                    ).show()
                }
                progressBar.visibility = View.INVISIBLE
            }
            // Network or parsing errors show the Throwable's message.
            override fun onFailure(call: Call<BetCartDeleteResponse>, t: Throwable) {
                Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
                progressBar.visibility = View.INVISIBLE
            }
        })
    }
}
