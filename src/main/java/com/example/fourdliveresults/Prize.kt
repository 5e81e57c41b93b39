/*
 * Displays prize packages in a grid that can be switched between three tabs: a combined package
 * list, a GD Lotto list and a Lotto list. Each time the screen resumes, loadPrizes fetches the
 * data, stores the three lists in this activity's fields, sets the tab labels and shows the
 * combined list. The button listeners only read those fields, so a tab tapped before the first
 * response arrives finds empty lists and leaves the grid unchanged. Every back path ends in
 * Common().redirectHome.
 */
package com.example.fourdliveresults

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.functions.Common
import com.example.fourdliveresults.functions.GridItemPrizes
import com.example.fourdliveresults.functions.GridViewDrawDate
import com.example.fourdliveresults.models.PrizePackages
import com.example.fourdliveresults.models.PrizeResponse
import com.example.fourdliveresults.storage.SharedPrefManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Prize : AppCompatActivity() {

    /**
     * The three lists start empty and are replaced on each successful load; they become null if
     * the response omits them.
     */
    var listPackage: List<PrizePackages>?  = listOf<PrizePackages>()
    var listPackageGDL: List<PrizePackages>?    = listOf<PrizePackages>()
    var listPackageLotto: List<PrizePackages>?    = listOf<PrizePackages>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_prize)

        supportActionBar?.hide()
        findViewById<Toolbar>(R.id.tool_bar).setNavigationOnClickListener { onBackPressed() }

        findViewById<Button>(R.id.buttonGdLotto).setOnClickListener {
            findViewById<GridViewDrawDate>(R.id.prizeGrid).emptyView
            // With an empty or null list, the adapter is not replaced, so the grid keeps the
            // previous tab's items while this button is still highlighted.
            if (!listPackageGDL.isNullOrEmpty()) {
                var prizeGridItems = GridItemPrizes(this, listPackageGDL!!, false)
                findViewById<GridViewDrawDate>(R.id.prizeGrid).adapter = prizeGridItems
            }

            findViewById<Button>(R.id.buttonPackage).setBackgroundResource(R.drawable.border_box)
            findViewById<Button>(R.id.buttonPackage).setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
            findViewById<Button>(R.id.buttonLotto).setBackgroundResource(R.drawable.border_box)
            findViewById<Button>(R.id.buttonLotto).setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
            findViewById<Button>(R.id.buttonGdLotto).setBackgroundResource(R.drawable.button)
            findViewById<Button>(R.id.buttonGdLotto).setTextColor(ContextCompat.getColor(this, R.color.colorWhite))
        }

        findViewById<Button>(R.id.buttonLotto).setOnClickListener {
            findViewById<GridViewDrawDate>(R.id.prizeGrid).emptyView
            if (!listPackageLotto.isNullOrEmpty()) {
                var prizeGridItems = GridItemPrizes(this, listPackageLotto!!, false)
                findViewById<GridViewDrawDate>(R.id.prizeGrid).adapter = prizeGridItems
            }

            findViewById<Button>(R.id.buttonPackage).setBackgroundResource(R.drawable.border_box)
            findViewById<Button>(R.id.buttonPackage).setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
            findViewById<Button>(R.id.buttonGdLotto).setBackgroundResource(R.drawable.border_box)
            findViewById<Button>(R.id.buttonGdLotto).setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
            findViewById<Button>(R.id.buttonLotto).setBackgroundResource(R.drawable.button)
            findViewById<Button>(R.id.buttonLotto).setTextColor(ContextCompat.getColor(this, R.color.colorWhite))
        }

        findViewById<Button>(R.id.buttonPackage).setOnClickListener {
            findViewById<GridViewDrawDate>(R.id.prizeGrid).emptyView
            // This tab is gated on the GDL and Lotto lists, not on listPackage, so it shows the
            // combined list only when at least one of the other two has items.
            if (!listPackageGDL.isNullOrEmpty() || !listPackageLotto.isNullOrEmpty()) {
                var prizeGridItems = GridItemPrizes(this, listPackage ?: emptyList(), false)
                findViewById<GridViewDrawDate>(R.id.prizeGrid).adapter = prizeGridItems
            }

            findViewById<Button>(R.id.buttonPackage).setBackgroundResource(R.drawable.button)
            findViewById<Button>(R.id.buttonPackage).setTextColor(ContextCompat.getColor(this, R.color.colorWhite))
            findViewById<Button>(R.id.buttonGdLotto).setBackgroundResource(R.drawable.border_box)
            findViewById<Button>(R.id.buttonGdLotto).setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
            findViewById<Button>(R.id.buttonLotto).setBackgroundResource(R.drawable.border_box)
            findViewById<Button>(R.id.buttonLotto).setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
        }

    }

    /**
     * Routes the toolbar's up action through the same home redirect as the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Does not call super, so back never simply finishes this activity; it always goes through the
     * redirect.
     */
    override fun onBackPressed() {
        Common().redirectHome(this)
    }

    /**
     * Reloads on every return to the foreground, so the lists refresh and the selection resets to
     * the package tab.
     */
    override fun onResume() {
        super.onResume()
        loadPrizes()
    }

    /**
     * Shows the progress overlay and then starts an asynchronous request. The overlay is hidden in
     * both the response and failure callbacks.
     */
    fun loadPrizes() {
        val packageList = ArrayList<PrizePackages>()

        findViewById<RelativeLayout>(R.id.prizeWrapperProgressBar).visibility = View.VISIBLE

        // Sends the stored user token and GlobalData values. It also sends the language saved
        // under "My_Lang" in the "Setting" preferences, falling back to "en".
        RetrofitClient.getInstance().api.prize(SharedPrefManager.getInstance(this).user.token,GlobalData().device, GlobalData().appversion, GlobalData().passkey, getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang", "en")).enqueue(object: Callback<PrizeResponse> {
            override fun onResponse(
                call: Call<PrizeResponse>,
                response: Response<PrizeResponse>
            ) {

                // The body is null when the call returned no parsable payload, which sends control
                // to the else branch below.
                val jsonResponse = response.body()

                findViewById<RelativeLayout>(R.id.prizeWrapperProgressBar).visibility = View.INVISIBLE

                // Only status 1 counts as success; any other status, or a missing body, shows the
                // server's msg instead.
                if (jsonResponse?.data?.status == 1) {
                    // `also` runs even when a name is null, so a missing name leaves that button
                    // with empty text.
                    jsonResponse.data?.data?.package_name.also { findViewById<Button>(R.id.buttonPackage).text = it }
                    jsonResponse.data?.data?.package_gdl.also { findViewById<Button>(R.id.buttonGdLotto).text = it }
                    jsonResponse.data?.data?.package_lotto.also { findViewById<Button>(R.id.buttonLotto).text = it }

                    this@Prize.listPackage = jsonResponse.data?.data?.`package`
                    this@Prize.listPackageGDL = jsonResponse.data?.data?.packageGDL
                    this@Prize.listPackageLotto = jsonResponse.data?.data?.packageLotto

                    // After a load the grid shows the combined package list, and the package
                    // button is highlighted again to match it, whichever tab was last selected.
                    if (!listPackage.isNullOrEmpty()) {
                        var prizeGridItems = GridItemPrizes(this@Prize, this@Prize.listPackage!!, false)
                        findViewById<GridViewDrawDate>(R.id.prizeGrid).adapter = prizeGridItems
                        // Clicking the package button runs its listener: it restyles the three
                        // buttons and reassigns the combined adapter when the GDL or Lotto list is
                        // non-empty.
                        findViewById<Button>(R.id.buttonPackage).performClick()
                    }

                } else {
                    Toast.makeText(this@Prize, jsonResponse?.data?.msg, Toast.LENGTH_SHORT).show()
                }
            }

            // On network or conversion errors, the stored lists and button labels keep their
            // values from the last successful load.
            override fun onFailure(call: Call<PrizeResponse>, t: Throwable) {
                Toast.makeText(this@Prize, t.message, Toast.LENGTH_SHORT).show()
                findViewById<RelativeLayout>(R.id.prizeWrapperProgressBar).visibility = View.INVISIBLE
            }

        })
    }

}
