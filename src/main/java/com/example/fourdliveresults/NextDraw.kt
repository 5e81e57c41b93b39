/*
 * Screen that fetches upcoming draw dates and companies when it is created and shows them in a
 * grid. loadPage shows a progress bar and sends the device, app version, pass key and saved
 * language. On success it binds a GridItemNextDraw adapter built from six parallel lists in the
 * response. Error responses and failed calls show a toast instead. Back and up both lead to the
 * home screen.
 */
package com.example.fourdliveresults

import android.os.Bundle
import android.view.View
import android.widget.GridView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.functions.Common
import com.example.fourdliveresults.functions.GridItemNextDraw
import com.example.fourdliveresults.models.NextDrawResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NextDraw : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_next_draw)
        supportActionBar?.hide()

        // handle tool bar back event
        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        // This is the screen's only request; nothing in this class reloads it later.
        loadPage()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Going home instead of finishing means back from this screen always lands on home.
     */
    override fun onBackPressed() {
        Common().redirectHome(this)
    }

    /**
     * Each successful call replaces the grid adapter, so calling this again refreshes the grid.
     */
    fun loadPage() {
        //show progress bar
        val nextDrawLayoutProgressBar = findViewById<RelativeLayout>(R.id.nextDrawLayoutProgressBar)
        nextDrawLayoutProgressBar.visibility = View.VISIBLE


        // The language comes from the My_Lang key in the "Setting" preferences, with "en" when
        // unset.
        RetrofitClient.getInstance().api.nextDraw(
            GlobalData().device,
            GlobalData().appversion,
            GlobalData().passkey,
            getSharedPreferences("Setting", MODE_PRIVATE).getString("My_Lang", "en").toString()
        ).enqueue(object: Callback<NextDrawResponse> {
                override fun onResponse(
                        call: Call<NextDrawResponse>,
                        response: Response<NextDrawResponse>
                ) {
                    val resp = response.body()

                    // hide progress bar
                    val nextDrawLayoutProgressBar = findViewById<RelativeLayout>(R.id.nextDrawLayoutProgressBar)
                    // Hidden before the status check, so the bar disappears on both success and
                    // error responses.
                    nextDrawLayoutProgressBar.visibility = View.INVISIBLE

                    // A missing body, or any status other than 1, shows the server message and
                    // leaves the grid as it was.
                    if (resp == null || resp.data?.status != 1) {
                        Toast.makeText(this@NextDraw, resp?.data?.msg, Toast.LENGTH_SHORT).show()
                    } else {
                        // All six lists are force-unwrapped, so a status 1 response must carry
                        // every one of them. They are passed to the adapter in this order: dates,
                        // months, companies, date ids, date names and company ids.
                        val drawDateItemAdapter = GridItemNextDraw(this@NextDraw, resp.data?.dates!!, resp.data?.months!! ,resp.data?.companies!!, resp.data?.date_ids!!, resp.data?.date_names!!, resp.data?.company_ids!!)
                        val gridView = findViewById<GridView>(R.id.grdDrawDateItem)
                        gridView.adapter = drawDateItemAdapter
                    }
                }

                override fun onFailure(call: Call<NextDrawResponse>, t: Throwable) {
                    // Covers network errors and unreadable responses; the grid keeps whatever it
                    // showed before.
                    Toast.makeText(this@NextDraw, t.message, Toast.LENGTH_SHORT).show()

                    // hide progress bar
                    val nextDrawLayoutProgressBar = findViewById<RelativeLayout>(R.id.nextDrawLayoutProgressBar)
                    nextDrawLayoutProgressBar.visibility = View.INVISIBLE
                }
            })
    }
}
