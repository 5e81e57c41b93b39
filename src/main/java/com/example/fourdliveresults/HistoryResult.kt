/*
 * Shows one bet-history record as a grid of numbers, draw dates, per-game amounts and per-company
 * breakdowns, and lets the user void it or copy it back into the buying cart. Control runs
 * onResume → checkLogin → loadReport, whose request hands this activity to
 * HistoryResultLoadReportCallback; loadTickets and loadRebuy then read a set of parallel cart
 * lists held in fields, in which index i of every list describes the same cart entry. Voiding runs
 * loadTicketVoid (confirmation) → password modal → doTicketVoid (server password check). The
 * set_timer string is shared state: "off" marks a deliberate navigation away, "on" marks a session
 * clear scheduled by onPause, and onResume cancels that clear when it finds "on".
 */
package com.example.fourdliveresults

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.functions.Common
import com.example.fourdliveresults.models.Company
import com.example.fourdliveresults.models.Game
import com.example.fourdliveresults.models.LoginCheckResponse
import com.example.fourdliveresults.storage.SharedPrefManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.squareup.picasso.Picasso

import java.util.ArrayList
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HistoryResult : AppCompatActivity() {

    //printer
    private lateinit var btPrint : BtPrint
    //

    //countdown
    var start_countdown: Long = 0
    lateinit var timer_countdown : CountDownTimer
    //

    var set_timer = ""
    /**
     * Single-use timer for the session clear that onPause schedules; a java.util.Timer cannot
     * schedule again after cancel, so every cancel is followed by a fresh Timer.
     */
    var timer : Timer = Timer()

    /**
     * Fixed-rate notification polling timer, restarted by loadNotification on each resume and
     * cancelled in onPause.
     */
    var timer_backprocess : Timer = Timer()

    /**
     * apiurl_void and apiurl_delete are only compared in loadTicketVoid, where equal values switch
     * the confirmation text to the delete wording.
     */
    var apiurl_void = "/bets/void.json"

    var apiurl_delete = "/bets/history_delete.json"

    /**
     * Text for the top bar title set in onCreate.
     */
    var ticket_number: String? = "Bet History"

    /**
     * Column headers for the default and toto grids; loadTicketHeader and loadTickets treat null
     * as an empty list, and the game order here must match the amount order inside each per-date
     * list.
     */
    var listDefaultGame : List<Game>? = null
    var listTotoGame : List<Game>? = null

    var session_id: String? = ""
    var history_id = ""
    var status = ""
    var dateFrom = ""
    var dateTo = ""
    /**
     * One number per cart entry; every list below that is indexed per entry must hold at least as
     * many items, because loadTickets reads them all with the same counter.
     */
    var listCart: ArrayList<String> = ArrayList()
    var listCartUUID: ArrayList<String> = ArrayList()
    var listCartCompany: ArrayList<ArrayList<String>> = ArrayList()
    var listCartDate: ArrayList<ArrayList<String>> = ArrayList()
    var listCartDrawDate: ArrayList<ArrayList<String>> = ArrayList()
    /**
     * Per entry, then per draw date, one amount string per game column; the SO and LM lists below
     * share this shape and the same game order.
     */
    var listCartDateGame: ArrayList<ArrayList<ArrayList<String>>> = ArrayList()
    /**
     * Per entry, per date, per company rows of per-game amounts; loadTickets reads these two lists
     * only when listCartDateCompany is not empty.
     */
    var listCartDateCompany: ArrayList<ArrayList<ArrayList<String>>>  = ArrayList()
    var listCartDateCompanyGame: ArrayList<ArrayList<ArrayList<ArrayList<String>>>> = ArrayList()
    var listCartDateGameSO : ArrayList<ArrayList<ArrayList<String>>> = ArrayList()
    var listCartDateGameLM : ArrayList<ArrayList<ArrayList<String>>> = ArrayList()
    var listCartCompanyGameType : ArrayList<String> = ArrayList()
    var listCartCompanyGameFormatType : ArrayList<String> = ArrayList()
    var listCartCompanyType : ArrayList<String> = ArrayList()
    var listCartCompanyNote : ArrayList<String> = ArrayList()
    var listCartDateNote : ArrayList<String> = ArrayList()
    var listCartBetNote : ArrayList<ArrayList<String>> = ArrayList()

    /**
     * True until loadTickets places an entry in that grid; loadReport resets both to true so the
     * next loadTicketHeader clears the rows of the previous load.
     */
    var cartDefaultEmpty = true
    var cartTotoEmpty = true

    /**
     * listCompanyId[i] is the id of listCompany[i]; loadTickets looks companies up by that
     * position, so every id in listCartCompany must be present here.
     */
    var listCompanyId : ArrayList<String> = ArrayList()
    var listCompany : List<Company> = ArrayList()
    var buy_ticket_note: String? = ""

    @SuppressLint("SimpleDateFormat")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history_result)

        //action bar
        supportActionBar?.hide()
        // The title starts as "Bet History" from ticket_number.
        findViewById<TextView>(R.id.topbarTitle).text = ticket_number
        findViewById<Toolbar>(R.id.tool_bar).setNavigationOnClickListener { onBackPressed() }

        //animation
        animShowGlobal = AnimationUtils.loadAnimation(this, R.anim.view_show)
        animHideGlobal = AnimationUtils.loadAnimation(this, R.anim.view_hide)

        //bottom navbar action
        val navView: BottomNavigationView = findViewById(R.id.historyResultBottomNavAction)
        // The listener is a property initialised at construction, before onCreate runs, so it is
        // ready here although it is declared further down.
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        //button event
        findViewById<LinearLayout>(R.id.historyResultCancel).setOnClickListener{
            loadTicketVoid()
        }
        findViewById<LinearLayout>(R.id.historyResultRebuy).setOnClickListener{
            loadRebuy()
        }
        findViewById<TextView>(R.id.keyinPasswordCancel).setOnClickListener{
            // Closes the password modal with the shared hide animation without starting any void
            // request.
            Common().loadCloseModalPassword(this@HistoryResult, animHideGlobal)
        }
        findViewById<Button>(R.id.keyinPasswordButton).setOnClickListener{
            doTicketVoid()
        }
        // callRefresh only wires pull-to-refresh; the first load comes from onResume through
        // checkLogin.
        callRefresh()
    }
    ///////////////////////////
    //recall on resume action
    override fun onResume() {
        super.onResume()
        // Any exception from the timer reset, the polling start or the login check is swallowed,
        // so the screen stays open without a reload.
        try {
            // "on" means onPause left a session-clear task pending; cancelling it here keeps the
            // stored user when the screen comes back before timer_interval ends, and a new Timer
            // is needed because a cancelled one cannot schedule again.
            if(set_timer.equals("on")){
                timer.cancel()
                timer = Timer()
                set_timer = ""
            }
            loadNotification()
            checkLogin()

        }catch (e: Exception) {
        }

    }
    //recall on resume action
    ///////////////////////////

    ///////////////////////////
    //top bar
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.top_action, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Handle item selection
        when(item.itemId){
            R.id.topbar_dashboard -> {
                // "off" stops onPause from scheduling the session clear while leaving for the
                // dashboard.
                set_timer = "off"
                Common().redirectDashboard(this)
            }
            else -> println("`else` in Kotlin`when` blocks are `default` in Java `switch` blocks")
        }
        // Every item, handled or not, still falls through to the superclass result.
        return super.onOptionsItemSelected(item)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
    //top bar
    ///////////////////////////


    //////////////////////////////////
    //force back button action
    override fun onBackPressed() {
        set_timer = "off"
        // super.onBackPressed is never called: back replaces the whole task with HistoryList,
        // which receives the date range extras this screen was opened with, under the same keys.
        val intent = Intent(this, HistoryList::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("History.data_from", getIntent()?.extras?.getString("History.data_from"))
        intent.putExtra("History.date_to", getIntent()?.extras?.getString("History.date_to"))
        startActivity(intent)
    }
    //force back button action
    //////////////////////////////////

    //function
    fun loadReport(){
        // A missing extra becomes the text "null" through toString, and that text is what
        // loadReport sends as the id.
        history_id = intent?.extras?.getString("History.id").toString()
        dateFrom = intent?.extras?.getString("History.data_from").toString()
        dateTo = intent?.extras?.getString("History.date_to").toString()


        // Reset so that loadTicketHeader clears rows left from the previous load before new ones
        // are drawn.
        cartDefaultEmpty = true
        cartTotoEmpty = true

        // Warnings, the rebuy button and the void menu item start hidden on every load;
        // loadTickets shows the warning banner again when SO or LM amounts are found.
        val ll : LinearLayout = findViewById(R.id.historyWarning)
        ll.visibility = View.GONE

        val so : TextView = findViewById(R.id.historyWarningSO)
        so.visibility = View.GONE

        val lm : TextView = findViewById(R.id.historyWarningLM)
        lm.visibility = View.GONE

        val rebuy : LinearLayout = findViewById(R.id.historyResultRebuy)
        rebuy.visibility = View.GONE


        //disable void menu
        val navView: BottomNavigationView = findViewById(R.id.historyResultBottomNavAction)
        navView.menu.findItem(R.id.navTicketVoid).isVisible = false

        //progress
        val progressbar: RelativeLayout = findViewById(R.id.historyResultWrapperProgressBar)
        // The spinner is shown before the request; this method does not hide it itself.
        progressbar.visibility  = View.VISIBLE

        //set data
        val call = RetrofitClient.getInstance().api
            .historyResult(
                SharedPrefManager.getInstance(this@HistoryResult).user.token,
                GlobalData().device,
                GlobalData().appversion,
                GlobalData().passkey,
                getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang", "en"),
                history_id
            )
        // The request carries the stored token, device data, the chosen language ("en" when none
        // is stored) and history_id, and its callback receives this activity.
        call.enqueue(HistoryResultLoadReportCallback(this@HistoryResult))

    }
    fun loadTicketHeader(){
        // MATCH_PARENT with weight 1 gives every header cell an equal share of the row, matching
        // the weighted cells loadTickets adds under it.
        val lparam : LinearLayout.LayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT,1F)
        val mInflater : LayoutInflater = LayoutInflater.from(applicationContext)

        val orderCartList : LinearLayout = findViewById(R.id.buyTicketListCartDefault)
        // Old rows are removed only while the flag is still true, that is on the first call after
        // loadReport; a call made while the flag is false appends another header row to the
        // existing rows.
        if(cartDefaultEmpty){
            orderCartList.removeAllViews()
        }
        val vCartDefaultList : View = mInflater.inflate(R.layout.activity_buy_ticket_cart_item, null, false)
        val swipeHeaderDefaultList : LinearLayout = vCartDefaultList.findViewById(R.id.historyResultHeader)
        //local game loop
        for (localGame in listDefaultGame.orEmpty()){
            //header
            val vHeader : View = mInflater.inflate(R.layout.activity_buy_ticket_cart_header, null, false)
            val orderCartHeaderGame : TextView = vHeader.findViewById(R.id.orderCartHeaderGame)
            orderCartHeaderGame.text = localGame.name
            vHeader.layoutParams = lparam
            swipeHeaderDefaultList.addView(vHeader)
        }
        //total header
        val vHeader : View = mInflater.inflate(R.layout.activity_buy_ticket_cart_header, null, false)
        val orderCartHeaderGame : TextView = vHeader.findViewById(R.id.orderCartHeaderGame)
        orderCartHeaderGame.text = resources.getString(R.string.default_total)
        orderCartHeaderGame.setTypeface(null, Typeface.BOLD);
        vHeader.layoutParams = lparam
        swipeHeaderDefaultList.addView(vHeader)
        //ADD ITEM LIST
        orderCartList.addView(vCartDefaultList)

        val totoCartList : LinearLayout = findViewById(R.id.buyTicketListCartToto)
        // Same clearing rule and column layout as the default grid, driven by cartTotoEmpty and
        // listTotoGame.
        if(cartTotoEmpty){
            totoCartList.removeAllViews()
        }
        val vCartTotoList : View = mInflater.inflate(R.layout.activity_buy_ticket_cart_item, null, false)
        val swipeHeaderTotoList : LinearLayout = vCartTotoList.findViewById(R.id.historyResultHeader)

        //toto game loop
        for (totoGame in listTotoGame.orEmpty()){
            val vTotoHeader : View = mInflater.inflate(R.layout.activity_buy_ticket_cart_header, null, false)
            val orderCartTotoHeaderGame : TextView = vTotoHeader.findViewById(R.id.orderCartHeaderGame)
            orderCartTotoHeaderGame.text = totoGame.name
            //header//////////
            vTotoHeader.layoutParams = lparam
            swipeHeaderTotoList.addView(vTotoHeader)
        }


        //total header
        val vTotoHeaderTotal : View = mInflater.inflate(R.layout.activity_buy_ticket_cart_header, null, false)
        val orderCartHeaderTotoGame : TextView = vTotoHeaderTotal.findViewById(R.id.orderCartHeaderGame)
        orderCartHeaderTotoGame.text = resources.getString(R.string.default_total)
        orderCartHeaderTotoGame.setTypeface(null, Typeface.BOLD);
        vTotoHeaderTotal.layoutParams = lparam
        swipeHeaderTotoList.addView(vTotoHeaderTotal)

        //ADD ITEM LIST
        totoCartList.addView(vCartTotoList)
    }
    @SuppressLint("InflateParams", "ResourceType")
    fun loadTickets(){
        // Headers are built first so each container holds its header row before entry rows are
        // appended.
        loadTicketHeader()
        var count_local : Int = 0
        val lparam : LinearLayout.LayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT,1F)
        val mInflater : LayoutInflater = LayoutInflater.from(applicationContext)
        var orderCartList : LinearLayout = findViewById(R.id.buyTicketListCartDefault)
        // count_local walks the parallel lists alongside listCart; each list read below must have
        // an item at that index.
        for (cart in listCart){
            var cartgamenumber  = cart
            val cartgametype = listCartCompanyGameType[count_local]
            val date = listCartDate[count_local]
            val datealltotal : ArrayList<ArrayList<String>> = listCartDateGame[count_local]
            val datealltotalSO : ArrayList<ArrayList<String>> = listCartDateGameSO[count_local]
            //late match
            val datealltotalLM : ArrayList<ArrayList<String>> = listCartDateGameLM[count_local]
            //
            //company
            var datecompany  = ArrayList<ArrayList<String>> ()
            var datecompanygame  = ArrayList<ArrayList<ArrayList<String>>> ()
            //
            //combine or box
            val cartgameformattype : String = listCartCompanyGameFormatType[count_local]
            //
            if(listCartDateCompany.size > 0){
                datecompany  = listCartDateCompany[count_local]
                datecompanygame  = listCartDateCompanyGame[count_local]
            }
            val orderCartHeaderGame : List<Game>?
            if(cartgametype.equals("toto")){
                orderCartHeaderGame = listTotoGame
                orderCartList = findViewById(R.id.buyTicketListCartToto)
                cartTotoEmpty = false
            }else{
                orderCartHeaderGame = listDefaultGame
                orderCartList = findViewById(R.id.buyTicketListCartDefault)
                cartDefaultEmpty = false
            }

            val vCartNumber : View = mInflater.inflate(R.layout.activity_buy_ticket_cart_item_number, null, false)
            val orderCartCompanies : LinearLayout = vCartNumber.findViewById(R.id.orderCartCompanies)
            val grdOrderCartDate : LinearLayout = vCartNumber.findViewById(R.id.grdOrderCartDate)
            val orderCartTransferLogo : ImageView = vCartNumber.findViewById(R.id.orderCartTransferLogo)
            val cartgamenumberview : TextView = vCartNumber.findViewById(R.id.orderCartNumber)
            // The format type wraps the shown number: "1234" with "Box" becomes "Box(1234)", with
            // "iBox" "iB(1234)", with "RVRS" "Reverse(1234)"; any other value leaves it bare.
            when (cartgameformattype){
                "iBox" -> {
                    cartgamenumber = "iB($cartgamenumber)"
                }
                "RVRS" -> {
                    cartgamenumber = "Reverse($cartgamenumber)"
                }
                "Box" -> {
                    cartgamenumber = "Box($cartgamenumber)"
                }
            }

            cartgamenumberview.text = cartgamenumber
            orderCartTransferLogo.visibility = View.GONE

            //company loop
            var listCartCompanySet  = ArrayList<String> ()
            var companyset = ""
            var companystr = listCartCompany[count_local]
            // Each company id of the entry is found by position in listCompanyId, and Picasso
            // loads that company's logo into a new icon on the entry row, in listCartCompany
            // order.
            for (company in companystr) {
                val idx = listCompanyId.indexOf(company)
                val companylistproperty = listCompany[idx]


                val vCompany : View = mInflater.inflate(R.layout.activity_buy_ticket_cart_item_number_company, null, false)
                val cartCompanyLogo : ImageView = vCompany.findViewById(R.id.buyTicketCompanyImg)
                val companyCode = companylistproperty.code
                //add to list
                listCartCompanySet.add(company)
                Picasso.get().load(companylistproperty.logo).into(cartCompanyLogo)
                orderCartCompanies.addView(vCompany)
                //

                if(!companyset.equals("")){
                    companyset += "|$companyCode"
                }else{
                    companyset = companyCode
                }
            }



            //date loop
            var countTotalGame = 0;
            // One running total per header game, each starting at 0.0 and summed across all dates
            // of this entry.
            var totalpergame = ArrayList<Double>()
            for (game in orderCartHeaderGame.orEmpty()){
                totalpergame.add(0.0)
            }

            // countTotalGame indexes the per-date lists, so listCartDateGame, listCartDateGameSO
            // and listCartDateGameLM need one item for each date of this entry.
            for (datecard in date){
                var totalgrid  = 0.0
                val betlist: ArrayList<String> = datealltotal[countTotalGame]
                val betlistSO: ArrayList<String> = datealltotalSO[countTotalGame]
                val betlistLM: ArrayList<String> = datealltotalLM[countTotalGame]
                //localgame foreach loop//////////////////////////////
                var countTotalLocalGame = 0;

                var SOSTATUS = false
                var LMSTATUS = false

                //main order cart date grid
                val vOrderCartDates: View = mInflater.inflate(R.layout.activity_buy_ticket_cart_item_date, null, false)
                val gridOrderCartDateCompanies: LinearLayout = vOrderCartDates.findViewById(R.id.gridOrderCartDateCompanies)
                var gridAllGames: LinearLayout = vOrderCartDates.findViewById(R.id.gridViewDrawDate)
                val orderCartDate: TextView = vOrderCartDates.findViewById(R.id.orderCartDate)
                orderCartDate.text = datecard

                // cardlocalgame is the column index; betlist, betlistSO and betlistLM must have
                // matching lengths, and betlist cannot be longer than the header list because
                // totalpergame is indexed with it.
                var cardlocalgame = 0
                for (localgame in betlist){
                    var tb = 0.0
                    // Rounds to two decimals through text, with Locale.ROOT so the decimal mark is
                    // a dot and parses back: "1.006" → "1.01" → 1.01. A non-numeric string throws
                    // NumberFormatException here.
                    val amount = String.format(Locale.ROOT, "%.2f", localgame.toDouble()).toDouble()
                    val count = 1.toDouble()
                    val setamount = amount * count
                    val setSO = betlistSO[cardlocalgame]
                    val setLM = betlistLM[cardlocalgame]

                    val vCartSubGame: View = mInflater.inflate(R.layout.activity_buy_ticket_cart_item_game, null, false)
                    val orderCartGameTotal: TextView = vCartSubGame.findViewById(R.id.orderCartGameTotal)
                    val orderCartGameStatus: TextView = vCartSubGame.findViewById(R.id.orderCartGameStatus)
                    // Zero or negative amounts show 0.0 and add nothing; positive ones add to
                    // their column total and to the date total. For ["2.0","0","1.5"] the date
                    // total is 3.5, column 0 gains 2.0 and column 2 gains 1.5.
                    if(setamount.toString().equals("") || setamount <= 0){
                        orderCartGameTotal.text = tb.toString()
                    }else{
                        tb = setamount
                        totalpergame[cardlocalgame] = totalpergame[cardlocalgame] + setamount
                        orderCartGameTotal.text = tb.toString()
                        totalgrid += setamount
                    }
                    if(!setSO.equals("") && setSO.toDouble() > 0) {
                        SOSTATUS = true
                    }

                    // An LM value above zero labels only this column "(LM)" and also flags the
                    // date for the warning banner.
                    if(!setLM.equals("") && setLM.toDouble() > 0) {
                        LMSTATUS = true
                        orderCartGameTotal.text = tb.toString()
                        orderCartGameStatus.text = "(LM)"
                        orderCartGameStatus.visibility = View.VISIBLE
                    }

                    vCartSubGame.layoutParams = lparam
                    gridAllGames.addView(vCartSubGame)

                    cardlocalgame++
                }
                // The banner is page-level: once a date shows it, it stays visible for the rest of
                // this pass; only loadReport hides it again.
                if(SOSTATUS){
                    val ll : LinearLayout = findViewById(R.id.historyWarning)
                    ll.visibility = View.VISIBLE
                    val so : TextView = findViewById(R.id.historyWarningSO)
                    so.visibility = View.VISIBLE
                }
                if(LMSTATUS){
                    val ll : LinearLayout = findViewById(R.id.historyWarning)
                    ll.visibility = View.VISIBLE
                    val so : TextView = findViewById(R.id.historyWarningLM)
                    so.visibility = View.VISIBLE
                }

                //COMPANY ORDER
                if(SOSTATUS && datecompany.size > 0){
                    var ordercartcompanygames: ArrayList<ArrayList<String>> = datecompanygame[countTotalGame]
                    gridAllGames.visibility = View.INVISIBLE
                    var datecompanycount = 0
                    for (companygamegrid in ordercartcompanygames){
                        val vOrderCartDateCompanyGrid : View = mInflater.inflate(R.layout.activity_buy_ticket_cart_item_date_companies, null, false)
                        val gridOrderCartDateCompanyGames: LinearLayout = vOrderCartDateCompanyGrid.findViewById(R.id.gridOrderCartDateCompanyGames)
                        val orderCartDateCompanyLogo : ImageView = vOrderCartDateCompanyGrid.findViewById(R.id.orderCartDateCompanyLogo)
                        //company logo
                        val cartCompanyId = companystr[datecompanycount]
                        val idx = listCompanyId.indexOf(cartCompanyId) //search company
                        val company = listCompany[idx]
                        Picasso.get().load(company.logo).into(orderCartDateCompanyLogo)
                        //


                        /////////////////////////////game///////////////////////////////////////////////////////////////////
                        var totalgridcompany  = 0.0
                        countTotalLocalGame = 0;
                        ////////////////
                        for (localgame in orderCartHeaderGame.orEmpty()){
                            // Unlike the date loop, the SO and LM strings are parsed here with no
                            // empty check, so each must be numeric; each company row needs one
                            // amount per header game.
                            val setamount = companygamegrid[countTotalLocalGame].toDouble()
                            val setSO = betlistSO[countTotalLocalGame].toDouble()
                            val setLM = betlistLM[countTotalLocalGame].toDouble()

                            val vCartSubGameRow: View = mInflater.inflate(R.layout.activity_buy_ticket_cart_item_date_company_games, null, false)
                            val historyDrawDateCompanyGameTotal: TextView = vCartSubGameRow.findViewById(R.id.orderCartDateCompanyGameTotal)
                            val orderCartDateCompanyGameStatus: TextView = vCartSubGameRow.findViewById(R.id.orderCartDateCompanyGameStatus)
                            // Precedence: SO above zero with a zero amount shows "(SO)"; otherwise
                            // LM above zero shows the amount labelled "(LM)"; otherwise the plain
                            // amount. An "(SO)" cell adds 0.0 to the subtotal.
                            if(setSO > 0 && setamount == 0.0){
                                historyDrawDateCompanyGameTotal.text = "(SO)"
                            }else if(setLM > 0){
                                historyDrawDateCompanyGameTotal.text = setamount.toString()
                                orderCartDateCompanyGameStatus.text = "(LM)"
                                orderCartDateCompanyGameStatus.visibility = View.VISIBLE
                            }else{
                                historyDrawDateCompanyGameTotal.text = setamount.toString()
                            }

                            vCartSubGameRow.layoutParams = lparam
                            gridOrderCartDateCompanyGames.addView(vCartSubGameRow)
                            totalgridcompany += setamount
                            countTotalLocalGame++
                        }


                        // Subtotal footer of this company's games
                        val vHistoryDrawDateCompanyGameSubTotal: View = mInflater.inflate(R.layout.activity_buy_ticket_cart_item_date_company_games, null, false)
                        val historyDrawDateCompanyGameTotal: TextView = vHistoryDrawDateCompanyGameSubTotal.findViewById(R.id.orderCartDateCompanyGameTotal)
                        // The subtotal is the unformatted Double text, e.g. 2.0 + 1.5 shows "3.5".
                        historyDrawDateCompanyGameTotal.text = totalgridcompany.toString()
                        historyDrawDateCompanyGameTotal.setTypeface(null, Typeface.BOLD)
                        vHistoryDrawDateCompanyGameSubTotal.layoutParams = lparam
                        gridOrderCartDateCompanyGames.addView(vHistoryDrawDateCompanyGameSubTotal)
                        vOrderCartDateCompanyGrid.layoutParams = lparam
                        gridOrderCartDateCompanies.addView(vOrderCartDateCompanyGrid)
                        gridOrderCartDateCompanies.visibility = View.VISIBLE
                        datecompanycount++
                    }
                }

                /////////////////////////////game///////////////////////////////////////////////////////////////////
                //footer loop////////////////
                val vFooter : View = mInflater.inflate(R.layout.activity_buy_ticket_cart_item_game, null, false)
                val vOrderCartGameTotal : TextView = vFooter.findViewById(R.id.orderCartGameTotal)

                vOrderCartGameTotal.setTypeface(null, Typeface.BOLD);

                // The date total is formatted by Common.formatNumber, which hands its result to a
                // callback holding this footer's TextView.
                Common().formatNumber(totalgrid, HistoryResultLoadTicketsTotalCallback(vOrderCartGameTotal))
                vFooter.layoutParams = lparam
                // The footer is a child of gridAllGames, so in company mode it is hidden along
                // with the per-game grid.
                gridAllGames.addView(vFooter)

                //main
                grdOrderCartDate.addView(vOrderCartDates)

                // Moves to the next date's entries in the per-date lists.
                countTotalGame++
            }
            //foreach loop foot
            var order_cart_game_total: String = ""
            //write final total
            var footcount = 0
            for (totalthis in totalpergame){
                val gameCode = orderCartHeaderGame?.get(footcount)?.code
                if (totalthis != 0.0) {
                    if (order_cart_game_total.equals("")) {
                        order_cart_game_total = "$gameCode#$totalthis"
                    } else {
                        order_cart_game_total += " $gameCode#$totalthis"
                    }
                }
                footcount++
            }
            // The entry row goes into whichever container was chosen above for this entry's type.
            orderCartList.addView(vCartNumber)
            count_local++
        }



        // orderCartList now points to the container of the last entry processed, or the default
        // list when listCart is empty; with no entries both flags stay true and the last check
        // shows the default list holding only its header.
        if(cartDefaultEmpty){
            orderCartList.visibility = View.GONE
        }else{
            orderCartList.visibility = View.VISIBLE
        }
        if(cartTotoEmpty){
            // The toto list is looked up by id here, so its visibility depends only on
            // cartTotoEmpty.
            val totoCartList : LinearLayout = findViewById(R.id.buyTicketListCartToto)
            totoCartList.visibility = View.GONE
        }else{
            val totoCartList : LinearLayout = findViewById(R.id.buyTicketListCartToto)
            totoCartList.visibility = View.VISIBLE
        }

        if(cartDefaultEmpty && cartTotoEmpty){
            orderCartList.visibility = View.VISIBLE
        }
    }

    fun loadTicketVoid(){
        // Only "yes" opens the password modal; the void request itself starts later from
        // keyinPasswordButton through doTicketVoid.
        val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this@HistoryResult)
        var msg = resources.getString( R.string.alert_are_you_sure_want_to_cancel_this_data )

        // With the initial field values the two paths differ, so the cancel wording is shown; the
        // delete wording appears only when the fields hold the same path.
        if(apiurl_void.equals(apiurl_delete)){
            msg = resources.getString( R.string.alert_are_you_sure_want_to_delete_this_data )
        }

        alertDialog.setTitle(resources.getString( R.string.default_warning )+"!!!")
        alertDialog.setMessage(msg)
        alertDialog.setPositiveButton(resources.getString( R.string.default_yes )) { _, _ ->
            Common().loadShowModalPassword(this@HistoryResult, animShowGlobal)
        }
        alertDialog.setNegativeButton(resources.getString( R.string.default_no)) { dialog, _ ->
            dialog.cancel()
        }
        val alert: AlertDialog = alertDialog.create()
        alert.show()
    }

    fun doTicketVoid(){
        //progress
        val progressbar: RelativeLayout = findViewById(R.id.historyResultWrapperProgressBar)
        // The spinner is shown before the password check is sent.
        progressbar.visibility  = View.VISIBLE
        val password = findViewById<TextView>(R.id.keyinPasswordText)
        // The typed text is sent as it is, including when empty.
        val pass = password.text.toString()

        val call = RetrofitClient.getInstance().api
            .checkPasswordLogin(
                SharedPrefManager.getInstance(this@HistoryResult).user.token,
                GlobalData().device,
                GlobalData().appversion,
                GlobalData().passkey,
                getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang", "en"),
                pass
            )
        // The void goes ahead only after the server accepts the typed password. The callback
        // receives the field to clear it when the password is refused.
        call.enqueue(HistoryResultDoTicketVoidCallback(this@HistoryResult, password))
    }

    @SuppressLint("SetTextI18n")
    fun checkLogin(){
        // Captured so the anonymous callback below can refer to the activity, since inside it this
        // is the callback object.
        val activity: Activity = this
        val progressbar: RelativeLayout = findViewById(R.id.historyResultWrapperProgressBar)

        progressbar.visibility  = View.VISIBLE
        // A stored user id of "0" means no logged-in user: no request is made and the screen goes
        // straight to Login.
        if (!SharedPrefManager.getInstance(activity).user.id.toString().equals("0")){
            //alert data
            val call : Call<LoginCheckResponse> = RetrofitClient.getInstance().api
                .checkLogin(
                    SharedPrefManager.getInstance(activity).user.token,
                    GlobalData().device,
                    GlobalData().appversion,
                    GlobalData().passkey,
                    getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang", "en")
                )
            call.enqueue(object: Callback<LoginCheckResponse> {
                override fun onResponse(call: Call<LoginCheckResponse>, response: Response<LoginCheckResponse>) {
                    val res = response.body()
                    progressbar.visibility = View.INVISIBLE
                    // A reply without a body (an HTTP error) is treated as a network failure: only
                    // the spinner is hidden. A negative status means the session was rejected, so
                    // the cart session and stored user are wiped before returning to Login.
                    if((res?.data ?: return).status < 0){
                        set_timer = "off"
                        val sharedpreferences = getSharedPreferences("Setting", Context.MODE_PRIVATE)
                        val editor = sharedpreferences.edit()
                        editor.putString("cart_session_id", "")
                        editor.apply()

                        SharedPrefManager.getInstance(activity).clear()
                        Toast.makeText(activity, res?.data?.msg, Toast.LENGTH_LONG).show()

                        val intent = Intent(activity, Login::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                    }else{
                        // Any app version mismatch, including a reply with no version, sends the
                        // user to Download with the reply's link and version, and finish closes
                        // this screen.
                        if(res?.data?.appversion != GlobalData().appversion){
                            set_timer = "off"
                            val intent = Intent(activity, Download::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            intent.putExtra("ResultDownloadUrl", res?.data?.link)
                            intent.putExtra("ResultDownloadVersion", res?.data?.appversion)
                            startActivity(intent)
                            finish()
                        }else{
                            // Saves the refreshed user data together with the token already
                            // stored, then reloads the report, so every successful login check
                            // redraws the page.
                            SharedPrefManager.getInstance(applicationContext).saveUser(res?.data?.data, SharedPrefManager.getInstance(activity).user.token)
                            loadReport()
                        }
                    }
                }
                // On a network failure only the spinner is hidden and nothing is reloaded.
                override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                    progressbar.visibility = View.INVISIBLE
                }
            })
        }else{
            // "off" keeps onPause from scheduling a session clear during this redirect.
            set_timer = "off"
            progressbar.visibility  = View.INVISIBLE
            //redirect
            val intent = Intent(this, Login::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }

    }

    fun loadNotification(){
        // The interval comes from GlobalData in milliseconds, the unit Timer takes.
        var timer_backprocess_interval = GlobalData().timer_backprocess
        // Called on every resume, so the earlier polling is stopped first; a new Timer is created
        // because a cancelled one cannot schedule again.
        timer_backprocess.cancel()
        timer_backprocess = Timer()
        // The first poll runs at once (delay 0), then once per interval; run executes on the
        // Timer's background thread, not the UI thread.
        timer_backprocess.scheduleAtFixedRate(object : TimerTask(){
            override fun  run() {
                Common().callNotification(this@HistoryResult)
            }
        }, 0, timer_backprocess_interval)
        val getNotificationView = findViewById<Button>(R.id.notificationView)
        // Opening notifications marks the exit as deliberate and replaces the task with Transfer.
        getNotificationView.setOnClickListener {
            set_timer = "off"
            val intent = Intent(this, Transfer::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }
    }


    fun loadRebuy(){

        // Gson writes each list as JSON text; nested lists become nested arrays.
        val gson = Gson()
        var serialized_cart = ""
        var serialized_cart_uuid = ""
        var serialized_company = ""
        var serialized_date_game = ""
        var serialized_date_game_so = ""
        var serialized_date_company = ""
        var serialized_date_company_game = ""
        var serialized_date_game_type = ""
        var serialized_date_game_format_type = ""
        var serialized_draw_date = ""
        var serialized_company_type = ""
        var serialized_company_note = ""
        var serialized_date_note = ""

        serialized_cart = gson.toJson(listCart)
        serialized_cart_uuid = gson.toJson(listCartUUID)
        serialized_company = gson.toJson(listCartCompany)
        serialized_date_game = gson.toJson(listCartDateGame)
        serialized_date_game_so = gson.toJson(listCartDateGameSO)
        serialized_date_company = gson.toJson(listCartDateCompany)
        serialized_date_company_game = gson.toJson(listCartDateCompanyGame)
        serialized_date_game_type = gson.toJson(listCartCompanyGameType)
        serialized_date_game_format_type = gson.toJson(listCartCompanyGameFormatType)
        // The draw dates from listCartDrawDate, not listCartDate, are what is stored under the key
        // "listCartDateJson".
        serialized_draw_date = gson.toJson(listCartDrawDate)
        serialized_date_note = gson.toJson(listCartDateNote)


        // One "default" company type and one "default" note per cart entry; both lists are
        // appended to, not cleared, before they are written.
        for (i in listCart) {
            listCartCompanyType.add("default")
            listCartCompanyNote.add("default")
        }
        serialized_company_type = gson.toJson(listCartCompanyType)
        serialized_company_note = gson.toJson(listCartCompanyNote)


        // Written to the "Cart" preferences with apply, which updates the in-memory values at once
        // and writes to disk in the background, before BuyTicket starts.
        val sharedpreferences = getSharedPreferences("Cart", Context.MODE_PRIVATE)
        val editor = sharedpreferences.edit()
        editor.putString("listCartJson", serialized_cart)
        editor.putString("listCartUUIDJson", serialized_cart_uuid)
        editor.putString("listCartCompanyJson", serialized_company)
        editor.putString("listCartDateJson", serialized_draw_date)
        editor.putString("listCartDateGameJson", serialized_date_game)
        editor.putString("listCartDateGameSOJson", serialized_date_game_so)
        editor.putString("listCartDateCompanyJson", serialized_date_company)
        editor.putString("listCartDateCompanyGameJson", serialized_date_company_game)
        editor.putString("listCartCompanyTypeJson", serialized_company_type)
        editor.putString("listCartCompanyGameTypeJson", serialized_date_game_type)
        editor.putString("listCartCompanyNoteJson", serialized_company_note)
        editor.putString("listCartDateNoteJson", serialized_date_note)
        editor.putString("listCartCompanyGameFormatTypeJson", serialized_date_game_format_type)
        editor.apply()

        // "off" keeps onPause from scheduling a session clear while moving to BuyTicket.
        set_timer = "off"
        val intent = Intent(this@HistoryResult, BuyTicket::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    fun callRefresh(){
        findViewById<SwipeRefreshLayout>(R.id.swipe_container).setProgressBackgroundColorSchemeColor(ContextCompat.getColor(this, R.color.colorPrimary))
        findViewById<SwipeRefreshLayout>(R.id.swipe_container).setColorSchemeColors(ContextCompat.getColor(this, R.color.colorPrimaryDark))
        // Pull-to-refresh reruns checkLogin, which reloads the report on success; the swipe
        // indicator is stopped at once because the page's own spinner shows progress.
        findViewById<SwipeRefreshLayout>(R.id.swipe_container).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh(){
                checkLogin()
                findViewById<SwipeRefreshLayout>(R.id.swipe_container).isRefreshing = false
            }
        })
    }

    ///////////////////////////
    //BOTTOM NAV BAR ACTION
    private val mOnNavigationItemSelectedListener: BottomNavigationView.OnNavigationItemSelectedListener = HistoryResultNavigationListener(this)
    //BOTTOM NAV BAR ACTION
    ///////////////////////////

    override fun onPause() {
        super.onPause()
        // Polling stops while paused; onResume restarts it through loadNotification.
        timer_backprocess.cancel()
        val timer_interval = GlobalData().timer_interval
        // Unless the exit was deliberate ("off"), clearing the stored user is scheduled after
        // timer_interval; "on" lets onResume cancel it when the screen returns first.
        if(!set_timer.equals("off")){
            set_timer = "on"

            //clear the session once the activity stays paused past the interval
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // Runs on the Timer's background thread once the interval passes with the
                    // screen still paused.
                    SharedPrefManager.getInstance(this@HistoryResult).clear()
                }
            }, timer_interval)
        }
    }


    companion object {
        /**
         * Companion fields are shared by every instance; each onCreate reloads them, and they are
         * passed to Common when the password modal opens or closes.
         */
        var animShowGlobal : Animation? = null;
        var animHideGlobal : Animation? = null;

        // btPrint stays private; the bottom navigation listener and its print callbacks reach it here.
        @JvmStatic
        fun getBtPrint(historyResult: HistoryResult): BtPrint = historyResult.btPrint

        /**
         * Lets code outside this class replace the printer object held in the private btPrint
         * field.
         */
        @JvmStatic
        fun setBtPrint(historyResult: HistoryResult, btPrint: BtPrint) {
            historyResult.btPrint = btPrint
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here also drops a session clear still pending from onPause.
        timer.cancel()
    }
}
