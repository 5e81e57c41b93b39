/*
 * Builds the app's list, cart and amount-grid screens by inflating row layouts into containers
 * found on the Activity passed in, then wires each row to click listeners, spinners, dialogs or
 * network calls. Cart and history screens nest views four levels deep: a block per bet type, a row
 * per bet number, a block per draw date, and one cell per total. Withdraw, invoice and transfer
 * lists follow one chain: a row spinner offers a prompt, detail and a delete-or-void entry, the
 * third entry opens a confirmation dialog, and confirming leads to a password check whose callback
 * is given the endpoint path. Amounts go through Common().formatNumber with an updater object
 * bound to the target view. The class holds no fields, so every call works only from its arguments
 * and the Activity's current views.
 */
package com.example.fourdliveresults.functions

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.example.fourdliveresults.AccountSetting
import com.example.fourdliveresults.GlobalData
import com.example.fourdliveresults.InvoiceList
import com.example.fourdliveresults.InvoiceResult
import com.example.fourdliveresults.R
import com.example.fourdliveresults.ReportWL
import com.example.fourdliveresults.TransferSendReceipt
import com.example.fourdliveresults.WithdrawResult
import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.models.AccountList
import com.example.fourdliveresults.models.Bank
import com.example.fourdliveresults.models.BetCheckout
import com.example.fourdliveresults.models.BetCheckoutList
import com.example.fourdliveresults.models.BetDetailNumberWinning
import com.example.fourdliveresults.models.HistoryDataResponse
import com.example.fourdliveresults.models.Invoice
import com.example.fourdliveresults.models.ReportWlDataResponse
import com.example.fourdliveresults.models.Transfer
import com.example.fourdliveresults.models.Withdraw
import com.example.fourdliveresults.models.WlDataResponse
import com.example.fourdliveresults.storage.SharedPrefManager
import com.squareup.picasso.Picasso
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Listener and callback objects built here receive this instance as an argument, so they can call
 * back into its methods after the method that created them has returned.
 */
class BuildInflater() {
   /**
    * Read-only version of the cart layout: it shows what was bet and colours each total by its bet
    * status, but adds no delete controls. It clears historyResultItems first, so calling it again
    * replaces the previous content instead of appending to it.
    */
   fun historyResult(context: Activity,game_digits:MutableList<BetCheckout>){
       val inflater = LayoutInflater.from(context.applicationContext)
       val wrapper = context.findViewById<LinearLayout>(R.id.historyResultItems)

       // Collects each bet type's label; in this method the list is filled but not read again.
       val data = ArrayList<String>()

       wrapper.removeAllViews()
       for(i in game_digits.indices){
           val bet_type = game_digits[i]


           data.add(bet_type.label)
           // Inflating with a null root and attachToRoot false drops the layout params declared on
           // the XML root, which is why the header rows and total cells below are given explicit
           // LinearLayout params.
           val buy_ticket = inflater.inflate(R.layout.activity_buy_ticket_cart_item, null, false)
           val cartGrid = buy_ticket.findViewById<LinearLayout>(R.id.historyResultItemNumbers)
           val gridGameType = buy_ticket.findViewById<LinearLayout>(R.id.historyResultHeader)
           wrapper.addView(buy_ticket)

           // One header cell per game in list_game, each with weight 1, so a block with three
           // games gets three columns of equal width that line up with the total cells added per
           // draw date below.
           for(t in  bet_type.list_game){
               val header = inflater.inflate(R.layout.activity_buy_ticket_cart_header, null, false)
               val txtHeaderGame = header.findViewById<TextView>(R.id.orderCartHeaderGame)
               txtHeaderGame.setText(t.name)
               header.layoutParams = LinearLayout.LayoutParams(
                   LinearLayout.LayoutParams.MATCH_PARENT,
                   LinearLayout.LayoutParams.WRAP_CONTENT, 1f
               )
               gridGameType.addView(header)
           }


           // Each bet becomes one number row showing its number and company logo; its draw dates
           // are added into that row's own grdOrderCartDate container, not into the block's.
           for(bets in bet_type.bet){
               val company_logo = bets.data.logo
               val layoutCartNumber = inflater.inflate(R.layout.activity_history_item_number, null, false)
               val grdOrderCartDate = layoutCartNumber.findViewById<LinearLayout>(R.id.grdOrderCartDate)
               val orderCartCompanyLogo = layoutCartNumber.findViewById<ImageView>(R.id.orderCartCompanyLogo)
               val orderCartNumber = layoutCartNumber.findViewById<TextView>(R.id.orderCartNumber)
               orderCartNumber.setText(bets.data.number)
               // Picasso loads the logo asynchronously, so the row is added and shown before the
               // image arrives.
               Picasso.get().load(company_logo).into(orderCartCompanyLogo)
               cartGrid.addView(layoutCartNumber)

               // One date block per draw date; its totals go into that block's gridViewDrawDate so
               // they line up under the game headers.
               for(date in bets.date){
                   val layoutCartDate = inflater.inflate(R.layout.activity_buy_ticket_cart_item_date, null, false)
                   val gridViewDrawDate = layoutCartDate.findViewById<LinearLayout>(R.id.gridViewDrawDate)
                   val orderCartDate = layoutCartDate.findViewById<TextView>(R.id.orderCartDate)
                   val historyStatus = date.bet_status

                   orderCartDate.setText(date.name)
                   grdOrderCartDate.addView(layoutCartDate)

                   // This counter shadows the outer bet-type index and counts totals within one
                   // draw date only. It pairs each total with the bet_status entry at the same
                   // position, so bet_status must be at least as long as total or the lookup
                   // throws an index error.
                   var i = 0;
                   for(total in date.total){
                       val layoutCartGameType = inflater.inflate(R.layout.activity_buy_ticket_cart_item_game, null, false)
                       val icon_won = historyStatus[i]
                       val orderCartGameTotal = layoutCartGameType.findViewById<TextView>(R.id.orderCartGameTotal)
                       // The total is formatted through the Common formatter, and
                       // HistoryResultTotalUpdater puts the result into the view.
                       Common().formatNumber(total, HistoryResultTotalUpdater(orderCartGameTotal))

                       // Only the lower-cased values "win", "won" and "winning" switch the text to
                       // colorAccent; any other status keeps the layout's colour. Example:
                       // bet_status ["lose", "WON"] with two totals colours only the second cell.
                       when(icon_won.lowercase()){
                           "win" -> orderCartGameTotal.setTextColor(context?.getResources()!!.getColor(R.color.colorAccent))
                           "won" -> orderCartGameTotal.setTextColor(context?.getResources()!!.getColor(R.color.colorAccent))
                           "winning" -> orderCartGameTotal.setTextColor(context?.getResources()!!.getColor(R.color.colorAccent))
                       }


                       // Weight 1 per cell gives each total the same width as its game header
                       // column.
                       layoutCartGameType.layoutParams = LinearLayout.LayoutParams(
                           LinearLayout.LayoutParams.MATCH_PARENT,
                           LinearLayout.LayoutParams.WRAP_CONTENT, 1f
                       )

                       gridViewDrawDate.addView(layoutCartGameType)
                       i++;
                   }
               }
           }
       }

   }

