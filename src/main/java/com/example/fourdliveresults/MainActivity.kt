/*
 * Home screen for the app. It shows the logo bar, banners and a grid of tiles, and each tile
 * either opens a screen directly or goes through AccountManager().logIn. The options menu offers
 * sign-in and an English or Chinese language switch, which relaunches the activity. In onResume,
 * an "mlsid" query parameter in the launching intent's data sends the user to AccountReferral or
 * Register. Without it, the app version check runs. Pull-to-refresh restarts the activity in a
 * fresh task. Every screen change here sets CLEAR_TASK and NEW_TASK, so the target becomes the
 * only activity.
 */
package com.example.fourdliveresults

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.example.fourdliveresults.functions.AccountManager
import com.example.fourdliveresults.functions.Common
import com.example.fourdliveresults.storage.SharedPrefManager

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView, so the locale it loads is in place before any layout text is
        // inflated.
        Common().loadLocale(this)
        setContentView(R.layout.activity_main)
        // Sets up the refresh colours and listener once the layout exists, because it looks up the
        // swipe container by id.
        callRefresh()

        // Set Toolbar
        val actionBar = supportActionBar!!
        actionBar.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.colorWhite)))
        actionBar.title = ""
        actionBar.setDisplayShowHomeEnabled(true)
        actionBar.setLogo(R.drawable.logo)
        actionBar.setDisplayUseLogoEnabled(true)

        // for banner size
        if (Build.VERSION.SDK_INT <= 22) {
            // On API level 22 or lower, the banner container height is set to 250. Layout params
            // heights are in pixels.
            val slideshow = findViewById<RelativeLayout>(R.id.slide_show)
            val params = slideshow.layoutParams
            params.height = 250
            slideshow.layoutParams = params
        }

        // For Banner
        Common().loadBanners(this, "main", findViewById<RelativeLayout>(R.id.mainActivityWrapperProgressBar))

        // Nine tiles. Top-up, buy, withdraw, bet history and prizes go through
        // AccountManager().logIn. Result, meaning, next draw and guideline open their screens
        // directly.
        val grdTopUp: LinearLayout = findViewById(R.id.grdTopUp)
        val grdBuyNumber: LinearLayout = findViewById(R.id.grdBuyNumber)
        val grdResult: LinearLayout = findViewById(R.id.grdResult)
        val grdWithdraw: LinearLayout = findViewById(R.id.grdWithdraw)
        val grdBetHistory: LinearLayout = findViewById(R.id.grdBetHistory)
        val grdMeaning: LinearLayout = findViewById(R.id.grdMeaning)
        val grdPrizes: LinearLayout = findViewById(R.id.grdPrizes)
        val grdNextDraw: LinearLayout = findViewById(R.id.grdNextDraw)
        val grdGuideline: LinearLayout = findViewById(R.id.grdGuideline)
        // A local variable that hides the activity's intent property. The tile listeners below
        // reassign this local, not the activity's intent.
        var intent = Intent(this@MainActivity, Result::class.java)

        grdTopUp.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    AccountManager().logIn(this@MainActivity)
                }
            })

        grdBuyNumber.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    AccountManager().logIn(this@MainActivity)
                }
            })

        grdResult.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    // CLEAR_TASK with NEW_TASK makes the target the only activity, so Back from it
                    // does not return here.
                    intent = Intent(this@MainActivity, Result::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                }
            })


        grdWithdraw.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    AccountManager().logIn(this@MainActivity)
                }
            })

        grdBetHistory.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    AccountManager().logIn(this@MainActivity)
                }
            })

        grdMeaning.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    intent = Intent(this@MainActivity, Meaning::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                }
            })


        grdPrizes.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    AccountManager().logIn(this@MainActivity)
                }
            })


        grdNextDraw.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    intent = Intent(this@MainActivity, NextDraw::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                }
            })


        grdGuideline.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    intent = Intent(this@MainActivity, Guideline::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                }
            })
    }

    // Action Bar Click Function
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.top_action_home, menu)
        return true
    }

    /**
     * Sign-in uses the same login path as the locked tiles. Unknown ids only print a message.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Take appropriate action for each action item click
        when (item.itemId) {
            R.id.sign_in -> {
                AccountManager().logIn(this@MainActivity)
            }
            R.id.en -> {
                // The new locale is stored before relaunching. finish() and then
                // startActivity(getIntent()) rebuild the screen, and the fresh onCreate applies it
                // through loadLocale.
                Common().setLocale(this@MainActivity, "en")
                finish()
                startActivity(getIntent())
            }
            R.id.chi -> {
                Common().setLocale(this@MainActivity, "zh")
                finish()
                startActivity(getIntent())
            }
            else -> {
                val errorMessage = getResources().getString(R.string.alert_failed_processing)
                println(errorMessage)
            }
        }
        // The result of super is returned even for items handled above.
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()

        val intent = getIntent()
        val initData = intent.data
        // The safe call yields null when there is no data URI or no "mlsid" parameter, and
        // Kotlin's toString on null gives the text "null". That is why the check below also
        // rejects "null".
        val mlsId : String = initData?.getQueryParameter("mlsid").toString()

        if(mlsId != "" && mlsId != "null"){
            // A user id whose text is not "0" leads to the referral branch. In that branch, a
            // reference_id of "0" opens AccountReferral with the mlsid as the Account.mlsid extra.
            if(SharedPrefManager.getInstance(this).user.id.toString() != "0"){
                if(SharedPrefManager.getInstance(this).user.account.reference_id.toString() == "0"){
                    val accountReferralIntent = Intent(this@MainActivity, AccountReferral::class.java)
                    accountReferralIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    accountReferralIntent.putExtra("Account.mlsid", mlsId)
                    startActivity(accountReferralIntent)
                }else{
                    // Here the referral id is already set, so only the version check runs.
                    AccountManager().checkVersionMain(this,  findViewById<RelativeLayout>(R.id.mainActivityWrapperProgressBar))
                }
            }else{
                // With a user id of "0", the mlsid is saved under mls_id in the Referral
                // preferences before Register is opened.
                val referralSharedPreferences = getSharedPreferences("Referral", Context.MODE_PRIVATE).edit()
                referralSharedPreferences.putString("mls_id", mlsId)
                referralSharedPreferences.apply()

                val registerIntent = Intent(this@MainActivity, Register::class.java)
                registerIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(registerIntent)
            }
        }else{
            // No usable mlsid, so only the version check runs, with the wrapper overlay as its
            // progress view.
            AccountManager().checkVersionMain(this,  findViewById<RelativeLayout>(R.id.mainActivityWrapperProgressBar))
        }

    }

    // For Refresh
    fun callRefresh() {

        // Add the progress color
        findViewById<SwipeRefreshLayout>(R.id.swipe_container).setProgressBackgroundColorSchemeColor(
            ContextCompat.getColor(this, R.color.colorPrimary)
        )
        // Set the custom integer colors of your choice for the animation
        findViewById<SwipeRefreshLayout>(R.id.swipe_container).setColorSchemeColors(
            ContextCompat.getColor(
                this, R.color.colorPrimaryDark
            )
        )

        // Refresh Background logic after pull down
        findViewById<SwipeRefreshLayout>(R.id.swipe_container).setOnRefreshListener(object :
            SwipeRefreshLayout.OnRefreshListener {

            // Assigns the activity's own intent property. The activity is then relaunched in a
            // fresh task with no transition animation, which reruns onCreate and reloads the
            // banners.
            override fun onRefresh() {
                // Refresh
                intent = Intent(this@MainActivity, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
            }
        })
    }



}
