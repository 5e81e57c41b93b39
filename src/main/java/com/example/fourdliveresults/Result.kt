/*
 * Fetches the draw result for a chosen date from the remote API and shows it as a tabbed pager,
 * with one tab per returned name and its logo. onCreate fills the date field with today's date,
 * requests that date and sets up swipe-to-refresh. The date picker and the refresh gesture both
 * re-request whatever date the field holds, with slashes turned into dashes. A successful response
 * rewrites the date field, re-arms the picker at the returned date, refills listName and listIcon,
 * and builds a fresh TabPagerAdapter before custom tab views are applied. The progress overlay is
 * shown on every request and hidden on every outcome.
 */
package com.example.fourdliveresults

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.functions.Common
import com.example.fourdliveresults.models.ListResponse
import com.example.fourdliveresults.models.ResultResponse
import com.example.fourdliveresults.storage.SharedPrefManager
import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.Picasso
import java.util.Calendar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Result : AppCompatActivity() {
    /**
     * Tab titles and logo URLs are kept index-aligned, so entry i of each belongs to tab i; both
     * are cleared and refilled on each successful response.
     */
    var listName = ArrayList<String>()
    var listIcon = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)
        val ab = supportActionBar
        ab?.hide()

        findViewById<Toolbar>(R.id.tool_bar).apply {
            setNavigationOnClickListener{ onBackPressed() }
        }
        // Called with no arguments, so the field shows today's date, which the first request then
        // reads back.
        loadDate()
        val res_date = findViewById<EditText>(R.id.resultDrawDateTxt)
        callDrawResult(res_date.text.toString().replace("/", "-"))
        callRefresh()

    }

    /**
     * Replaces each tab's view with an inflated custom_tab holding the logo, which Picasso loads
     * asynchronously, and the matching name. The loop walks listIcon, so listName needs at least
     * as many entries; a tab index that doesn't exist yet gives null and is skipped by the safe
     * call.
     */
    private fun setupTabIcons(tabLayout: TabLayout) {
        val inflater = LayoutInflater.from(applicationContext)
        var i = 0
        for (icon: String in listIcon) {
            val row = inflater.inflate(R.layout.custom_tab, null, false)
            val tab_icon = row.findViewById<ImageView>(R.id.CustomTabIcon)
            val tab_text = row.findViewById<TextView>(R.id.CustomTabText)
            Picasso.get().load(icon).into(tab_icon)
            tab_text.text = listName[i]
            val linearlayoutTab = row.findViewById(R.id.CustomTabTitle) as LinearLayout
            val tab_l: TabLayout.Tab? = tabLayout.getTabAt(i++)
            tab_l?.setCustomView(linearlayoutTab)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        Common().redirectHome(this)
    }

    /**
     * Shows the progress overlay, then queues the request; Retrofit runs the callback later on the
     * main thread, which is why it can touch views.
     */
    fun callDrawResult(draw_date:String) {
        findViewById<RelativeLayout>(R.id.resultWrapperProgressBar).apply {
            visibility = View.VISIBLE
        }
        // Sends the stored user token, GlobalData's device, app version and passkey, the language
        // saved under My_Lang in the Setting preferences (en if unset), and the date.
        RetrofitClient.getInstance().api.drawResult(SharedPrefManager.getInstance(this).user.token,
            GlobalData().device, GlobalData().appversion, GlobalData().passkey,
            getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang", "en"), draw_date)
            .enqueue(object : Callback<ResultResponse> {
                override fun onResponse(call: Call<ResultResponse>, response: Response<ResultResponse>) {
                    // Only status 1 counts as success; a null body or null status makes this false
                    // and falls through to the branches below.
                    if (response?.body()?.data?.status?.equals(1) == true) {
                        val win_num = response?.body()?.data?.main_prices
                        val consolation = response?.body()?.data?.consolation_prices
                        val special = response?.body()?.data?.special_prices
                        // The server's draw_date replaces the field text, and loadDate re-arms the
                        // picker with the returned year, month and day, whose month is 1-based.
                        findViewById<EditText>(R.id.resultDrawDateTxt).setText(response?.body()?.data?.draw_date)
                        loadDate(
                            response?.body()?.data?.draw_date_year!!,
                            response?.body()?.data?.draw_date_month!!,
                            response?.body()?.data?.draw_date_day!!
                        )
                        // Clearing first stops names and logos from an earlier date piling up
                        // across refreshes.
                        listName.clear()
                        listIcon.clear()
                        var i = 0
                        // Names and logos are paired by position, so logos must have at least as
                        // many entries as names.
                        for (name: ListResponse in response?.body()?.data?.names!!) {
                            listName.add(name.name)
                            listIcon.add(response?.body()?.data?.logos!![i++].name)
                        }
                        val adapter =
                            TabPagerAdapter(
                                this@Result,
                                supportFragmentManager,
                                listName,
                                listIcon,
                                win_num!!,
                                consolation!!,
                                special!!,
                                response?.body()?.data?.jackpot_prices!!
                            )
                        val viewpager = findViewById<ViewPager>(R.id.viewpager_main)
                        viewpager.adapter = adapter
                        val tabLayout = findViewById<TabLayout>(R.id.tabs_main)
                        // setupWithViewPager creates the tabs from the adapter's count and titles,
                        // so it has to run before setupTabIcons, which only decorates existing
                        // tabs.
                        tabLayout.setupWithViewPager(viewpager)
                        setupTabIcons(tabLayout)
                        findViewById<RelativeLayout>(R.id.resultWrapperProgressBar).apply {
                            visibility = View.INVISIBLE
                        }
                    } else if ((response?.body()?.data?.status ?: 0) < 0) {
                        Toast.makeText(
                            this@Result,
                            response?.body()?.data?.msg,
                            Toast.LENGTH_LONG
                        ).show()
                        findViewById<RelativeLayout>(R.id.resultWrapperProgressBar).apply {
                            visibility = View.INVISIBLE
                        }
                    } else {
                        findViewById<RelativeLayout>(R.id.resultWrapperProgressBar).apply {
                            visibility = View.INVISIBLE
                        }
                    }
                }

                // Network or parsing failures show the throwable's message.
                override fun onFailure(call: Call<ResultResponse>, t: Throwable) {
                    Toast.makeText(this@Result, t.message, Toast.LENGTH_LONG).show()
                    findViewById<RelativeLayout>(R.id.resultWrapperProgressBar).apply {
                        visibility = View.INVISIBLE
                    }
                }
            })
    }

    /**
     * A year of 0 means no date was given, so today's date is used; otherwise the month arrives
     * 1-based and is shifted to the 0-based form DatePickerDialog expects. Each call replaces the
     * field's click listener, so the picker opens at the date from the latest call.
     */
    fun loadDate(default_year: Int = 0, default_month:Int = 0, default_day:Int = 0) {
        val date_txt = findViewById<EditText>(R.id.resultDrawDateTxt)
        var mYear = default_year; var mMonth = default_month; var mDay = default_day
        if(default_year == 0) {
            val c = Calendar.getInstance()
            mYear = c.get(Calendar.YEAR)
            mMonth = c.get(Calendar.MONTH)
            mDay = c.get(Calendar.DAY_OF_MONTH)
        } else {
            // Given month is 1-based; the date picker works with 0-based months
            mMonth--
        }
        date_txt.setOnClickListener {
            val datePicker = DatePickerDialog(
                this,
                DatePickerDialog.OnDateSetListener { datePicker, year, month, day ->
                    date_txt.setText("" + day + "/" + (month + 1) + "/" + year)
                    callDrawResult(findViewById<EditText>(R.id.resultDrawDateTxt).text.toString().replace("/", "-"))
                    // Kept in the captured variables so that reopening this picker starts at the
                    // last pick, not the initial date.
                    mYear = year; mMonth = month; mDay = day
                },mYear, mMonth, mDay
            )
            datePicker.show()
        }
        // Only the today case writes the text, because when a server date is given the caller has
        // already set the field from draw_date.
        if (default_year == 0){
            date_txt.setText("" + mDay + "/" + (mMonth + 1) + "/" + mYear)
        }
    }

    /**
     * Styles the swipe-to-refresh spinner with the app colours and makes a pull re-request the
     * date in the field.
     */
    fun callRefresh(){
        findViewById<SwipeRefreshLayout>(R.id.swipe_container).apply {
            setProgressBackgroundColorSchemeColor(
                ContextCompat.getColor(
                    this@Result,
                    R.color.colorPrimary
                )
            )
        }
        findViewById<SwipeRefreshLayout>(R.id.swipe_container).apply {
            setColorSchemeColors(
                ContextCompat.getColor(
                    this@Result,
                    R.color.colorPrimaryDark
                )
            )
        }
        findViewById<SwipeRefreshLayout>(R.id.swipe_container).apply {
            setOnRefreshListener {
                callDrawResult(findViewById<EditText>(R.id.resultDrawDateTxt).text.toString().replace("/", "-"))
                // The spinner stops as soon as the request is queued, so the progress overlay
                // alone tracks the load.
                findViewById<SwipeRefreshLayout>(R.id.swipe_container).apply{isRefreshing = false}
            }
        }
    }
}
