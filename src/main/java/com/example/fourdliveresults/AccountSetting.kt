/*
 * Runs the downline settings screen. It pages through downline accounts from a JSON list endpoint,
 * shows the prize-package grids and commission caps that arrive with the list, and sends two kinds
 * of edits for the account held in the companion's account_id: the three taking percentages, and
 * the chosen prize amounts. Button listeners set up in onCreate call loadSetting, saveSetting and
 * savePrize, which each raise the progress overlay, enqueue a Retrofit call and update views in
 * the callback. When a save succeeds, it calls checkSearching and then loadSetting, so the list
 * restarts at its first page. apiurl is the shared paging cursor: checkSearching resets it, and
 * each successful page replaces it with the server's next_url. The set_timer string links the
 * lifecycle methods: onPause schedules a delayed clear of the stored user unless the value is
 * "off", and onResume cancels that clear and runs checkLogin, which can send the user to Login or
 * Download.
 */
package com.example.fourdliveresults

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.functions.BuildInflater
import com.example.fourdliveresults.functions.EventKeyboard
import com.example.fourdliveresults.functions.GridItemPrizes
import com.example.fourdliveresults.functions.GridViewDrawDate
import com.example.fourdliveresults.models.AccountListResponse
import com.example.fourdliveresults.models.LoginCheckResponse
import com.example.fourdliveresults.models.RegisterResponse
import com.example.fourdliveresults.storage.SharedPrefManager
import com.google.gson.Gson

