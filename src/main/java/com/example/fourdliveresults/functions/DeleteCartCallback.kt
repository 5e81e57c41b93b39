/*
 * Handles the server's reply to a request that deletes one cart row. On status 1 it hides that
 * row's orderCartGrid, writes the reply's grand total into the activity's orderCartGrandtotal and
 * hides the progress overlay. Otherwise it hides the overlay and toasts the server message. The
 * row view, activity and overlay are fixed at construction, so each row's delete request needs its
 * own instance.
 */
package com.example.fourdliveresults.functions

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.example.fourdliveresults.R
import com.example.fourdliveresults.models.BetCartDeleteResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeleteCartCallback(private val rowView: View,private val context: Activity,private val progressBar: RelativeLayout): Callback<BetCartDeleteResponse> {
    override fun onResponse(
        call: Call<BetCartDeleteResponse>,
        response: Response<BetCartDeleteResponse>
    ) {
        val data = response.body()
        // Only a body whose data status is 1 counts as a successful delete. A missing body,
        // missing data or any other status takes the else branch.
        if (data != null && data.data?.status == 1) {



            // set row remove to row position
            var table: LinearLayout = rowView.findViewById(R.id.orderCartGrid)
            // Only the grid inside this row is hidden; the grand total is rewritten separately.
            table.visibility=View.GONE

            // for set grandtotal again
            var grandTotal: TextView =context.findViewById(R.id.orderCartGrandtotal)
            grandTotal.text=data.data?.grandtotal.toString()

            // hide progressbar
            progressBar.visibility=View.INVISIBLE

        } else {
            // hide progressbar
            progressBar.visibility=View.INVISIBLE
            Toast.makeText(context, data?.data?.msg, Toast.LENGTH_SHORT).show()

        }
    }

    /**
     * Runs when the call produced no usable response. The overlay is hidden and the exception's
     * message is toasted.
     */
    override fun onFailure(call: Call<BetCartDeleteResponse>, t: Throwable) {
        // hide progressbar
        progressBar.visibility=View.INVISIBLE
        Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()



    }
}