    /**
     * Builds the editable cart: the same nesting as historyResult, but each number row uses the
     * cart item layout, which carries a delete icon. The bet type index, the shared label list,
     * the wrapper and the progress bar are passed to the delete listener, so a removal has the
     * context it needs to update or rebuild the cart.
     */
    fun orderCart(context: Activity,progressBar:RelativeLayout,game_digits:MutableList<BetCheckout>){
        val inflater = LayoutInflater.from(context.applicationContext)
        val wrapper = context.findViewById<LinearLayout>(R.id.grdOrderCart)

        val data = ArrayList<String>()

        // Clearing first lets this method be called again to redraw the whole cart from
        // game_digits.
        wrapper.removeAllViews()
        for(i in game_digits.indices){
            val bet_type = game_digits[i]

            // The same list object is handed to every delete listener, so by the time of a click
            // it holds the labels of all bet types, not only those added before that row.
            data.add(bet_type.label)
            val buy_ticket = inflater.inflate(R.layout.activity_buy_ticket_cart_item, null, false)
            val cartGrid = buy_ticket.findViewById<LinearLayout>(R.id.historyResultItemNumbers)
             val gridGameType = buy_ticket.findViewById<LinearLayout>(R.id.historyResultHeader)
            wrapper.addView(buy_ticket)

            for(t in  bet_type.list_game){
                val header = inflater.inflate(R.layout.activity_buy_ticket_cart_header, null, false)
                val txtHeaderGame = header.findViewById<TextView>(R.id.orderCartHeaderGame)
                txtHeaderGame.setText(t.name)
                header.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f
                )
                gridGameType.addView(header)
            }


            for(bets in bet_type.bet){
                val company_logo = bets.data.logo
                // The cart item layout is the variant that contains the orderCartDelete icon used
                // below.
                val layoutCartNumber = inflater.inflate(R.layout.activity_buy_ticket_cart_item_number, null, false)
                val grdOrderCartDate = layoutCartNumber.findViewById<LinearLayout>(R.id.grdOrderCartDate)
                val orderCartCompanyLogo = layoutCartNumber.findViewById<ImageView>(R.id.orderCartCompanyLogo)
                val orderCartNumber = layoutCartNumber.findViewById<TextView>(R.id.orderCartNumber)
                 val cartDelete = layoutCartNumber.findViewById<ImageView>(R.id.orderCartDelete)
                orderCartNumber.setText(bets.data.number)
                Picasso.get().load(company_logo).into(orderCartCompanyLogo)
                cartGrid.addView(layoutCartNumber)
                // The listener holds this row's view, its bet, the grid the row sits in, the bet
                // type index i and the full game_digits list, so a click can act on exactly this
                // bet.
                cartDelete.setOnClickListener(
                    OrderCartItemClickListener(
                        layoutCartNumber,
                        bets,
                        cartGrid,
                        this,
                        game_digits,
                        i,
                        data,
                        inflater,
                        wrapper,
                        context,
                        progressBar
                    )
                )

                for(date in bets.date){
                    val layoutCartDate = inflater.inflate(R.layout.activity_buy_ticket_cart_item_date, null, false)
                    val gridViewDrawDate = layoutCartDate.findViewById<LinearLayout>(R.id.gridViewDrawDate)
                    val orderCartDate = layoutCartDate.findViewById<TextView>(R.id.orderCartDate)
                    orderCartDate.setText(date.name)
                    grdOrderCartDate.addView(layoutCartDate)

                    for(total in date.total){
                        val layoutCartGameType = inflater.inflate(R.layout.activity_buy_ticket_cart_item_game, null, false)
                        val orderCartGameTotal = layoutCartGameType.findViewById<TextView>(R.id.orderCartGameTotal)
                        // Unlike historyResult, cart totals are not coloured, because no bet
                        // status is read here.
                        Common().formatNumber(total, OrderCartTotalUpdater(orderCartGameTotal))
                        layoutCartGameType.layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 1f
                        )

                        gridViewDrawDate.addView(layoutCartGameType)
                    }
                }
            }
        }

    }

    /**
     * Network side of removing one cart line. It shows the progress bar before the request and
     * passes the bar, the row view and the Activity to DeleteCartCallback, so whatever happens
     * after the response is handled there. The bet is identified by company id and number together
     * with the cart session id stored in the "Setting" preferences.
     */
    internal fun deleteCart(context: Activity,orderCartProgressBar:RelativeLayout,layoutCartNumber:View,bets:BetCheckoutList){
        orderCartProgressBar.visibility = View.VISIBLE

        val setting = context.getSharedPreferences("Setting", Context.MODE_PRIVATE)
        // Read from the same "Setting" preferences file that also supplies the language code for
        // the request.
        val cart_session_id = setting.getString("cart_session_id", "")
        RetrofitClient.getInstance()
            .api
            .buyTicketCartDelete(SharedPrefManager.getInstance(context!!).user.token,GlobalData().device,GlobalData().appversion,GlobalData().passkey,setting.getString("My_Lang","en"),SharedPrefManager.getInstance(context!!).user.account.id.toString(),bets.data.company_id.toString(),bets.data.number,cart_session_id)
            .enqueue(DeleteCartCallback(layoutCartNumber, context, orderCartProgressBar))
    }
    /**
     * Resets every amount cell built by topUpAmountOptions to the unselected background and
     * colour. It finds cells by position, so amountOptions must be the same array that built the
     * grid; a row or item beyond the built grid makes getChildAt return null and the lookup
     * throws.
     */
    fun clearAllSelectedAmount(context:Activity,amountOptions:Array<Array<Int>>){
        //clear all amount option to default background and default text color

        for(option in amountOptions.indices){
            var items = amountOptions[option]
            var topUpAmountOption = context.findViewById<LinearLayout>(R.id.topUpAmountOption)
            var i:Int = 0
            // Row index inside topUpAmountOption; it starts equal to option, so row N of the array
            // is reset in child N of the container.
            var z:Int = option
            for(item in items){
                // Child z of the container is one inflated row, and topUpAmountItem inside it
                // holds that row's cells in array order.
                var linContentTopUpAmountItem = topUpAmountOption.getChildAt(z).findViewById<LinearLayout>(R.id.topUpAmountItem)
                val topUpAmountItemNominal = linContentTopUpAmountItem.getChildAt(i).findViewById<TextView>(R.id.topUpAmountItemNominal)
                topUpAmountItemNominal.setBackgroundResource(R.drawable.box_rounded)
                topUpAmountItemNominal.setTextColor(ContextCompat.getColor(context, R.color.colorDefault))
                i++
            }
            z++
        }

    }
    /**
     * Lays out top-up amounts as a grid: one row per inner array and one cell per value. Example:
     * [[10, 20, 30], [50, 100]] produces a row of three equal cells and a row of two wider equal
     * cells. Each cell's listener is given the whole array and this instance, which is what
     * clearAllSelectedAmount needs to reset the other cells, plus the amount field and the next
     * button.
     */
    fun topUpAmountOptions(context:Activity,amountOptions:Array<Array<Int>>){
        val inflater = LayoutInflater.from(context.applicationContext)
        val keyInTopupAmount = context.findViewById<EditText>(R.id.topUpModalAmountText)
        val buttonNext = context.findViewById<Button>(R.id.topUpAmountButton)
        val wrapper = context.findViewById<LinearLayout>(R.id.topUpAmountOption)
        // Clearing keeps the child positions in step with amountOptions indices, which the clear
        // method relies on.
        wrapper.removeAllViews()
        for (i in amountOptions.indices) {
            var items = amountOptions[i]
            val mAmountOption = inflater.inflate(R.layout.activity_topup_amount_item, null, false)
            val topUpAmountItem = mAmountOption.findViewById<LinearLayout>(R.id.topUpAmountItem)
            wrapper.addView(mAmountOption)
            for (y in items) {
                val mAmountList = inflater.inflate(R.layout.activity_topup_amount_item_nominal, null, false)
                val topUpAmountItemNominal = mAmountList.findViewById<TextView>(R.id.topUpAmountItemNominal)
                topUpAmountItemNominal.setText(y.toString())
                // Weight 1 divides each row evenly among its values, whatever their count.
                mAmountList.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f
                )
                topUpAmountItem.addView(mAmountList)

                topUpAmountItemNominal.setOnClickListener(
                    TopUpAmountClickListener(
                        topUpAmountItemNominal,
                        topUpAmountItem,
                        this,
                        inflater,
                        wrapper,
                        context,
                        amountOptions,
                        keyInTopupAmount,
                        buttonNext
                    )
                )
            }
            }

    }

    /**
     * Replaces the bank grid with one logo view per Bank, in list order; an empty list leaves the
     * grid empty.
     */
    fun ListBank(context:Activity,logos:List<Bank>){

        val inflater = LayoutInflater.from(context.applicationContext)
        val wrapper = context.findViewById<LinearLayout>(R.id.topUp_grid)
        wrapper.removeAllViews()

        for(list in logos){
            val head = inflater.inflate(R.layout.listview_bank, null, false)
            val ListBankLogo = head.findViewById<ImageView>(R.id.listBankLogo)

            Picasso.get().load(list.logo).into(ListBankLogo)
            wrapper!!.addView(head)

        }
    }

    /**
     * Appends one row per withdrawal with a title, date, formatted amount and coloured status,
     * plus a spinner and a detail area. The wrapper is not cleared here, so a caller that reloads
     * must remove the old rows first. The per-row action list decides which third entry the
     * spinner offers, and status_color decides again, in the dialog and the delete call, which
     * wording and endpoint are used.
     */
    fun ListWithdraw(context:Activity,data:List<Withdraw>){
        val inflater = LayoutInflater.from(context.applicationContext)
        val wrapper = context.findViewById<LinearLayout>(R.id.withdrawGrid)
        // set selection
        val selectAction = context!!.getResources()!!.getString(R.string.default_select_action)
        val detail = context!!.getResources()!!.getString(R.string.default_detail)
        val delete = context!!.getResources()!!.getString(R.string.default_delete)
        val void = context!!.getResources()!!.getString(R.string.default_void)

        for(list in data){
            // Each row offers the prompt, detail and a third entry: delete for a red or green
            // status, void for any other.
            var listAction = arrayListOf(selectAction,detail,delete)
            val head = inflater.inflate(R.layout.activity_withdraw_item, null, false)
            val withdrawTitle = head.findViewById<TextView>(R.id.withdrawTitle)
            val withdrawDate = head.findViewById<TextView>(R.id.withdrawDate)
            val withdrawTotal = head.findViewById<TextView>(R.id.withdrawTotal)
            val withdrawStatus = head.findViewById<TextView>(R.id.withdrawStatus)

             val withdraw_action_spinner = head.findViewById<Spinner>(R.id.withdrawAction)
             val withdrawViewDetail = head.findViewById<LinearLayout>(R.id.withdrawViewDetail)
            // The id is kept as a string because it travels as an Intent extra and as a request
            // argument.
            val activity_id = list.id.toString()
            val status_color = list.status_color


            withdrawTitle.setText(context!!.getResources()!!.getString(R.string.dashboardmenu_withdraw) + " #" + list.withdraw_number)
            withdrawDate.setText(list.date)
            withdrawStatus.setText(list.status)
            // The updater receives the whole withdrawal as well as the target view, not only the
            // formatted text.
            Common().formatNumber(list.amount.toDouble(), WithdrawTotalUpdater(withdrawTotal,list))

            // Matching is case-insensitive; any value other than red or green gets the grey-style
            // colour and the void action.
            when(status_color.lowercase()){
                "red" -> withdrawStatus.setTextColor(Color.parseColor("#b22b30"))
                "green" -> withdrawStatus.setTextColor(Color.parseColor("#008975"))
                else -> {
                    withdrawStatus.setTextColor(Color.parseColor("#c3bfbf"))

                    listAction = arrayListOf(selectAction,detail,void)
                }
            }

            wrapper!!.addView(head)

            // The spinner is set up after the row is attached, with the same action list and
            // status colour the dialog will use.
            withdrawLoadAction(context,listAction,withdraw_action_spinner,activity_id,status_color)
            // Tapping the detail area goes through WithdrawClickListener, which gets this
            // instance, the row's action list and the wrapper.
            withdrawViewDetail.setOnClickListener(WithdrawClickListener(activity_id,this,inflater,context,listAction,wrapper!!))
        }

    }

    /**
     * Opens the withdrawal detail screen for one id, passing the list screen's date range along.
     */
    fun withdrawcallDetail(context:Activity,id:String){
        // Sets the static set_timer flag on the Withdraw screen to "off" before leaving it, so
        // that screen's timer state is switched off while the detail screen is open.
        com.example.fourdliveresults.Withdraw.set_timer ="off"
        val dataFrom = context.findViewById<EditText>(R.id.withdrawStartDateTxt)
        val dateTo = context.findViewById<EditText>(R.id.withdrawEndDateTxt)

        val intent = Intent(context, WithdrawResult::class.java)
        intent.putExtra("Withdraw.id", id!!)

        // Slashes in the typed dates are replaced by dashes, so the text passed on uses "-" as its
        // only separator.
        intent.putExtra("Withdraw.data_from", dataFrom.text.toString().replace("/","-"))
        intent.putExtra("Withdraw.date_to", dateTo.text.toString().replace("/","-"))



        // NEW_TASK together with CLEAR_TASK finishes every activity in the existing task before
        // starting the detail screen, so Back does not return to the list.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        context.startActivity(intent)

    }

    /**
     * Binds the row's action list to its spinner and reacts to choices by position, not by text.
     * Position 0 is the "select action" prompt and is ignored, which also covers the selection the
     * spinner reports on its own when the adapter is first shown. Position 1 opens the detail
     * screen; position 2, the delete or void entry, opens the confirmation dialog.
     */
    fun withdrawLoadAction(context:Activity,listAction:ArrayList<String>,wrapperAction:Spinner,activity_id:String,status_color:String){
        // create an array adapter
        // and pass the required parameter
        val ad = ArrayAdapter(
            context,
            R.layout.spinner_item_transparent, listAction
        )
        // set simple layout resource file
        // for each item of spinner
        ad.setDropDownViewResource(
            android.R.layout
                .simple_spinner_dropdown_item
        )

        // Set the ArrayAdapter (ad) data

        // Set the ArrayAdapter (ad) data
        // on the Spinner which binds data to spinner
        wrapperAction.setAdapter(ad)

// perform set on item selected event on the spinner

        // perform set on item selected event on the spinner
        wrapperAction.setOnItemSelectedListener(
            object : AdapterView.OnItemSelectedListener {

                // Also called when the dialog's negative button re-runs withdrawLoadAction,
                // because setting a new adapter returns the spinner to the prompt at position 0.
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) // on selecting a spinner item

                {

                    run {
                        when(position){
                            1 -> withdrawcallDetail(context,activity_id)
                            // The third entry reads either delete or void, but the dialog decides
                            // its wording from status_color, not from the text of the entry
                            // chosen.
                            2 -> withdrawLoadDelete(context,activity_id,listAction,wrapperAction,status_color)
                        }
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }
        )
    }

    /**
     * Asks for confirmation before a withdrawal is deleted or voided. Red and green statuses get
     * the delete question, any other status the cancel question, which matches the endpoint choice
     * in doWithdrawDelete.
     */
    fun withdrawLoadDelete(context:Activity,activity_id:String,listAction:ArrayList<String>,wrapperAction:Spinner,status_color:String){
        val dialogBuilder = AlertDialog.Builder(context!!)

        // set message of alert dialog
        when(status_color.lowercase()){
            "red" ->dialogBuilder.setMessage(context!!.getResources()!!.getString(R.string.alert_are_you_sure_want_to_delete_this_data))
            "green" ->dialogBuilder.setMessage(context!!.getResources()!!.getString(R.string.alert_are_you_sure_want_to_delete_this_data))
            else -> dialogBuilder.setMessage(context!!.getResources()!!.getString(R.string.alert_are_you_sure_want_to_cancel_this_data))
        }

            // The title is the localized warning string followed by "!!!". Yes hands off to
            // WithdrawConfirmListener with the id and status colour. No rebuilds the spinner
            // through withdrawLoadAction, which puts it back on the prompt so the same entry can
            // be chosen again.
            dialogBuilder.setTitle(context!!.getResources()!!.getString(R.string.default_warning)+"!!!")
        // positive button text and action
        dialogBuilder.setPositiveButton(
            context!!.getResources()!!.getString(R.string.default_yes),
            WithdrawConfirmListener(this, context, activity_id, status_color))

        // negative button text and action
        dialogBuilder.setNegativeButton(
            context!!.getResources()!!.getString(R.string.default_no),
            DialogInterface.OnClickListener { dialog, id ->
                withdrawLoadAction(context,listAction,wrapperAction,activity_id,status_color)
            })

        // create dialog box
        val alert = dialogBuilder.create()
        // show alert dialog
        // show alert dialog
        alert.show()
    }

    /**
     * Starts a delete or void by checking the password the user typed. The request sent here is
     * only checkPasswordLogin; the chosen endpoint path, the id, the progress bar and the password
     * field all go to WithdrawDeleteCallback, which handles the response.
     */
    fun doWithdrawDelete(context:Activity,activity_id:String,status_color:String){

        // Void is the default path; red and green statuses switch it to the delete path. Example:
        // status_color "GREEN" is lower-cased, matches "green", and the delete path is used.
        var api = "/transactions/withdraw_void.json";
        when(status_color.lowercase()){
            "red" ->api = "/transactions/withdraw_delete.json"
            "green" ->api = "/transactions/withdraw_delete.json"
        }
        // The progress bar is shown before the request is queued, and WithdrawDeleteCallback
        // receives it.
        val withdrawLayoutProgressBar = context.findViewById<RelativeLayout>(R.id.withdrawLayoutProgressBar)
        withdrawLayoutProgressBar.visibility = View.VISIBLE
        // The password field is looked up on the Activity, so it must be in the Activity's view
        // hierarchy when this runs; the !! on the next line throws if it is not found.
        val keyin_password_text = context.findViewById<TextView>(R.id.keyinPasswordText)
        val passwordText = keyin_password_text!!.text.toString()

        // The token, device, app version and passkey come from the stored user and GlobalData. The
        // language comes from the "Setting" preferences and defaults to "en".
        RetrofitClient.getInstance()
            .api
            .checkPasswordLogin(SharedPrefManager.getInstance(context!!).user.token,GlobalData().device,GlobalData().appversion,GlobalData().passkey,context.getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang","en"),passwordText)
            .enqueue(WithdrawDeleteCallback(api, context, activity_id, withdrawLayoutProgressBar, keyin_password_text))
    }

    /**
     * Appends one row per invoice with its number, date, title, status, icon and raw total string,
     * then wires a spinner and a detail listener. Unlike the withdraw and transfer lists, the
     * total is shown as received, with no formatting call.
     */
    fun ListInvoice(context:Activity,data:List<Invoice>){
        val inflater = LayoutInflater.from(context.applicationContext)
        val wrapper = context.findViewById<LinearLayout>(R.id.invoiceListGrid)
// set selection
        val selectAction = context!!.getResources()!!.getString(R.string.default_select_action)
        val detail = context!!.getResources()!!.getString(R.string.default_detail)
        val delete = context!!.getResources()!!.getString(R.string.default_delete)
        // This action list is declared once, before the loop, and each row's spinner is bound to
        // whichever list the variable holds when that row is set up.
        var listAction = arrayListOf(selectAction,detail,delete)

        for(list in data){
            val head = inflater.inflate(R.layout.activity_invoice_list_item, null, false)
            val invoice_id =  head.findViewById<TextView>(R.id.invoice_id)
            val invoiceDate =  head.findViewById<TextView>(R.id.invoiceDate)
            val invoiceTitle =  head.findViewById<TextView>(R.id.invoiceTitle)
            val invoiceStatus =  head.findViewById<TextView>(R.id.invoiceStatus)
            val invoiceTotal =  head.findViewById<TextView>(R.id.invoiceTotal)
            val invoiceIcon = head.findViewById<ImageView>(R.id.invoiceIcon)
            val invoice_action_spinner = head.findViewById<Spinner>(R.id.invoiceAction)
            val invoiceViewDetail = head.findViewById<LinearLayout>(R.id.invoiceViewDetail)
            // The id is passed as a string to the spinner handler and the detail listener.
            val activity_id = list.id.toString()
            val status_color = list.status_color

            invoiceDate.setText(list.date)
            invoiceTitle.setText(list.title)
            invoiceStatus.setText(list.status)
            invoiceTotal.setText(list.total)
            invoice_id.setText(list.invoice_number)
            // Picasso fills the invoice icon asynchronously from list.icon.
            Picasso.get().load(list.icon).into(invoiceIcon)


            // Status text colour follows the same red, green and else split as the withdraw list;
            // the else branch also swaps in the void action list.
            when(status_color.lowercase()){
                "red" -> invoiceStatus.setTextColor(Color.parseColor("#b22b30"))
                "green" -> invoiceStatus.setTextColor(Color.parseColor("#008975"))
                else -> {
                    invoiceStatus.setTextColor(Color.parseColor("#c3bfbf"))
                    val selectAction = context!!.getResources()!!.getString(R.string.default_select_action)
                    val detail = context!!.getResources()!!.getString(R.string.default_detail)
                    val void = context!!.getResources()!!.getString(R.string.default_void)
                    listAction = arrayListOf(selectAction,detail,void)
                }
            }

            wrapper!!.addView(head)

            // The spinner is configured only after the row is added to the wrapper.
            invoiceLoadAction(context,listAction,invoice_action_spinner,activity_id,status_color)
            // BuildInflaterListInvoiceClickListener gets the row's id, this instance, the action
            // list and the wrapper.
            invoiceViewDetail.setOnClickListener(BuildInflaterListInvoiceClickListener(activity_id,this,inflater,listAction,context!!,wrapper!!))
        }//list
    }//list invoice

    /**
     * Opens InvoiceResult for one invoice, carrying the list screen's date range.
     */
    fun invoicecallDetail(context:Activity,id:String){
       // Turns InvoiceList's static set_timer flag off before the list screen is replaced.
       InvoiceList.set_timer ="off"

        val dataFrom = context.findViewById<EditText>(R.id.invoiceListStartDateTxt)
        val dateTo = context.findViewById<EditText>(R.id.invoiceListEndDateTxt)

        val intent = Intent(context, InvoiceResult::class.java)
        intent.putExtra("Invoice.id", id!!)

        // Both dates have their slashes turned into dashes before they are passed on.
        intent.putExtra("Invoice.data_from", dataFrom.text.toString().replace("/","-"))
        intent.putExtra("Invoice.date_to", dateTo.text.toString().replace("/","-"))



        // Clears the current task as the new screen starts, as in withdrawcallDetail.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        context.startActivity(intent)

    }

    /**
     * Invoice counterpart of withdrawLoadAction: position 1 opens the detail screen, position 2
     * opens the confirmation dialog, and position 0, the prompt, does nothing.
     */
    fun invoiceLoadAction(context:Activity,listAction:ArrayList<String>,wrapperAction:Spinner,activity_id:String,status_color:String){
        // create an array adapter
        // and pass the required parameter
        val ad = ArrayAdapter(
            context,
            R.layout.spinner_item_transparent, listAction
        )
        // set simple layout resource file
        // for each item of spinner
        ad.setDropDownViewResource(
            android.R.layout
                .simple_spinner_dropdown_item)

        // Set the ArrayAdapter (ad) data

        // Set the ArrayAdapter (ad) data
        // on the Spinner which binds data to spinner
        wrapperAction.setAdapter(ad)

// perform set on item selected event on the spinner

        // perform set on item selected event on the spinner
        wrapperAction.setOnItemSelectedListener(
            object : AdapterView.OnItemSelectedListener {

                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) // on selecting a spinner item

                {

                    run { when(position){
                        1 -> invoicecallDetail(context,activity_id)
                        2 -> invoiceLoadDelete(context,activity_id,listAction,wrapperAction,status_color)
                    } }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }
        )
    }

    /**
     * Invoice confirmation dialog; its wording follows status_color in the same way
     * doInvoiceDelete picks its endpoint.
     */
    fun invoiceLoadDelete(context:Activity,activity_id:String,listAction:ArrayList<String>,wrapperAction:Spinner,status_color:String){
        val dialogBuilder = AlertDialog.Builder(context!!)

        // set message of alert dialog
        when(status_color.lowercase()){
            "red" ->dialogBuilder.setMessage(context!!.getResources()!!.getString(R.string.alert_are_you_sure_want_to_delete_this_data))
            "green" ->dialogBuilder.setMessage(context!!.getResources()!!.getString(R.string.alert_are_you_sure_want_to_delete_this_data))
            else -> dialogBuilder.setMessage(context!!.getResources()!!.getString(R.string.alert_are_you_sure_want_to_cancel_this_data))
        }

        // Yes passes to InvoiceLoadDeleteDialogListener; No calls invoiceLoadAction again to reset
        // the spinner to the prompt.
        dialogBuilder.setTitle(context!!.getResources()!!.getString(R.string.default_warning)+"!!!")
        // positive button text and action
        dialogBuilder.setPositiveButton(
            context!!.getResources()!!.getString(R.string.default_yes),
            InvoiceLoadDeleteDialogListener(this, context, activity_id, status_color))

        // negative button text and action
        dialogBuilder.setNegativeButton(
            context!!.getResources()!!.getString(R.string.default_no),
            DialogInterface.OnClickListener { dialog, id ->
                invoiceLoadAction(context,listAction,wrapperAction,activity_id,status_color)
            })

        // create dialog box
        val alert = dialogBuilder.create()
        // show alert dialog
        // show alert dialog
        alert.show()
    }

    /**
     * Invoice version of doWithdrawDelete: it picks the void or delete path from status_color,
     * shows the invoice progress bar, and sends only a password check, passing the path to
     * InvoiceDeleteCallback.
     */
    fun doInvoiceDelete(context:Activity,activity_id:String,status_color:String){

        // Red and green, after lower-casing, choose invoice_delete.json; every other value keeps
        // invoice_void.json.
        var api = "/transactions/invoice_void.json";
        when(status_color.lowercase()){
            "red" ->api = "/transactions/invoice_delete.json"
            "green" ->api = "/transactions/invoice_delete.json"
        }
        val invoiceListLayoutProgressBar = context.findViewById<RelativeLayout>(R.id.invoiceListLayoutProgressBar)
        invoiceListLayoutProgressBar.visibility = View.VISIBLE
        // Reads the password from the same keyinPasswordText id that the withdraw and transfer
        // flows use.
        val keyin_password_text = context.findViewById<TextView>(R.id.keyinPasswordText)
        val passwordText = keyin_password_text!!.text.toString()

        RetrofitClient.getInstance()
            .api
            .checkPasswordLogin(SharedPrefManager.getInstance(context!!).user.token,GlobalData().device,GlobalData().appversion,GlobalData().passkey,context.getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang","en"),passwordText)
            .enqueue(InvoiceDeleteCallback(api, context, activity_id, invoiceListLayoutProgressBar, keyin_password_text))
    }

    /**
     * Appends one history row per entry of the parallel arrays in HistoryDataResponse, colouring
     * the status and attaching click listeners. Every array read by index must be at least as long
     * as dates, or the loop throws an index error.
     */
    fun ListHistory(context:Activity,data: HistoryDataResponse){

        val inflater = LayoutInflater.from(context.applicationContext)
        val wrapper = context.findViewById<LinearLayout>(R.id.historyListGrid)
        val dataFrom = context.findViewById<EditText>(R.id.historyListStartDateTxt)
        val dateTo = context.findViewById<EditText>(R.id.historyListEndDateTxt)
        val historyListLayoutProgressBar = context.findViewById<RelativeLayout>(R.id.historyListLayoutProgressBar)

        // dates sets the row count; history_ids, bet_status, bet_label_status, draw_numbers, times
        // and totals are read at the same index.
        val list:ArrayList<String> = data.dates;

        // With an empty dates list the range 0..-1 is empty and no rows are added.
        for(i: Int in 0.. (list.size - 1)) {
            val history_id = data.history_ids[i]
            val bet_status = data.bet_status[i]
            val bet_label_status = data.bet_label_status[i]
            val draw_numbers = data.draw_numbers[i]

            val head = inflater.inflate(R.layout.activity_history_list_item, null, false)
            val historyitemWrapper = head.findViewById<LinearLayout>(R.id.historyitemWrapper)
            val historyDrawNumber = head.findViewById<TextView>(R.id.historyItemDrawNumber)
            val historyDate = head.findViewById<TextView>(R.id.historyItemDate)
            val historyTime = head.findViewById<TextView>(R.id.historyItemTime)
            val historyStatus = head.findViewById<TextView>(R.id.historyItemStatus)
            val historyTotal = head.findViewById<TextView>(R.id.historyItemTotal)

            historyDate.setText(data.dates[i])
            historyTime.setText(data.times[i])
            // The visible status text comes from bet_label_status, while the colour is chosen from
            // bet_status, so the label can differ from the value that is matched.
            historyStatus.setText(bet_label_status)
            historyTotal.setText(data.totals[i])
            // GONE removes the draw number view from the layout so it takes no space; otherwise
            // the draw numbers are shown as text.
            if (!draw_numbers.equals("")){
                historyDrawNumber.setText(draw_numbers)
            }else{
                historyDrawNumber.visibility = View.GONE
            }

            // Matching is case-insensitive. Won, winning, profit, win and commission share one
            // background colour, lose gets another, and any value not listed keeps the layout's
            // default.
            when(bet_status.lowercase()){
                "won" -> historyStatus.setBackgroundColor(Color.parseColor("#008975"))
                "winning" -> historyStatus.setBackgroundColor(Color.parseColor("#008975"))
                "profit" -> historyStatus.setBackgroundColor(Color.parseColor("#008975"))
                "win" -> historyStatus.setBackgroundColor(Color.parseColor("#008975"))
                "commission" -> historyStatus.setBackgroundColor(Color.parseColor("#008975"))
                "lose" -> historyStatus.setBackgroundColor(Color.parseColor("#2f2e2a"))
                "void" -> {
                    // A void row has its whole background changed, and its status text becomes the
                    // localized rebuy action.
                    historyitemWrapper.setBackgroundColor(Color.parseColor("#f8d7da"))
                    historyStatus.setText(context!!.getResources()!!.getString(R.string.action_rebuy))
                    historyStatus.setBackgroundColor(Color.parseColor("#000000"))
                    // Only void rows get this listener on the status text; it receives the row
                    // index, the full data and the date fields, so it can act on this entry.
                    // Because the status view now has its own click listener, taps on it are
                    // handled there and not by the row listener below.
                    historyStatus.setOnClickListener(BuildInflaterListHistoryClickListener(history_id,inflater,data,i,context,historyListLayoutProgressBar,wrapper,dataFrom,dateTo))
                }
            }

            // Explicit params are needed because the row was inflated without a parent.
            historyitemWrapper.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f
            )
            wrapper!!.addView(head)

            // Every row, void or not, gets this listener with its bet_status and history id, so
            // the listener can act on the row's status.
            historyitemWrapper.setOnClickListener(
                BuildInflaterListHistoryStatusClickListener(bet_status,
                history_id,inflater,data,i,context,historyListLayoutProgressBar,wrapper,dataFrom,dateTo))

        }
    }

    /**
     * Same grid as topUpAmountOptions and the same item layouts, but built into
     * transferSendAmountOption and tied to the transfer amount field and confirm button. Cells
     * keep the top-up view ids, which is what clearAllSelectedTransferSendAmount looks up.
     */
    fun transferSendAmountOptions(context:Activity,amountOptions:Array<Array<Int>>){
        val inflater = LayoutInflater.from(context.applicationContext)
        val keyInTransferSendAmount = context.findViewById<EditText>(R.id.transferSendModalAmountText)
        val buttonTransferSendConfirm = context.findViewById<Button>(R.id.transferSendAmountButton)
        val wrapper = context.findViewById<LinearLayout>(R.id.transferSendAmountOption)
        wrapper.removeAllViews()
        for (i in amountOptions.indices) {
            var items = amountOptions[i]
            val mAmountOption = inflater.inflate(R.layout.activity_topup_amount_item, null, false)
            val topUpAmountItem = mAmountOption.findViewById<LinearLayout>(R.id.topUpAmountItem)
            wrapper.addView(mAmountOption)
            for (y in items) {
                val mAmountList = inflater.inflate(R.layout.activity_topup_amount_item_nominal, null, false)
                val topUpAmountItemNominal = mAmountList.findViewById<TextView>(R.id.topUpAmountItemNominal)
                topUpAmountItemNominal.setText(y.toString())
                mAmountList.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f
                )
                topUpAmountItem.addView(mAmountList)
                // TransferAmountClickListener gets this instance and the whole array, as the
                // top-up listener does, so it has what it needs to reset the other cells before
                // marking this one.
                topUpAmountItemNominal.setOnClickListener(TransferAmountClickListener(
                    topUpAmountItemNominal,topUpAmountItem,this,inflater,wrapper,context,amountOptions,keyInTransferSendAmount,buttonTransferSendConfirm
                ))
            }
        }
    }  //transferSendAmountOptions

    /**
     * Transfer counterpart of clearAllSelectedAmount. It walks transferSendAmountOption by row and
     * cell index, so it must receive the same array that built the grid.
     */
    fun clearAllSelectedTransferSendAmount(context:Activity,amountOptions:Array<Array<Int>>){
        //clear all amount option to default background and default text color

        for(option in amountOptions.indices){
            var items = amountOptions[option]
            var transferSendAmountOption = context.findViewById<LinearLayout>(R.id.transferSendAmountOption)
            var i:Int = 0
            var z:Int = option
            for(item in items){
                // Row z of the container holds a topUpAmountItem layout, because
                // transferSendAmountOptions reuses the top-up row layout.
                var linContentTopUpAmountItem = transferSendAmountOption.getChildAt(z).findViewById<LinearLayout>(R.id.topUpAmountItem)
                var topUpAmountItemNominal = linContentTopUpAmountItem.getChildAt(i).findViewById<TextView>(R.id.topUpAmountItemNominal)
                topUpAmountItemNominal.setBackgroundResource(R.drawable.box_rounded)
                topUpAmountItemNominal.setTextColor(ContextCompat.getColor(context, R.color.colorDefault))
                i++
            }
            z++
        }

    }

    /**
     * Appends one row per transfer, choosing the title and subtitle by direction, formatting the
     * amount and wiring the spinner and detail area. The wrapper is not cleared first, so a caller
     * that reloads must remove old rows itself.
     */
    fun ListTransfer(context:Activity,data:List<Transfer>){
        val inflater = LayoutInflater.from(context.applicationContext)
        val wrapper = context.findViewById<LinearLayout>(R.id.transferGrid)
// set selection
        val selectAction = context!!.getResources()!!.getString(R.string.default_select_action)
        val detail = context!!.getResources()!!.getString(R.string.default_detail)
        val delete = context!!.getResources()!!.getString(R.string.default_delete)
        var listAction = arrayListOf(selectAction,detail,delete)

        for(list in data){
            val head = inflater.inflate(R.layout.activity_transfer_item, null, false)
            val transferTitle =  head.findViewById<TextView>(R.id.transferTitle)
            val transferSubTitle =  head.findViewById<TextView>(R.id.transferSubTitle)
            val transferDate =  head.findViewById<TextView>(R.id.transferDate)
            val transferTotal =  head.findViewById<TextView>(R.id.transferTotal)
            val transferStatus =  head.findViewById<TextView>(R.id.transferStatus)
            val transfer_action_spinner = head.findViewById<Spinner>(R.id.transferAction)
            val transferViewDetail = head.findViewById<LinearLayout>(R.id.transferViewDetail)
            val activity_id = list.id.toString()
            val status_color = list.status_color

            // Only the exact lower-case string "receive" selects the received layout, with sender;
            // any other type is shown as an outgoing transfer to phone_number. A null type throws
            // at the !!.
            if(list.type!!.equals("receive")){
                transferTitle.setText(context!!.getResources()!!.getString(R.string.default_receive) + " #" + list.transfer_number)
                transferSubTitle.setText(context!!.getResources()!!.getString(R.string.default_from)+": " + list.sender)
            }else{
                transferTitle.setText(context!!.getResources()!!.getString(R.string.default_transfer) + " #" + list.transfer_number)
                transferSubTitle.setText(context!!.getResources()!!.getString(R.string.default_to)+": " + list.phone_number)
            }

            transferDate.setText(list.date)
            transferStatus.setText(list.status)
            // TransferTotalUpdater gets the view and the whole transfer, as the withdraw updater
            // does.
            Common().formatNumber(list.amount.toDouble(), TransferTotalUpdater(transferTotal,list))

            // Case-insensitive colour choice; statuses other than red or green also switch the
            // action list to the void entry.
            when(status_color.lowercase()){
                "red" -> transferStatus.setTextColor(Color.parseColor("#b22b30"))
                "green" -> transferStatus.setTextColor(Color.parseColor("#008975"))
                else -> {
                    transferStatus.setTextColor(Color.parseColor("#c3bfbf"))
                    val selectAction = context!!.getResources()!!.getString(R.string.default_select_action)
                    val detail = context!!.getResources()!!.getString(R.string.default_detail)
                    val void = context!!.getResources()!!.getString(R.string.default_void)
                    listAction = arrayListOf(selectAction,detail,void)
                }
            }

            wrapper!!.addView(head)

            // Spinner setup follows the same pattern as the withdraw rows: prompt, detail, then
            // delete or void.
            transferLoadAction(context,listAction,transfer_action_spinner,activity_id,status_color)
            // TransferClickListener receives the row id, this instance, the action list and the
            // wrapper.
            transferViewDetail.setOnClickListener(TransferClickListener(activity_id,this,inflater,context!!,listAction,wrapper!!))
        }//list
    }

    /**
     * Opens TransferSendReceipt for one transfer with the list's date range, using the same dash
     * replacement and task clearing as the other detail openers.
     */
    fun transfercallDetail(context:Activity,id:String){
        // Switches the Transfer screen's static set_timer flag off before that screen is cleared
        // from the task.
        com.example.fourdliveresults.Transfer.set_timer ="off"
        val dataFrom = context.findViewById<EditText>(R.id.transferStartDateTxt)
        val dateTo = context.findViewById<EditText>(R.id.transferEndDateTxt)

        val intent = Intent(context, TransferSendReceipt::class.java)
        intent.putExtra("Transfer.id", id!!)

        intent.putExtra("Transfer.data_from", dataFrom.text.toString().replace("/","-"))
        intent.putExtra("Transfer.date_to", dateTo.text.toString().replace("/","-"))



        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        context.startActivity(intent)

    }

    /**
     * Transfer version of the spinner wiring: position 1 shows the receipt, position 2 asks for
     * confirmation, and the prompt at 0 is ignored.
     */
    fun transferLoadAction(context:Activity,listAction:ArrayList<String>,wrapperAction:Spinner,activity_id:String,status_color:String){
        // create an array adapter
        // and pass the required parameter
        val ad = ArrayAdapter(
            context,
            R.layout.spinner_item_transparent, listAction
        )
        // set simple layout resource file
        // for each item of spinner
        ad.setDropDownViewResource(
            android.R.layout
                .simple_spinner_dropdown_item
        )

        // Set the ArrayAdapter (ad) data

        // Set the ArrayAdapter (ad) data
        // on the Spinner which binds data to spinner
        wrapperAction.setAdapter(ad)

// perform set on item selected event on the spinner

        // perform set on item selected event on the spinner
        wrapperAction.setOnItemSelectedListener(
            object : AdapterView.OnItemSelectedListener {

                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) // on selecting a spinner item

                {

                    run {
                        when(position){
                            1 -> transfercallDetail(context,activity_id)
                            2 -> transferLoadDelete(context,activity_id,listAction,wrapperAction,status_color)
                        }
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }
        )
    }

    /**
     * Transfer confirmation dialog; red or green shows the delete question, anything else the
     * cancel question.
     */
    fun transferLoadDelete(context:Activity,activity_id:String,listAction:ArrayList<String>,wrapperAction:Spinner,status_color:String){
        val dialogBuilder = AlertDialog.Builder(context!!)

        // set message of alert dialog
        when(status_color.lowercase()){
            "red" ->dialogBuilder.setMessage(context!!.getResources()!!.getString(R.string.alert_are_you_sure_want_to_delete_this_data))
            "green" ->dialogBuilder.setMessage(context!!.getResources()!!.getString(R.string.alert_are_you_sure_want_to_delete_this_data))
            else -> dialogBuilder.setMessage(context!!.getResources()!!.getString(R.string.alert_are_you_sure_want_to_cancel_this_data))
        }

        // Yes goes to TransferLoadDeleteDialogListener with id and status colour; No re-runs
        // transferLoadAction to reset the spinner.
        dialogBuilder.setTitle(context!!.getResources()!!.getString(R.string.default_warning)+"!!!")
        // positive button text and action
        dialogBuilder.setPositiveButton(
            context!!.getResources()!!.getString(R.string.default_yes),
            TransferLoadDeleteDialogListener(this, context, activity_id, status_color))

        // negative button text and action
        dialogBuilder.setNegativeButton(
            context!!.getResources()!!.getString(R.string.default_no),
            DialogInterface.OnClickListener { dialog, id ->
                transferLoadAction(context,listAction,wrapperAction,activity_id,status_color)
            })

        // create dialog box
        val alert = dialogBuilder.create()
        // show alert dialog
        // show alert dialog
        alert.show()
    }

    /**
     * Transfer version of the delete flow: it picks the path, shows transferLayoutProgressBar,
     * checks the typed password, and hands the path to TransferDeleteCallback.
     */
    fun transferDelete(context:Activity,activity_id:String,status_color:String){

        // transfer_void.json unless the lower-cased status colour is red or green.
        var api = "/transactions/transfer_void.json";
        when(status_color.lowercase()){
            "red" ->api = "/transactions/transfer_delete.json"
            "green" ->api = "/transactions/transfer_delete.json"
        }
        val transferLayoutProgressBar = context.findViewById<RelativeLayout>(R.id.transferLayoutProgressBar)
        transferLayoutProgressBar.visibility = View.VISIBLE
        val keyin_password_text = context.findViewById<TextView>(R.id.keyinPasswordText)
        val passwordText = keyin_password_text!!.text.toString()

        RetrofitClient.getInstance()
            .api
            .checkPasswordLogin(SharedPrefManager.getInstance(context!!).user.token,GlobalData().device,GlobalData().appversion,GlobalData().passkey,context.getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang","en"),passwordText)
            .enqueue(TransferDeleteCallback(api, context, activity_id, transferLayoutProgressBar, keyin_password_text))
    }

    /**
     * Rebuilds the winning list and shows the grand total of all prizes beneath it. Example:
     * prizes 10.0 and 25.5 produce two rows and a total of 35.5; an empty list clears the rows and
     * formats a total of 0.0.
     */
    fun ListWinning(context: Activity,data:List<BetDetailNumberWinning>){
        // Any exception inside, such as a view id that is not found, ends the method quietly,
        // keeping the rows already added and leaving the total unchanged.
        try{
        var inflator = LayoutInflater.from(context.applicationContext)
        var winningList = context.findViewById<LinearLayout>(R.id.historyResultWinningWrapper)
        var historyResultWinningTotal = context.findViewById<TextView>(R.id.historyResultWinningTotal)


        // The sum uses the raw double prizes, not the formatted text, so formatting does not
        // affect the total.
        var sum = 0.0
            winningList.removeAllViews()
        for(list in data){
            var layoutWinningList = inflator.inflate(R.layout.activity_history_result_winning, null, false)
            var histroryItemNumber = layoutWinningList.findViewById<TextView>(R.id.historyWinningItemNumber)
            var histroryItemWinTyoe = layoutWinningList.findViewById<TextView>(R.id.historyWinningItemWinTyoe)
            var histroryItemWinPrice = layoutWinningList.findViewById<TextView>(R.id.historyWinningItemWinPrize)


            histroryItemNumber.setText(list.number)
            histroryItemWinTyoe.setText(list.win_type)
            // Each prize is formatted into its own row through WinningPrizeUpdater.
            Common().formatNumber(list.total_win_price, WinningPrizeUpdater(histroryItemWinPrice))
            sum += list.total_win_price
            winningList!!.addView(layoutWinningList)
        }
        // The total is formatted only after the loop, once every prize has been added.
        Common().formatNumber(sum, WinningTotalUpdater(historyResultWinningTotal))
        }catch (e:Exception){

        }

    }
    /**
     * Binds three commission spinners to the lists held on AccountSetting's companion, sets each
     * to its first entry, and then attaches one listener per spinner.
     */
    fun buildSelectCommission(context: Activity){

        var settingPositionTaking = context.findViewById<Spinner>(R.id.settingPositionTaking)
        var settingGdlTaking = context.findViewById<Spinner>(R.id.settingGdlTaking)
        var settingLottoTaking = context.findViewById<Spinner>(R.id.settingLottoTaking)

        // The lists are read when this runs, so AccountSetting must fill them before this method
        // is called for the spinners to show entries.
        var mListCommissions = AccountSetting.listCommissions
        var mListGDLCommissions = AccountSetting.listGDLCommissions
        var mListLottoCommissions = AccountSetting.listLottoCommissions
        // create an array adapter
        // and pass the required parameter
        val ad = ArrayAdapter(
            context,
            android.R.layout.simple_spinner_item, mListCommissions
        )
        // set simple layout resource file
        // for each item of spinner
        ad.setDropDownViewResource(
            android.R.layout
                .simple_spinner_dropdown_item
        )

        // Set the ArrayAdapter (ad) data

        // Set the ArrayAdapter (ad) data
        // on the Spinner which binds data to spinner
        settingPositionTaking.setAdapter(ad)


        // The GDL spinner gets its own adapter over the GDL list, so each spinner's positions
        // match its own list.
        val adgdl = ArrayAdapter(
            context,
            android.R.layout.simple_spinner_item, mListGDLCommissions
        )
        // set simple layout resource file
        // for each item of spinner
        adgdl.setDropDownViewResource(
            android.R.layout
                .simple_spinner_dropdown_item
        )


        settingGdlTaking.setAdapter(adgdl)

        // The Lotto spinner gets a separate adapter in the same way.
        val adlotto = ArrayAdapter(
            context,
            android.R.layout.simple_spinner_item, mListLottoCommissions
        )
        // set simple layout resource file
        // for each item of spinner
        adlotto.setDropDownViewResource(
            android.R.layout
                .simple_spinner_dropdown_item
        )


        settingLottoTaking.setAdapter(adlotto)


        // The selection is set to the first entry before the listeners are attached below.
        settingPositionTaking.setSelection(0)
        settingGdlTaking.setSelection(0)
        settingLottoTaking.setSelection(0)


// perform set on item selected event on the spinner

        // perform set on item selected event on the spinner
        settingPositionTaking.setOnItemSelectedListener(PositionTakingCommissionListener())
        // Each spinner has its own listener class, so a change in one list is handled apart from
        // the other two.
        settingGdlTaking.setOnItemSelectedListener(GdlTakingCommissionListener())
        settingLottoTaking.setOnItemSelectedListener(LottoTakingCommissionListener())

    }

    /**
     * Appends one row per downline account showing name, phone and three commission values. The
     * three prize grids are looked up once and passed to every row's listener along with that
     * account's ids, commissions and packages.
     */
    fun ListDownline(context:Activity,data:List<AccountList>){
        val inflater = LayoutInflater.from(context.applicationContext)
        val wrapper = context.findViewById<LinearLayout>(R.id.accountDownlineWrapper)
        // These are looked up as GridViewDrawDate, so the views with these ids must be of that
        // type.
        val prizeGrid = context.findViewById<GridViewDrawDate>(R.id.prizeGrid)
        val prizeGdLottoGrid = context.findViewById<GridViewDrawDate>(R.id.prizeGdLottoGrid)
        val prizeLottoGrid = context.findViewById<GridViewDrawDate>(R.id.prizeLottoGrid)


        for(accountList in data) {

            val head = inflater.inflate(R.layout.activity_list_downline_item, null, false)
            val accountDownlineItemWrapper = head.findViewById<LinearLayout>(R.id.accountDownlineItemWrapper)
            val accountDownlineName = head.findViewById<TextView>(R.id.accountDownlineName)
            val accountDownlinePhoneNumber = head.findViewById<TextView>(R.id.accountDownlinePhoneNumber)
            val accountDownlineCommission = head.findViewById<TextView>(R.id.accountDownlineCommission)
            val accountDownlineGDLCommission = head.findViewById<TextView>(R.id.accountDownlineGDLCommission)
            val accountDownlineLottoCommission = head.findViewById<TextView>(R.id.accountDownlineLottoCommission)

            // The values below are read once per row and captured by the listener, so a click uses
            // the data this row was built with.
            val account_id = accountList.account.id
            val full_name = accountList.user.full_name
            val commission = accountList.accountPackageCommission.commission
            val company_commission = accountList.accountPackageCommissionCompany.commission
            val lotto_commission = accountList.accountPackageCommissionLotto.commission
            // The backticks are needed because package is a Kotlin keyword.
            val packages = accountList.accountPackageGame.`package`
            val package_gdl = accountList.accountPackageGame.packageGDL
            val package_lotto = accountList.accountPackageGame.packageLotto

            accountDownlineName.setText(full_name)
            accountDownlinePhoneNumber.setText(accountList.user.userProfile.no_hp)
            accountDownlineCommission.setText(commission)
            accountDownlineGDLCommission.setText(company_commission)
            accountDownlineLottoCommission.setText(lotto_commission)

            // The row is attached before its listener is set; the listener also receives the
            // wrapper and the inflater.
            wrapper!!.addView(head)

            accountDownlineItemWrapper.setOnClickListener(
                BuildInflaterListDownlineClickListener(
                    account_id,
                    full_name,
                    commission,
                    company_commission,
                    lotto_commission,
                    packages,
                    package_gdl,
                    package_lotto,
                    this,
                    inflater,
                    wrapper,
                    context,
                    prizeGrid,
                    prizeGdLottoGrid,
                    prizeLottoGrid
                )
            )
        }
    }

    /**
     * Appends one win/loss row per WlDataResponse entry. The transfer section is shown only where
     * transfer_calc is 1, and a row is clickable only when its account differs from
     * ReportWL.parent_id.
     */
    fun ListReportWl(context:Activity,data:ReportWlDataResponse){
        val inflater = LayoutInflater.from(context.applicationContext)
        val wrapper = context.findViewById<LinearLayout>(R.id.wlListGrid)
        val dataFrom = context.findViewById<EditText>(R.id.wlListStartDateTxt)
        val dateTo = context.findViewById<EditText>(R.id.wlListEndDateTxt)

        val list:List<WlDataResponse> = data.data;

        // An empty data list gives the range 0..-1, so no rows are added.
        for(i: Int in 0.. (list.size - 1)) {

            val head = inflater.inflate(R.layout.activity_report_wl_list_item, null, false)
            val wlItemWrapper = head.findViewById<LinearLayout>(R.id.wlItemWrapper)
            val wlItemAgentTicket = head.findViewById<TextView>(R.id.wlItemAgentTicket)
            val wlItemCommission = head.findViewById<TextView>(R.id.wlItemCommission)
            val wlItemWin = head.findViewById<TextView>(R.id.wlItemWin)
            val wlItemTransfer = head.findViewById<TextView>(R.id.wlItemTransfer)
            val wlItemReceive = head.findViewById<TextView>(R.id.wlItemReceive)
            val wlItemProfit = head.findViewById<TextView>(R.id.wlItemProfit)
            val wlItemMyTicket = head.findViewById<TextView>(R.id.wlItemMyTicket)
            val wlItemAgentName = head.findViewById<TextView>(R.id.wlItemAgentName)
            val wlTransferWrapper = head.findViewById<LinearLayout>(R.id.wlTransferWrapper)



            val account_id = list[i].account.id

            wlItemAgentTicket.setText(list[i].myProfit.downline_ticket)
            wlItemCommission.setText(list[i].myProfit.my_commission)
            wlItemWin.setText(list[i].myProfit.my_win_price)
            wlItemTransfer.setText(list[i].myTransfer.transfer)
            wlItemReceive.setText(list[i].myTransfer.receive)
            wlItemProfit.setText(list[i].myProfit.total_profit)
            wlItemMyTicket.setText(list[i].myProfit.my_ticket)
            wlItemAgentName.setText(list[i].user.full_name)

            // Any transfer_calc other than 1 hides the transfer section with GONE, so it takes no
            // space.
            if(list[i].myTransfer.transfer_calc==1){
                wlTransferWrapper.visibility = View.VISIBLE
            }else{
                wlTransferWrapper.visibility = View.GONE
            }

            wlItemWrapper.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f
            )

            // The row is attached before its click listener, as in the other list builders.
            wrapper!!.addView(head)

            //if ParentId are not same
            if(ReportWL.parent_id!=account_id.toString()) {
                // The comparison uses account_id converted to a string against the static
                // parent_id, so the row for the current parent gets no listener; other rows pass
                // their id, the date fields and the row index to the listener.
                wlItemWrapper.setOnClickListener(
                        BuildInflaterListReportWlClickListener(
                                account_id,
                                inflater,
                                wrapper,
                                context,
                                dataFrom,
                                dateTo,
                                i
                        )
                )
            }

        }//list
    }

}