import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AccountSetting : AppCompatActivity() {
    /**
     * State in the companion is shared by every instance of this screen and outlives it. An
     * account_id of 0 means no downline has been chosen, and both save methods reject that before
     * any request. saveSetting sends the three taking values exactly as they are stored here.
     */
    companion object{
        var position_taking: Double=0.toDouble()
        var gdl_taking: Double=0.toDouble()
        var lotto_taking: Double=0.toDouble()
        var account_id: Int?=0
        /**
         * The caps default to 100 and are replaced by the server's commission strings on each load
         * made with resetData true.
         */
        var max_position_taking: Double=100.toDouble()
        var max_gdl_taking: Double=100.toDouble()
        var max_lotto_taking: Double=100.toDouble()
        var listCommissions: ArrayList<String> =  ArrayList<String>()
        var listGDLCommissions: ArrayList<String> =  ArrayList<String>()
        var listLottoCommissions: ArrayList<String> =  ArrayList<String>()
    }
    //timer
    var set_timer:String=""
    /**
     * set_timer takes three values. It is "" when nothing is pending, and "on" once onPause has
     * scheduled the delayed clear on this timer. It is "off" when the screen is being left on
     * purpose, which stops any further scheduling.
     */
    var timer= Timer()
    /**
     * defaultApiUrl is the first-page path. apiurl is the path actually requested: it starts equal
     * to defaultApiUrl, moves to next_url after each successful page and is reset by
     * checkSearching.
     */
    var defaultApiUrl: String="/accounts/list_downline.json"
    var apiurl: String="/accounts/list_downline.json"
    /**
     * Wires every listener and does the first load. The action bar is hidden, so the toolbar is
     * used only for its navigation arrow.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_setting)
        getSupportActionBar()?.hide()
        //set header title
        findViewById<TextView>(R.id.topbarTitle).setText(resources.getString(R.string.menu_setting))
        //header back button
        val toolbar: Toolbar = findViewById<Toolbar>(R.id.tool_bar)
        // The toolbar arrow takes the same exit path as the back key, including turning the timer
        // off.
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        // First load with the default arguments: it clears the rows, rebuilds the prize grids and
        // caps, and fetches from apiurl, which still equals the first-page path here.
        loadSetting()

        //Load More
        findViewById<Button>(R.id.accountListLoadMore).setOnClickListener {
            // This keeps the current rows, prize grids and caps and fetches from apiurl. By this
            // point apiurl holds the next_url returned with the previous page.
            loadSetting(loadMore=true, resetData=false)
        }

        //Search
        findViewById<ImageView>(R.id.settingAccountBtnSearch).setOnClickListener {
            // checkSearching must run first because it resets apiurl to the first page. Otherwise
            // the new keyword would be sent to a next_url left over from an earlier search.
            checkSearching()
            loadSetting()
        }

        //Save Setting
        findViewById<Button>(R.id.settingButton).setOnClickListener {
            saveSetting()
        }

        // Sends the prize amounts picked in the grids, while settingButton above sends the three
        // taking percentages.
        findViewById<Button>(R.id.settingPrizeBtn).setOnClickListener {
            savePrize()
        }

        //Hide search function
        findViewById<ImageView>(R.id.accountListSearchClose).setOnClickListener {
            // Closing the search panel only hides it; the keyword and the rows already loaded
            // stay.
            val layout =  findViewById<RelativeLayout>(R.id.accountListWrapperSearch)
            layout.visibility = View.GONE
        }

        //Show Downline Picker
        findViewById<Button>(R.id.settingAccountPicker).setOnClickListener {
            // The downline picker is the search panel itself, shown over the page.
            val layout =  findViewById<RelativeLayout>(R.id.accountListWrapperSearch)
            layout.visibility = View.VISIBLE
        }

        //Set Clear Button
        findViewById<ImageView>(R.id.accountListClear).setOnClickListener {
            // Clearing the keyword and reloading returns the list to the unfiltered first page and
            // hides the clear icon.
            findViewById<EditText>(R.id.settingAccountKeyword).setText("")
            checkSearching()
            loadSetting()
        }

        //Show Position Taking
        findViewById<Button>(R.id.buttonPackage).setOnClickListener {
            // The two tab buttons switch between the commission panel with its warning and the
            // prize panel. They also swap filled and outlined styles so the active tab stands out.
            findViewById<LinearLayout>(R.id.settingPrizeWrapper).visibility=View.GONE
            findViewById<LinearLayout>(R.id.historyWarning).visibility=View.VISIBLE
            findViewById<LinearLayout>(R.id.settingCommissionWrapper).visibility=View.VISIBLE

            findViewById<Button>(R.id.buttonPackage).setBackgroundResource(R.drawable.button)
            findViewById<Button>(R.id.buttonPackage).setTextColor(ContextCompat.getColor(this, R.color.colorWhite))

            findViewById<Button>(R.id.buttonGdLotto).setBackgroundResource(R.drawable.border_box)
            findViewById<Button>(R.id.buttonGdLotto).setTextColor(ContextCompat.getColor(this,R.color.colorBlack))
        }

        //Show GD Lotto Taking
        findViewById<Button>(R.id.buttonGdLotto).setOnClickListener {
            findViewById<LinearLayout>(R.id.historyWarning).visibility=View.GONE
            findViewById<LinearLayout>(R.id.settingCommissionWrapper).visibility=View.GONE
            findViewById<LinearLayout>(R.id.settingPrizeWrapper).visibility=View.VISIBLE

            findViewById<Button>(R.id.buttonPackage).setBackgroundResource(R.drawable.border_box)
            findViewById<Button>(R.id.buttonPackage).setTextColor(ContextCompat.getColor(this,R.color.colorBlack))

            findViewById<Button>(R.id.buttonGdLotto).setBackgroundResource(R.drawable.button)
            findViewById<Button>(R.id.buttonGdLotto).setTextColor(ContextCompat.getColor(this,R.color.colorWhite))
        }
    }

    /**
     * Routes up navigation through onBackPressed, so both paths stop the timer and restart
     * Account.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        // Marking the timer off makes the onPause that follows skip scheduling the delayed clear
        // of the stored user.
        set_timer="off"
        val imm = EventKeyboard()
        // The window token comes from the focused view, and null is passed when nothing has focus.
        imm.closeKeyboard(this, currentFocus?.windowToken)
        val intent = Intent(this, Account::class.java)
        // NEW_TASK with CLEAR_TASK starts Account as the root of a fresh task, which removes this
        // screen. The default back handling is never called here.
        intent.flags=Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    /**
     * Prepares a fresh search: it hides the keyboard, rewinds the paging cursor and shows the
     * clear icon only while the keyword box has text. It does not fetch anything; callers follow
     * it with loadSetting.
     */
    fun checkSearching(){
        //close keyboard
        val imm = EventKeyboard()
        imm.closeKeyboard(this, findViewById<LinearLayout>(R.id.accountListWrapperBox)?.windowToken)

        val search=findViewById<EditText>(R.id.settingAccountKeyword).text.toString()

        // Rewinding here keeps a new keyword from being sent to a later page of the previous
        // results.
        apiurl=defaultApiUrl

        if(search!=""){
            findViewById<ImageView>(R.id.accountListClear).visibility=View.VISIBLE
        }else{
            findViewById<ImageView>(R.id.accountListClear).visibility=View.GONE
        }
    }

    /**
     * loadMore=false clears the downline rows before the request goes out. resetData=false
     * skips rebuilding the prize grids and the commission caps, so only the downline list is
     * refreshed.
     */
    fun loadSetting(loadMore:Boolean=false, resetData:Boolean=true){
        if(loadMore==false) {
            (findViewById<View>(R.id.accountDownlineWrapper) as LinearLayout).removeAllViews()
        }

        // Each request resets the view. The not-found message is hidden, the list is shown, the
        // progress overlay is raised and the load-more bar stays invisible until the reply decides
        // whether another page exists.
        findViewById<LinearLayout>(R.id.accountListResult).visibility=View.GONE
        findViewById<LinearLayout>(R.id.accountListGrid).visibility=View.VISIBLE
        findViewById<RelativeLayout>(R.id.settingLayoutProgressBar).visibility=View.VISIBLE
        findViewById<LinearLayout>(R.id.accountListWrapperLoadMore).visibility=View.INVISIBLE

        // The keyword is read again for every page, so load-more requests use whatever text is in
        // the box at that moment.
        var search =findViewById<EditText>(R.id.settingAccountKeyword).text.toString()
        // Every call on this screen sends the same set of values. These are the stored user's
        // token; the device, app version and passkey from GlobalData; and the language saved under
        // My_Lang in the Setting preferences, which falls back to "en".
        RetrofitClient.getInstance().api.accountList(
            apiurl,
            SharedPrefManager.getInstance(this).user.token,
            GlobalData().device,
            GlobalData().appversion,
            GlobalData().passkey,
            getSharedPreferences("Setting", 0).getString("My_Lang","en"),
            search
        ).enqueue(object : Callback<AccountListResponse> {
            override fun onResponse(call: Call<AccountListResponse>, response: Response<AccountListResponse>) {
                val resp =  response.body()

                // The overlay is hidden before the status is checked, so it clears on both the
                // success and error branches.
                findViewById<RelativeLayout>(R.id.settingLayoutProgressBar).visibility=View.INVISIBLE

                // Any status other than 1, including a missing body, ends up in the toast branch.
                // In that case the server's message is shown, or an empty one if the body is null.
                if(resp?.data?.status==1){
                    // result is the number of downline rows in this page. Since i stays 0, the
                    // test further down simply asks whether the page has any rows.
                    val result=  resp.data?.data?.size!!
                    var i: Int = 0

                    // Only full loads rebuild the prize grids and caps. The refresh after a save
                    // passes false, so amounts chosen in the spinners are not replaced.
                    if(resetData==true) {
                        // The main prize grid has no wrapper to hide, so an empty package leaves
                        // whatever adapter it already had. The other two grids are shown or hidden
                        // along with their data.
                        if(!resp?.data?.`package`.isNullOrEmpty()){
                            //Initiate Adapter
                            val myGridAdapter = GridItemPrizes(this@AccountSetting, resp?.data?.`package`!!,true)
                            findViewById<GridViewDrawDate>(R.id.prizeGrid).adapter = myGridAdapter
                        }

                        // Wrapper visibility matters later, because savePrize reads the GD Lotto
                        // and Lotto grids only while their wrappers are visible.
                        if(!resp?.data?.packageGDL.isNullOrEmpty()){
                            findViewById<LinearLayout>(R.id.prizeGdLottoWrapper).visibility=View.VISIBLE
                            //Initiate Adapter
                            val myGridAdapter = GridItemPrizes(this@AccountSetting, resp?.data?.packageGDL!!,true)
                            findViewById<GridViewDrawDate>(R.id.prizeGdLottoGrid).adapter = myGridAdapter
                        }else{
                            findViewById<LinearLayout>(R.id.prizeGdLottoWrapper).visibility=View.GONE
                        }

                        if(!resp?.data?.packageLotto.isNullOrEmpty()){
                            findViewById<LinearLayout>(R.id.prizeLottoWrapper).visibility=View.VISIBLE
                            //Initiate Adapter
                            val myGridAdapter = GridItemPrizes(this@AccountSetting,resp?.data?.packageLotto!!,true)
                            findViewById<GridViewDrawDate>(R.id.prizeLottoGrid).adapter = myGridAdapter
                        }else{
                            findViewById<LinearLayout>(R.id.prizeLottoWrapper).visibility=View.GONE
                        }

                        // The caps arrive as strings and are parsed to doubles. For example, "80"
                        // becomes 80.0, and the label below then reads " / 80.0%".
                        max_position_taking=java.lang.Double.parseDouble(resp?.data?.commission)
                        max_gdl_taking=java.lang.Double.parseDouble(resp?.data?.gdl_commission)
                        max_lotto_taking=java.lang.Double.parseDouble(resp?.data?.lotto_commission)

                        findViewById<TextView>(R.id.settingCommission).setText(" / " + max_position_taking + "%")
                        findViewById<TextView>(R.id.settingGdlCommission).setText(" / " + max_gdl_taking + "%")
                        findViewById<TextView>(R.id.settingLottoCommission).setText(" / " + max_lotto_taking + "%")

                    }

                    // A page with rows, or any load-more reply, goes through the rendering branch.
                    // A load-more page with zero rows still goes through it with an empty list.
                    // For a first load with zero rows, the not-found message replaces the list
                    // instead.
                    if(result>i||loadMore==true){
                        // A non-empty next_url shows the load-more bar and becomes the cursor for
                        // the next press. An empty one keeps the bar hidden and leaves apiurl on
                        // the page just loaded.
                        if(resp?.data?.next_url!=""){
                            findViewById<LinearLayout>(R.id.accountListWrapperLoadMore).visibility=View.VISIBLE
                            apiurl=resp.data?.next_url!!
                        }else{
                            findViewById<LinearLayout>(R.id.accountListWrapperLoadMore).visibility=View.INVISIBLE
                        }
                        //Build Inflater
                        BuildInflater().ListDownline(this@AccountSetting,resp?.data?.data!!)
                    }else{
                        // Shown only when a fresh load returns zero rows.
                        findViewById<TextView>(R.id.accountListResultTxt).setText("Downline Not Found")
                        findViewById<LinearLayout>(R.id.accountListResult).visibility=View.VISIBLE
                        findViewById<LinearLayout>(R.id.accountListGrid).visibility=View.GONE
                    }
                }else{
                    //Throw Error
                    Toast.makeText(this@AccountSetting, resp?.data?.msg ?: "", Toast.LENGTH_SHORT).show()
                }
            }

            // After a network failure, the load-more bar stays invisible as it was set before the
            // request. Paging can then only resume through a search or a clear, both of which
            // restart at the first page.
            override fun onFailure(call: Call<AccountListResponse>, t: Throwable) {
                Toast.makeText(this@AccountSetting, t?.message, Toast.LENGTH_SHORT).show()
                findViewById<RelativeLayout>(R.id.settingLayoutProgressBar).visibility=View.INVISIBLE
            }
        })
    }

    /**
     * Sends the three taking percentages held in the companion for account_id. Nothing is sent
     * until a downline has been chosen.
     */
    fun saveSetting(){
        if(account_id==0){
            Toast.makeText(
                this,
                "Please select account downline",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        findViewById<RelativeLayout>(R.id.settingLayoutProgressBar).visibility=View.VISIBLE

        // position_taking, gdl_taking and lotto_taking are sent as stored; this method does not
        // read them from the input fields.
        RetrofitClient.getInstance().api.editSetting(
            SharedPrefManager.getInstance(this).user.token,
            GlobalData().device,
            GlobalData().appversion,
            GlobalData().passkey,
            getSharedPreferences("Setting", 0).getString("My_Lang","en"),
            account_id,
            position_taking,
            gdl_taking,
            lotto_taking
        ).enqueue(object : Callback<RegisterResponse> {
            override fun onResponse(call: Call<RegisterResponse>, response: Response<RegisterResponse>) {
                val resp =  response.body()

                findViewById<RelativeLayout>(R.id.settingLayoutProgressBar).visibility=View.GONE

                // Only status 1 counts as saved. Any other status, or a missing body, shows the
                // server's message or an empty toast.
                if(resp?.data?.status==1) {
                    //Refresh Listing Page
                    var toast = Toast.makeText(
                        this@AccountSetting,
                        resp?.data?.msg,
                        Toast.LENGTH_LONG
                    )
                    // The toast is tinted with the accent colour and white text to mark success.
                    // Each step uses safe calls, so the styling is skipped when the toast has no
                    // view.
                    val view = toast.view
                    // Gets the actual oval background of the Toast then sets the colour filter
                    view?.background?.setColorFilter(
                        resources?.getColor(R.color.colorAccent)!!,
                        PorterDuff.Mode.SRC_IN
                    )
                    // Gets the TextView from the Toast so it can be editted
                    val text = view?.findViewById<TextView>(android.R.id.message)
                    // Sets the text color of toast
                    text?.setTextColor(resources?.getColor(R.color.colorWhite)!!)
                    toast.show()
                    // After a save, the list restarts at the first page with the current keyword
                    // but without resetData, so the prize grids and caps are left as they are.
                    checkSearching()
                    loadSetting(loadMore=false,resetData=false)
                }else{
                    Toast.makeText(
                        this@AccountSetting,
                        resp?.data?.msg ?: "",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            override fun onFailure(call: Call<RegisterResponse>, t: Throwable) {
                Toast.makeText(this@AccountSetting, t?.message, Toast.LENGTH_LONG).show()
                findViewById<RelativeLayout>(R.id.settingLayoutProgressBar).visibility=View.GONE
            }
        })
    }

    /**
     * Collects the prize items from up to three grids into four lists and sends them as JSON for
     * account_id.
     */
    fun savePrize(){
        if(account_id==0){
            Toast.makeText(
                this,
                "Please select account downline",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        findViewById<RelativeLayout>(R.id.settingLayoutProgressBar).visibility=View.VISIBLE

        // The four lists stay index-aligned: position n in each list describes the same item, as
        // its amount, game id, prize type and package id.
        var listAmount=ArrayList<String>()
        var listGame=ArrayList<String>()
        var listPrizeType=ArrayList<String>()
        var listPackage=ArrayList<String>()

        // The main prize grid is always read; the other two are read only while their wrappers are
        // visible.
        val mGDList = findViewById<GridViewDrawDate>(R.id.prizeGrid)
        var aViewCount: Int = mGDList.childCount
        var aInnerRow: View
        var aInnerColumn: View
        var aInnerRowLinear: GridViewDrawDate
        var aInnerColumnLinear: GridViewDrawDate
        var aInnerRowCount: Int = 0
        var aInnerColumnCount: Int = 0
        var aInnerLinearRow: View
        // This walks three nested levels: grid row, then prizeAmountGrid columns, then
        // prizeAmountPriceGrid items. Each item must contain all four views, or the cast fails.
        for (i in 0..(aViewCount - 1)) {
            //row
            aInnerRow = mGDList.getChildAt(i)

            aInnerRowLinear = aInnerRow.findViewById<View>(R.id.prizeAmountGrid) as GridViewDrawDate
            aInnerRowCount = aInnerRowLinear.childCount
            for (j in 0..(aInnerRowCount - 1)) {
                //column
                aInnerColumn = aInnerRowLinear.getChildAt(j)

                aInnerColumnLinear = aInnerColumn.findViewById<View>(R.id.prizeAmountPriceGrid) as GridViewDrawDate
                aInnerColumnCount = aInnerColumnLinear.childCount
                for (k in 0..(aInnerColumnCount - 1)) {
                    //items
                    aInnerLinearRow = aInnerColumnLinear.getChildAt(k)
                    val mSpinner: Spinner = aInnerLinearRow.findViewById<View>(R.id.prizeAmountPrice) as Spinner
                    val mGameId: TextView = aInnerLinearRow.findViewById<View>(R.id.prizeGameId) as TextView
                    val mPrizeType: TextView = aInnerLinearRow.findViewById<View>(R.id.prizeType) as TextView
                    val mPackageId: TextView = aInnerLinearRow.findViewById<View>(R.id.prizePackageId) as TextView
                    var game_id=mGameId.text.toString()
                    var package_id=mPackageId.text.toString()
                    // Items whose game id or package id reads "0" are left out of all four lists
                    // together, which keeps the lists aligned. For example, items (game 5, package
                    // 2, amount 10) and (game 0, package 2, amount 20) yield ["10"], ["5"],
                    // [type], ["2"].
                    if(game_id!="0"&&package_id!="0") {
                        // The amount is the spinner's selected item, converted to text.
                        listAmount.add(mSpinner.selectedItem.toString())
                        listGame.add(game_id)
                        listPrizeType.add(mPrizeType.text.toString())
                        listPackage.add(package_id)
                    }
                }
            }
        }

        //GD Lotto Package
        if(findViewById<LinearLayout>(R.id.prizeGdLottoWrapper).visibility==View.VISIBLE) {
            // Same three-level walk as the main grid, appending to the same lists, so GD Lotto
            // items follow the main grid's items.
            val mGDList = findViewById<GridViewDrawDate>(R.id.prizeGdLottoGrid)
            var aViewCount: Int = mGDList.childCount
            var aInnerRow: View
            var aInnerColumn: View
            var aInnerRowLinear: GridViewDrawDate
            var aInnerColumnLinear: GridViewDrawDate
            var aInnerRowCount: Int = 0
            var aInnerColumnCount: Int = 0
            var aInnerLinearRow: View
            for (i in 0..(aViewCount - 1)) {
                //row
                aInnerRow = mGDList.getChildAt(i)

                aInnerRowLinear = aInnerRow.findViewById<View>(R.id.prizeAmountGrid) as GridViewDrawDate
                aInnerRowCount = aInnerRowLinear.childCount
                for (j in 0..(aInnerRowCount - 1)) {
                    //column
                    aInnerColumn = aInnerRowLinear.getChildAt(j)

                    aInnerColumnLinear =
                            aInnerColumn.findViewById<View>(R.id.prizeAmountPriceGrid) as GridViewDrawDate
                    aInnerColumnCount = aInnerColumnLinear.childCount
                    for (k in 0..(aInnerColumnCount - 1)) {
                        //items
                        aInnerLinearRow = aInnerColumnLinear.getChildAt(k)
                        val mSpinner: Spinner = aInnerLinearRow.findViewById<View>(
                            R.id.prizeAmountPrice
                        ) as Spinner
                        val mGameId: TextView = aInnerLinearRow.findViewById<View>(R.id.prizeGameId) as TextView
                        val mPrizeType: TextView = aInnerLinearRow.findViewById<View>(
                            R.id.prizeType
                        ) as TextView
                        val mPackageId: TextView = aInnerLinearRow.findViewById<View>(
                            R.id.prizePackageId
                        ) as TextView
                        var game_id = mGameId.text.toString()
                        var package_id = mPackageId.text.toString()
                        if (game_id != "0" && package_id != "0") {
                            listAmount.add(mSpinner.selectedItem.toString())
                            listGame.add(game_id)
                            listPrizeType.add(mPrizeType.text.toString())
                            listPackage.add(package_id)
                        }
                    }
                }
            }
        }

        //Lotto Game Package
        if(findViewById<LinearLayout>(R.id.prizeLottoWrapper).visibility==View.VISIBLE){
            // Lotto items are appended last, and the server receives one combined list covering
            // all three grids.
            val mGDList = findViewById<GridViewDrawDate>(R.id.prizeLottoGrid)
            var aViewCount: Int = mGDList.childCount
            var aInnerRow: View
            var aInnerColumn: View
            var aInnerRowLinear: GridViewDrawDate
            var aInnerColumnLinear: GridViewDrawDate
            var aInnerRowCount:Int = 0
            var aInnerColumnCount:Int = 0
            var aInnerLinearRow: View
            for (i in 0..(aViewCount-1) ) {
                //row
                aInnerRow=mGDList.getChildAt(i)

                aInnerRowLinear =
                    aInnerRow.findViewById<View>(R.id.prizeAmountGrid) as GridViewDrawDate
                aInnerRowCount = aInnerRowLinear.childCount
                for(j in 0..(aInnerRowCount-1) ){
                    //column
                    aInnerColumn=aInnerRowLinear.getChildAt(j)

                    aInnerColumnLinear =
                        aInnerColumn.findViewById<View>(R.id.prizeAmountPriceGrid) as GridViewDrawDate
                    aInnerColumnCount = aInnerColumnLinear.childCount
                    for(k in 0..(aInnerColumnCount-1) ){
                        //items
                        aInnerLinearRow=aInnerColumnLinear.getChildAt(k)
                        val mSpinner: Spinner = aInnerLinearRow.findViewById<View>(
                            R.id.prizeAmountPrice
                        ) as Spinner
                        val mGameId: TextView = aInnerLinearRow.findViewById<View>(R.id.prizeGameId) as TextView
                        val mPrizeType: TextView = aInnerLinearRow.findViewById<View>(
                            R.id.prizeType
                        ) as TextView
                        val mPackageId: TextView = aInnerLinearRow.findViewById<View>(
                            R.id.prizePackageId
                        ) as TextView
                        var game_id=mGameId.text.toString()
                        var package_id=mPackageId.text.toString()
                        if(game_id!="0"&&package_id!="0") {
                            listAmount.add(mSpinner.selectedItem.toString())
                            listGame.add(game_id)
                            listPrizeType.add(mPrizeType.text.toString())
                            listPackage.add(package_id)
                        }
                    }
                }
            }
        }

        RetrofitClient.getInstance().api.accountPackageGames(
            SharedPrefManager.getInstance(this).user.token,
            GlobalData().device,
            GlobalData().appversion,
            GlobalData().passkey,
            getSharedPreferences("Setting", 0).getString("My_Lang","en"),
            account_id.toString(),
            Gson().toJson(listAmount),
            Gson().toJson(listGame),
            Gson().toJson(listPrizeType),
            Gson().toJson(listPackage)
        ).enqueue(object : Callback<RegisterResponse> {
            override fun onResponse(call: Call<RegisterResponse>, response: Response<RegisterResponse>) {
                val resp =  response.body()

                findViewById<RelativeLayout>(R.id.settingLayoutProgressBar).visibility=View.GONE

                if(resp?.data?.status==1) {
                    //Refresh Listing Page
                    var toast = Toast.makeText(
                        this@AccountSetting,
                        resp?.data?.msg,
                        Toast.LENGTH_LONG
                    )
                    val view = toast.view
                    // Gets the actual oval background of the Toast then sets the colour filter
                    view?.background?.setColorFilter(
                        resources?.getColor(R.color.colorAccent)!!,
                        PorterDuff.Mode.SRC_IN
                    )
                    // Gets the TextView from the Toast so it can be editted
                    val text = view?.findViewById<TextView>(android.R.id.message)
                    // Sets the text color of toast
                    text?.setTextColor(resources?.getColor(R.color.colorWhite)!!)
                    toast.show()
                    // As in saveSetting, success restarts the list at the first page without
                    // rebuilding the prize grids, so the amounts just sent stay selected.
                    checkSearching()
                    loadSetting(loadMore=false,resetData=false)
                }else{
                    Toast.makeText(
                        this@AccountSetting,
                        resp?.data?.msg ?: "",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            override fun onFailure(call: Call<RegisterResponse>, t: Throwable) {
                // A failed request leaves the grids untouched, so the same selection can be sent
                // again.
                Toast.makeText(this@AccountSetting, t?.message, Toast.LENGTH_LONG).show()
                findViewById<RelativeLayout>(R.id.settingLayoutProgressBar).visibility=View.GONE
            }
        })
    }

    /**
     * Checks the stored session. With no logged-in user it goes straight to Login. Otherwise the
     * server's reply decides between logging out, forcing an update, refreshing the stored user or
     * warning about a bad reply.
     */
    fun checkLogin(){
        var context= this
        findViewById<RelativeLayout>(R.id.settingLayoutProgressBar).visibility=View.VISIBLE

        // A stored user id of 0 means there is no session, so no request is made.
        if(SharedPrefManager.getInstance(context).user.id.toString()=="0"){
            // Turning the timer off keeps the onPause caused by leaving from scheduling another
            // clear.
            set_timer="off"

            findViewById<RelativeLayout>(R.id.settingLayoutProgressBar).visibility=View.INVISIBLE

            //Intent
            val intent = Intent(this, Login::class.java)
            intent.flags=Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            return
        }

        RetrofitClient.getInstance().api.checkLogin(
            SharedPrefManager.getInstance(this).user.token,
            GlobalData().device,
            GlobalData().appversion,
            GlobalData().passkey,
            getSharedPreferences("Setting", 0).getString("My_Lang","en")
        ).enqueue(object : Callback<LoginCheckResponse> {
            override fun onResponse(call: Call<LoginCheckResponse>, response: Response<LoginCheckResponse>) {
                val respdata =  response.body()

                findViewById<RelativeLayout>(R.id.settingLayoutProgressBar).visibility=View.INVISIBLE

                // toString turns a missing version into the text "null", which the version check
                // below treats as absent.
                val appversion = respdata?.data?.appversion.toString()

                // A missing body or data counts as status 0, so such a reply gets the warning
                // below through its missing appversion.
                if((respdata?.data?.status ?: 0)<0){
                    // A negative status ends the session: the cart session id is blanked, the
                    // stored user is cleared and the server's message is shown before Login
                    // replaces the task.
                    set_timer="off"

                    //Remove Session
                    val editorx = getSharedPreferences("Setting", 0).edit()
                    editorx.putString("cart_session_id", "")
                    editorx.apply()

                    //SharedPrefManager
                    SharedPrefManager.getInstance(context).clear()

                    //Information
                    Toast.makeText(context, respdata?.data?.msg, Toast.LENGTH_LONG).show()

                    //Intent
                    val intent = Intent(context, Login::class.java)
                    intent.flags=Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                }else if(appversion!="" && appversion!="null"&& appversion!="NULL") {
                    // Any difference from the app's own version, not only a newer one, sends the
                    // user to Download with the link and version as extras.
                    if(respdata?.data?.appversion!=GlobalData().appversion){
                        set_timer="off"

                        //Intent
                        val intent = Intent(context, Download::class.java)
                        intent.flags=Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        intent.putExtra("ResultDownloadUrl", respdata?.data?.link)
                        intent.putExtra("ResultDownloadVersion", respdata?.data?.appversion)
                        startActivity(intent)
                        finish()
                    }else{
                        // Matching versions refresh the stored user from the reply while keeping
                        // the current token.
                        SharedPrefManager.getInstance(applicationContext).saveUser(respdata?.data?.data,SharedPrefManager.getInstance(context).user.token)
                    }
                }else {
                    // Reached when the reply has no usable version. The dialog cannot be dismissed
                    // by touching outside it, and OK only closes it, leaving the screen as it was.
                    val builder = AlertDialog.Builder(context)
                    builder.setTitle("Warning!!!")
                    builder.setMessage("Invalid request or lost connection. Please try again or restart applications.")
                    builder.setIcon(android.R.drawable.ic_dialog_alert)
                    builder.setPositiveButton("OK", DialogInterface.OnClickListener { dialog, id ->
                        dialog.cancel()
                    })
                    val alertDialog: AlertDialog = builder.create()
                    alertDialog.setCancelable(false)
                    alertDialog.show()
                }
            }

            // Network failures here are silent apart from hiding the overlay.
            override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                findViewById<RelativeLayout>(R.id.settingLayoutProgressBar).visibility=View.INVISIBLE
            }
        })
    }

    override fun onResume() {
        super.onResume()
        try {
            if (set_timer == "on") {
                // A cancelled java.util.Timer cannot schedule again, so a new one is made.
                // set_timer goes back to "" so the next pause schedules afresh.
                timer.cancel()
                timer = Timer()
                set_timer = ""
            }

            // checkLogin runs on every resume, including the first one after onCreate.
            checkLogin()
        }catch (e: Exception) {

        }
    }

    override fun onPause() {
        super.onPause()
        var context= this

        //Timer Interval
        var timer_interval=GlobalData().timer_interval
        // Unless the screen is being left on purpose, going to the background starts a countdown.
        // If onResume does not cancel it first, the stored user is cleared on the timer's own
        // thread.
        if(set_timer!="off") {
            set_timer = "on"
            timer.schedule(object : TimerTask() {
                override fun run() {
                    SharedPrefManager.getInstance(context).clear()
                }
            }, timer_interval)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling drops any pending clear, so it cannot run after this screen is gone.
        timer.cancel()
    }
}
