/*
 * Lets the user compose bets and keeps them in a local cart until they are sent. onCreate reads
 * the preselected companies, dates and number from the intent and restores the cart from
 * preferences with loadCart. openTicket then fetches the games, companies and dates and builds the
 * screen in order: company chips, the digit limit, amount inputs, date chips, the cart headers and
 * one row per restored entry. addCart appends one entry to every listCart* list at the same index,
 * draws it with loadTicket and saves the cart with setDataCart; loadSubmit sends those lists as
 * JSON. listCompanyId, listCompany, listCompanyGame and listCompanyDate share one index, as do
 * listGame and listGameAmount, and lookups depend on both alignments. set_timer, timer, onPause,
 * onResume and checkLogin together clear the stored session after too long in the background.
 */
package com.example.fourdliveresults

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.functions.AccountManager
import com.example.fourdliveresults.functions.Common
import com.example.fourdliveresults.models.BetResponse
import com.example.fourdliveresults.models.Company
import com.example.fourdliveresults.models.CompanyGame
import com.example.fourdliveresults.models.Game
import com.example.fourdliveresults.models.ListResponse
import com.example.fourdliveresults.models.LoginCheckResponse
import com.example.fourdliveresults.models.OpenTicketResponse
import com.example.fourdliveresults.storage.SharedPrefManager
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlin.jvm.internal.Ref

/**
 * Composes bets: a number, the companies and draw dates, one amount per game. Add puts an entry in
 * the cart lists (kept in the "Cart" preferences) and draws its row; Submit sends the cart to the
 * server and opens BuyTicketCart.
 */
class BuyTicket : AppCompatActivity() {

    /**
     * Timer state: "" means nothing is scheduled, "on" means onPause has scheduled the logout
     * task, and "off" means the screen is being left, so onPause schedules nothing.
     */
    var set_timer = ""
    /**
     * Cancelled by onResume when a task is pending and by onDestroy. A cancelled java.util.Timer
     * cannot schedule again, so onResume replaces it with a new one.
     */
    var timer: Timer = Timer()

    /**
     * Ids (as text) of the selected companies. They decide the digit limit, which amount inputs
     * exist, which dates are offered and which companies addCart puts on an entry.
     */
    var listSelectedCompany = ArrayList<String>()
    /**
     * Ids of the chosen draw dates. BuyTicketLoadDate drops any id that is no longer offered.
     */
    var listSelectedDate = ArrayList<String>()
    /**
     * Grand total of all drawn entries. It starts at 0 for each screen, and loadTicket adds each
     * entry's total as it draws it, so the restored entries are summed when openTicket draws them.
     */
    var cartTotal = 0.0
    /**
     * The bet number of each entry. This and the other listCart* lists down to
     * listCartCompanyGameFormatType are indexed by entry, so entry 2 is listCart[2] together with
     * listCartCompany[2], listCartDate[2] and so on.
     */
    var listCart = ArrayList<String>()
    var listCartUUID = ArrayList<String>()
    /**
     * The company ids of each entry: listCartCompany[entry] lists the companies that take the
     * number.
     */
    var listCartCompany = ArrayList<ArrayList<String>>()
    /**
     * The draw date ids of each entry, as yyyy-MM-dd text, which loadTicket parses when it writes
     * the date notes.
     */
    var listCartDate = ArrayList<ArrayList<String>>()
    /**
     * Amounts as text, shaped [entry][date][game], with games in server order. For example,
     * listCartDateGame[0][1][2] is the third game's amount on the second date of the first entry.
     */
    var listCartDateGame = ArrayList<ArrayList<ArrayList<String>>>()
    /**
     * The same shape as listCartDateGame. addCart fills it with "0" for every game.
     */
    var listCartDateGameSO = ArrayList<ArrayList<ArrayList<String>>>()
    /**
     * [entry][date] gives the company ids that take the entry on that date. addCart copies the
     * same companies onto every date.
     */
    var listCartDateCompany = ArrayList<ArrayList<ArrayList<String>>>()
    /**
     * [entry][date][company] gives the amounts per game, so each company on each date carries the
     * full amount list.
     */
    var listCartDateCompanyGame = ArrayList<ArrayList<ArrayList<ArrayList<String>>>>()
    /**
     * "gdlotto" or "default" for each entry, taken from typeSelectedDate when the entry is added.
     */
    var listCartCompanyType = ArrayList<String>()
    /**
     * "toto" places an entry in the toto cart list with toto headers; anything else places it in
     * the default list.
     */
    var listCartCompanyGameType = ArrayList<String>()
    /**
     * Optional decoration of each entry's number: "iBox", "RVRS" or "Box" change how loadTicket
     * shows it, and addCart stores "". The list may be shorter than listCart for a restored cart.
     */
    var listCartCompanyGameFormatType: ArrayList<String>? = ArrayList()
    /**
     * The distinct company-code sets, such as "M|P". These notes are indexed by set, not by entry.
     */
    var listCartCompanyNote = ArrayList<String>()
    /**
     * listCartBetNote[i] holds the bet notes of every entry whose company set is
     * listCartCompanyNote[i].
     */
    var listCartBetNote = ArrayList<ArrayList<String>>()
    /**
     * The distinct draw dates of the new entries, formatted as dd/MM. They become the first line
     * of the ticket note.
     */
    var listCartDateNote = ArrayList<String>()

    /**
     * Stays true until loadTicket draws a default-type entry. setDataCart hides the default cart
     * list while it is true.
     */
    @JvmField
    var cartDefaultEmpty = true

    /**
     * The same flag for the toto cart list.
     */
    @JvmField
    var cartTotoEmpty = true

    /**
     * Comma-joined company ids from the intent, or "null" when the extra is missing.
     */
    var selectedCompany = ""
    var selectedDateId = ""
    var selectedDateName = ""
    /**
     * "gdlotto" offers the GD Lotto dates when no company is selected and marks new entries as
     * gdlotto.
     */
    var typeSelectedDate = ""
    /**
     * True when opened from the company screen. Back then returns there instead of to Dashboard.
     */
    var fromCompany = false

    /**
     * Filled by openTicket from the server. Until the response arrives every list is empty, so
     * inputs and chips are built only after it.
     */
    var listDefaultGame: List<Game> = ArrayList()
    var listTotoGame: List<Game> = ArrayList()
    var listCompany: List<Company> = ArrayList()
    /**
     * Rebuilt from listCompany in openTicket. indexOf(companyId) therefore gives the position in
     * listCompany, listCompanyGame and listCompanyDate, and -1 means the company is unknown.
     */
    var listCompanyId: ArrayList<String> = ArrayList()
    var listCompanyGame: List<List<CompanyGame>> = ArrayList()
    var listCompanyDate: ArrayList<ArrayList<String>> = ArrayList()
    /**
     * All open dates. Their order sets the order of an entry's dates, and their names label date
     * chips and cart rows.
     */
    var listDate: List<ListResponse> = ArrayList()
    var listDefaultDate: List<ListResponse> = ArrayList()
    var listGdlottoDate: List<ListResponse> = ArrayList()

    // The games of the typed number's kind and one amount input per game (null where no selected
    // company sells the game), so amounts keep the server's default_games / toto_games order.
    var listGame: List<Game> = ArrayList()
    var listGameAmount: ArrayList<EditText?> = ArrayList()
    /**
     * The game key the amount inputs were last built for. The number's text watcher compares
     * against it to decide whether a rebuild is needed.
     */
    var gameKey = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_ticket)

        // The layout has its own toolbar, which takes the back action.
        supportActionBar?.hide()

        findViewById<Toolbar>(R.id.topBarBuyTicket).setNavigationOnClickListener {
            onBackPressed()
        }
        findViewById<Button>(R.id.buyTicketChangeCompany).setOnClickListener {
            loadChangeCompany()
        }
        findViewById<Button>(R.id.buyTicketAddCart).setOnClickListener {
            addCart()
        }
        findViewById<Button>(R.id.buyTicketSubmit).setOnClickListener {
            loadSubmit()
        }

        // Two families of extras: BuyTicketCompany.* from the company screen, BuyTicket.* from
        // the next-draw and meaning grids. A missing extra reads as the text "null".
        val selectedCompanyTemp = intent?.extras?.getStringArrayList("BuyTicketCompany.CompanyArrId")
        // toString() on a missing extra gives the text "null", which is why the checks below
        // compare against "null".
        selectedCompany = intent?.extras?.getString("BuyTicketCompany.CompanyId").toString()
        selectedDateId = intent?.extras?.getString("BuyTicketCompany.SelectedDateId").toString()
        selectedDateName = intent?.extras?.getString("BuyTicketCompany.SelectedDateName").toString()
        // For example, an intent from a grid without BuyTicketCompany.CompanyId gives "null", so
        // fromCompany is false and the BuyTicket.* extras are read instead.
        fromCompany = selectedCompany != "null"
        if (!fromCompany) {
            selectedCompany = intent?.extras?.getString("BuyTicket.SelectedCompany").toString()
            selectedDateId = intent?.extras?.getString("BuyTicket.SelectedDateId").toString()
        }
        // Read from the BuyTicket.* family in both cases.
        typeSelectedDate = intent?.extras?.getString("BuyTicket.TypeSelectedDate").toString()
        val number = intent?.extras?.getString("BuyTicket.number").toString()

        // The array extra wins over the comma string. For example, "3,5" becomes ["3","5"] only
        // when no array was passed.
        if (selectedCompanyTemp != null && selectedCompanyTemp.size > 0) {
            listSelectedCompany.addAll(selectedCompanyTemp)
        } else if (selectedCompany != "null" && selectedCompany != "") {
            listSelectedCompany.addAll(selectedCompany.split(","))
        }
        if (selectedDateId != "null" && selectedDateId != "") {
            listSelectedDate.add(selectedDateId)
        }

        val numberTxt = findViewById<EditText>(R.id.buyTicketNumberTxt)
        // A number passed in fills the field before the watcher is attached, so it triggers no
        // rebuild. The games for it are built later in openTicket.
        if (number != "null") {
            numberTxt.setText(number)
        }
        numberTxt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // For example, typing "1234" then "12345" changes the key from "default" to "5" and
            // rebuilds the inputs. Going from "12" to "123" keeps "default" and rebuilds nothing.
            override fun afterTextChanged(s: Editable?) {
                // The games change only between 4 digits and 5 or 6, so typed amounts are kept
                // while the number is typed.
                if (numberGameKey(s.toString()) != gameKey) {
                    BuyTicketLoadGame()
                }
            }
        })

        // The cart must be loaded before openTicket, because its response draws every entry of
        // listCart.
        loadCart()
        openTicket()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * super is not called. The screen is replaced by starting another activity with a cleared
     * task. Setting "off" first stops the coming onPause from scheduling the logout.
     */
    override fun onBackPressed() {
        set_timer = "off"
        // Opened from the company screen: back returns there with the same picks.
        if (fromCompany) {
            loadChangeCompany()
        } else {
            val intent = Intent(this, Dashboard::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }
    }

    /**
     * Sends the selection both as a joined string and as the list. For example, ["3","5"] becomes
     * "3,5". The date is passed on too, so the picks survive the round trip.
     */
    fun loadChangeCompany() {
        set_timer = "off"
        var companyIds = ""
        for (item: String in listSelectedCompany) {
            companyIds = if (companyIds == "") item else "$companyIds,$item"
        }
        val intent = Intent(this, BuyTicketCompany::class.java)
        intent.putExtra("BuyTicketCompany.CompanyId", companyIds)
        intent.putExtra("BuyTicketCompany.CompanyArrId", listSelectedCompany as Serializable?)
        intent.putExtra("BuyTicketCompany.SelectedDateId", selectedDateId)
        intent.putExtra("BuyTicketCompany.SelectedDateName", selectedDateName)
        // CLEAR_TASK ends this screen. The cart survives only through the "Cart" preferences.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    /**
     * Called by loadTicket when it draws an entry. setDataCart reads these flags to show the
     * lists.
     */
    fun setCartDefaultEmpty(empty: Boolean) {
        cartDefaultEmpty = empty
    }

    fun setCartTotoEmpty(empty: Boolean) {
        cartTotoEmpty = empty
    }

    /**
     * Restores the cart lists from the "Cart" preferences (written here, by the rebuy actions and
     * emptied by logout). A missing key reads as an empty list.
     */
    fun loadCart() {
        val gson = Gson()
        val sp = getSharedPreferences("Cart", Context.MODE_PRIVATE)
        // Gson needs the full generic type of each nested ArrayList depth, which these TypeToken
        // subclasses supply.
        val list = BuyTicketArrayListTypeToken().type
        val list2D = BuyTicketArrayList2DTypeToken().type
        val list3D = BuyTicketArrayList3DTypeToken().type
        val list4D = BuyTicketArrayList4DTypeToken().type

        // Gson returns null for a stored "null", so the elvis keeps every list non-null.
        listCart = gson.fromJson(sp.getString("listCartJson", "[]"), list) ?: ArrayList()
        listCartUUID = gson.fromJson(sp.getString("listCartUUIDJson", "[]"), list) ?: ArrayList()
        listCartCompanyType = gson.fromJson(sp.getString("listCartCompanyTypeJson", "[]"), list) ?: ArrayList()
        listCartCompanyGameType = gson.fromJson(sp.getString("listCartCompanyGameTypeJson", "[]"), list) ?: ArrayList()
        listCartCompanyNote = gson.fromJson(sp.getString("listCartCompanyNoteJson", "[]"), list) ?: ArrayList()
        listCartDateNote = gson.fromJson(sp.getString("listCartDateNoteJson", "[]"), list) ?: ArrayList()
        listCartCompanyGameFormatType = gson.fromJson(sp.getString("listCartCompanyGameFormatTypeJson", "[]"), list) ?: ArrayList()
        listCartCompany = gson.fromJson(sp.getString("listCartCompanyJson", "[]"), list2D) ?: ArrayList()
        listCartDate = gson.fromJson(sp.getString("listCartDateJson", "[]"), list2D) ?: ArrayList()
        listCartBetNote = gson.fromJson(sp.getString("listCartBetNoteJson", "[]"), list2D) ?: ArrayList()
        listCartDateGame = gson.fromJson(sp.getString("listCartDateGameJson", "[]"), list3D) ?: ArrayList()
        listCartDateGameSO = gson.fromJson(sp.getString("listCartDateGameSOJson", "[]"), list3D) ?: ArrayList()
        listCartDateCompany = gson.fromJson(sp.getString("listCartDateCompanyJson", "[]"), list3D) ?: ArrayList()
        listCartDateCompanyGame = gson.fromJson(sp.getString("listCartDateCompanyGameJson", "[]"), list4D) ?: ArrayList()

        // The rebuy writers keep no bet notes: each company note gets an empty list, so the two
        // lists stay parallel.
        while (listCartBetNote.size < listCartCompanyNote.size) {
            listCartBetNote.add(ArrayList())
        }
    }

    /**
     * Drops one cart entry from the lists indexed in parallel by entry, so they stay aligned. The
     * date lists and the format-type list are not filled for a restored cart, so each is trimmed
     * only when it held one entry more than the cart now does.
     */
    fun removeCartEntry(indexCart: Int) {
        // These lists are always filled for each entry and lose their element unconditionally.
        listCart.removeAt(indexCart)
        listCartUUID.removeAt(indexCart)
        listCartCompany.removeAt(indexCart)
        listCartDate.removeAt(indexCart)
        listCartDateGame.removeAt(indexCart)
        // Example: with 3 entries, removing index 1 leaves listCart at 2. A filled list of size 3
        // is larger and loses index 1, while an empty restored list of size 0 is left alone.
        for (list in listOf(listCartDateGameSO, listCartDateCompany, listCartDateCompanyGame, listCartCompanyGameFormatType)) {
            if (list != null && list.size > listCart.size) {
                list.removeAt(indexCart)
            }
        }
        listCartCompanyType.removeAt(indexCart)
        listCartCompanyGameType.removeAt(indexCart)
    }

    /**
     * Saves the cart lists under the 14 "Cart" keys and shows only the cart lists that hold
     * entries.
     */
    fun setDataCart() {
        // Only lists that loadTicket flagged as non-empty are shown.
        findViewById<LinearLayout>(R.id.buyTicketListCartDefault).visibility =
            if (cartDefaultEmpty) View.GONE else View.VISIBLE
        findViewById<LinearLayout>(R.id.buyTicketListCartToto).visibility =
            if (cartTotoEmpty) View.GONE else View.VISIBLE

        val gson = Gson()
        // Every key is rewritten on each call, so the stored cart always mirrors the lists in
        // memory. apply() writes in the background.
        val editor = getSharedPreferences("Cart", Context.MODE_PRIVATE).edit()
        editor.putString("listCartJson", gson.toJson(listCart))
        editor.putString("listCartUUIDJson", gson.toJson(listCartUUID))
        editor.putString("listCartCompanyJson", gson.toJson(listCartCompany))
        editor.putString("listCartDateJson", gson.toJson(listCartDate))
        editor.putString("listCartDateGameJson", gson.toJson(listCartDateGame))
        editor.putString("listCartDateGameSOJson", gson.toJson(listCartDateGameSO))
        editor.putString("listCartDateCompanyJson", gson.toJson(listCartDateCompany))
        editor.putString("listCartDateCompanyGameJson", gson.toJson(listCartDateCompanyGame))
        editor.putString("listCartCompanyTypeJson", gson.toJson(listCartCompanyType))
        editor.putString("listCartCompanyGameTypeJson", gson.toJson(listCartCompanyGameType))
        editor.putString("listCartCompanyNoteJson", gson.toJson(listCartCompanyNote))
        editor.putString("listCartDateNoteJson", gson.toJson(listCartDateNote))
        editor.putString("listCartBetNoteJson", gson.toJson(listCartBetNote))
        editor.putString("listCartCompanyGameFormatTypeJson", gson.toJson(listCartCompanyGameFormatType))
        editor.apply()
    }

    /** Games, companies and draw dates on sale; then the chips, the inputs and the saved cart. */
    fun openTicket() {
        val progressBar = findViewById<RelativeLayout>(R.id.buyTicketWrapperProgressBar)
        progressBar.visibility = View.VISIBLE

        // The server is called with the login token, device, app version, passkey and the saved
        // language, which defaults to "en".
        RetrofitClient
            .getInstance()
            .api
            .openTicket(
                SharedPrefManager.getInstance(this).user.token,
                GlobalData().device,
                GlobalData().appversion,
                GlobalData().passkey,
                getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang", "en")
            )
            .enqueue(object : Callback<OpenTicketResponse> {
                override fun onResponse(call: Call<OpenTicketResponse>, response: Response<OpenTicketResponse>) {
                    val data = response.body()?.data
                    // Only status 1 fills the screen. Otherwise the server message is shown, which
                    // may be null, and the lists stay empty.
                    if (data != null && data.status == 1) {
                        listDefaultGame = data.default_games
                        listTotoGame = data.toto_games
                        listCompany = data.companies
                        listCompanyGame = data.company_games
                        listCompanyDate = data.company_dates
                        listDate = data.dates
                        listDefaultDate = data.default_dates
                        listGdlottoDate = data.gdlotto_dates
                        // Rebuilt in listCompany order so that indexOf lines up with company_games
                        // and company_dates.
                        listCompanyId = ArrayList()
                        for (company in listCompany) {
                            listCompanyId.add(company.id.toString())
                        }

                        // Order matters here. checkTextByCompany may shorten the number before
                        // BuyTicketLoadGame reads it, and loadTicketHeader clears both cart lists,
                        // so it must run before the rows are appended.
                        loadCompany()
                        checkTextByCompany()
                        BuyTicketLoadGame()
                        BuyTicketLoadDate()
                        loadTicketHeader()
                        // restored = true, so the rows get the load-cart delete listener and the
                        // notes are not added a second time.
                        for (i in listCart.indices) {
                            loadTicket(i, true)
                        }
                        // Shows the cart lists now flagged non-empty and rewrites the preferences.
                        setDataCart()
                    } else {
                        Toast.makeText(this@BuyTicket, response.body()?.data?.msg, Toast.LENGTH_SHORT).show()
                    }
                    progressBar.visibility = View.INVISIBLE
                }

                override fun onFailure(call: Call<OpenTicketResponse>, t: Throwable) {
                    Toast.makeText(this@BuyTicket, t.message, Toast.LENGTH_SHORT).show()
                    progressBar.visibility = View.INVISIBLE
                }
            })
    }

    /** One chip per company; a tap toggles it (BuyTicketCompanyClickListener). */
    fun loadCompany() {
        // The Ref holders are shared objects handed to the click listener, so the listener reads
        // the same inflater, layout and lists this method uses.
        val layoutInflater = Ref.ObjectRef<LayoutInflater?>()
        layoutInflater.element = LayoutInflater.from(this)
        val buyTicketListCompany = Ref.ObjectRef<LinearLayout?>()
        buyTicketListCompany.element = findViewById(R.id.buyTicketListCompany)
        buyTicketListCompany.element!!.removeAllViews()
        val drawCompanyList = Ref.ObjectRef<ArrayList<String>>()
        drawCompanyList.element = listCompanyId
        val companyCount = Ref.IntRef()
        companyCount.element = listCompany.size
        // Every chip's listener gets this same IntRef. Once the loop ends it holds the chip count,
        // not the chip's own position.
        val idx = Ref.IntRef()

        for (company in listCompany) {
            // A new holder for each chip, so every listener keeps its own company id.
            val companyId = Ref.ObjectRef<String>()
            companyId.element = company.id.toString()
            val viewList = Ref.ObjectRef<View?>()
            // Inflated without a parent, so the layout params are set below before the chip is
            // added.
            viewList.element = layoutInflater.element!!.inflate(R.layout.grid_item_company, null, false)

            Picasso.get().load(company.logo).into(viewList.element!!.findViewById<ImageView>(R.id.grdItemCompanyImg))
            viewList.element!!.findViewById<TextView>(R.id.grdItemCompanyText).text = company.name
            // Painted as the click listener paints them: accent when selected, grey otherwise.
            if (listSelectedCompany.indexOf(companyId.element) < 0) {
                viewList.element!!.setBackgroundColor(resources.getColor(R.color.colorGrey))
            } else {
                viewList.element!!.setBackgroundColor(resources.getColor(R.color.colorAccent))
            }
            // Width 0 with weight 1 gives every chip an equal share of the row.
            viewList.element!!.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1F)
            viewList.element!!.setOnClickListener(
                BuyTicketCompanyClickListener(
                    companyId, this, layoutInflater, this, drawCompanyList, idx, companyCount, viewList,
                    buyTicketListCompany
                )
            )
            buyTicketListCompany.element!!.addView(viewList.element)
            idx.element++
        }
    }

    /**
     * Limits the number to the longest game the selected companies sell: 4 digits, or 6 when one
     * of them sells 5D / 6D. With no company selected any length up to 6 is allowed.
     */
    fun checkTextByCompany() {
        // Example: company "3" sells games with digits "4" and "6", so maxDigit becomes 6.
        // Companies missing from listCompanyId are skipped and leave the limit at 4.
        var maxDigit = if (listSelectedCompany.isEmpty()) 6 else 4
        for (companyId in listSelectedCompany) {
            val idx = listCompanyId.indexOf(companyId)
            if (idx >= 0) {
                for (game in listCompanyGame[idx]) {
                    maxDigit = Math.max(maxDigit, game.digit.toInt())
                }
            }
        }
        val numberTxt = findViewById<EditText>(R.id.buyTicketNumberTxt)
        numberTxt.filters = arrayOf(InputFilter.LengthFilter(maxDigit))
        // Text beyond the new limit is cut. For example, "12345" under a 4-digit limit becomes
        // "1234".
        if (numberTxt.text.length > maxDigit) {
            numberTxt.setText(numberTxt.text.substring(0, maxDigit))
        }
    }

    /** "default" for up to 4 digits, else the digit count of the toto game it takes ("5", "6"). */
    fun numberGameKey(number: String): String {
        // Examples: "123" and "" give "default", and "12345" gives "5". Only a change of this key
        // rebuilds the inputs.
        return if (number.length >= 5) number.length.toString() else "default"
    }

    /**
     * One amount input per game: 4-digit numbers take the default games, 5-6 digits the toto game
     * of their length. A game no selected company sells gets no input.
     */
    fun BuyTicketLoadGame() {
        val number = findViewById<EditText>(R.id.buyTicketNumberTxt).text.toString()
        gameKey = numberGameKey(number)
        // The key is saved before building, so the watcher sees the current kind.
        listGame = if (gameKey == "default") listDefaultGame else listTotoGame

        val buyTicketListGame = findViewById<LinearLayout>(R.id.buyTicketListGame)
        buyTicketListGame.removeAllViews()
        listGameAmount = ArrayList()
        for (game in listGame) {
            // With no company selected every game counts as sold. Otherwise at least one selected,
            // known company must list the game's id.
            var sold = listSelectedCompany.isEmpty()
            for (companyId in listSelectedCompany) {
                val idx = listCompanyId.indexOf(companyId)
                // game_id is compared as text against the game's id turned into text.
                if (idx >= 0 && listCompanyGame[idx].any { it.game_id == game.id.toString() }) {
                    sold = true
                }
            }
            // A toto number gets an input only for the game of its length. For example, "12345"
            // gets the game whose digit is "5", and the "6" game gets null.
            if (!sold || (gameKey != "default" && game.digit != gameKey)) {
                // The null keeps listGameAmount one-to-one with listGame, which is what lets
                // addCart read listGameAmount.getOrNull(i) for listGame[i].
                listGameAmount.add(null)
                continue
            }
            val amountTxt = EditText(this)
            amountTxt.hint = game.name
            amountTxt.gravity = Gravity.CENTER
            amountTxt.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            amountTxt.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1F)
            buyTicketListGame.addView(amountTxt)
            listGameAmount.add(amountTxt)
        }
    }

    /**
     * One chip per open draw date: the dates every selected company draws on, or with none
     * selected the default (or GD Lotto) dates. A selected date no longer offered is dropped.
     */
    fun BuyTicketLoadDate() {
        val dateIds = ArrayList<String?>()
        if (listSelectedCompany.isEmpty()) {
            // With no company selected the list depends on typeSelectedDate, and listDate is not
            // used.
            for (date in if (typeSelectedDate == "gdlotto") listGdlottoDate else listDefaultDate) {
                dateIds.add(date.id)
            }
        } else {
            for (date in listDate) {
                var drawn = true
                for (companyId in listSelectedCompany) {
                    val idx = listCompanyId.indexOf(companyId)
                    // A date is kept only when every selected company draws on it. For example, A
                    // with [d1, d2] and B with [d2] leaves d2, and an unknown company id removes
                    // every date.
                    if (idx < 0 || listCompanyDate[idx].indexOf(date.id) < 0) {
                        drawn = false
                    }
                }
                if (drawn) {
                    dateIds.add(date.id)
                }
            }
        }
        // A chosen date that no longer passes the filter is deselected, so addCart cannot use it.
        listSelectedDate.retainAll(dateIds)

        val layoutInflater = Ref.ObjectRef<LayoutInflater?>()
        layoutInflater.element = LayoutInflater.from(this)
        val buyTicketListDate = Ref.ObjectRef<LinearLayout?>()
        buyTicketListDate.element = findViewById(R.id.buyTicketListDate)
        buyTicketListDate.element!!.removeAllViews()
        // The offered ids, shared with each date listener.
        val drawDateList = Ref.ObjectRef<ArrayList<String?>>()
        drawDateList.element = dateIds
        // Shared by all listeners like the company chip counter. After the loop it holds the
        // number of dates.
        val idx = Ref.IntRef()

        for (id in dateIds) {
            val dateId = Ref.ObjectRef<String>()
            // A new holder for each chip, so every listener keeps its own date id.
            dateId.element = id
            val viewList = Ref.ObjectRef<View?>()
            viewList.element = layoutInflater.element!!.inflate(R.layout.listview_draw_date, null, false)
            val drawDateItem = viewList.element!!.findViewById<TextView>(R.id.drawDateItem)
            // Default and GD Lotto ids missing from listDate show as the raw id.
            drawDateItem.text = dateName(id!!)
            // Painted as the click listener paints them.
            if (listSelectedDate.indexOf(id) < 0) {
                drawDateItem.setBackgroundColor(resources.getColor(R.color.colorGrey))
                drawDateItem.setTextColor(resources.getColor(R.color.colorDefault))
                drawDateItem.setTypeface(null, Typeface.NORMAL)
            } else {
                drawDateItem.setBackgroundColor(resources.getColor(R.color.colorAccent))
                drawDateItem.setTextColor(resources.getColor(R.color.colorWhite))
                drawDateItem.setTypeface(null, Typeface.BOLD)
            }
            drawDateItem.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1F)
            drawDateItem.setOnClickListener(
                BuyTicketDateClickListener(
                    drawDateItem, dateId, this, layoutInflater, this, drawDateList, idx, viewList,
                    buyTicketListDate
                )
            )
            buyTicketListDate.element!!.addView(viewList.element)
            idx.element++
        }
    }

    /** The server's label of a date id (e.g. "Sat 04/01"), or the id itself. */
    fun dateName(id: String): String {
        // A linear search of listDate, which is fine for the few dates on sale.
        for (date in listDate) {
            if (date.id == id) {
                return date.name
            }
        }
        return id
    }

    /**
     * Checks the number, a company selling it, a date and an amount, then appends the entry to
     * every cart list, draws its row and saves the cart.
     */
    fun addCart() {
        // Surrounding spaces are ignored.
        val number = findViewById<EditText>(R.id.buyTicketNumberTxt).text.toString().trim()
        // Exactly 4 to 6 digits. For example, "123", "1234567" and "12a4" are all rejected.
        if (!number.matches(Regex("\\d{4,6}"))) {
            Toast.makeText(this, resources.getString(R.string.buy_alert_enter_number), Toast.LENGTH_SHORT).show()
            return
        }
        // Only the selected companies that sell a game of this many digits take the number.
        val companies = ArrayList<String>()
        // Example: "12345" with A selling only 4D and B selling 5D gives companies [B]. A is
        // dropped from this entry but stays selected.
        for (companyId in listSelectedCompany) {
            val idx = listCompanyId.indexOf(companyId)
            if (idx >= 0 && listCompanyGame[idx].any { it.digit == number.length.toString() }) {
                companies.add(companyId)
            }
        }
        if (companies.isEmpty()) {
            Toast.makeText(this, resources.getString(R.string.buy_alert_select_company), Toast.LENGTH_SHORT).show()
            return
        }
        if (listSelectedDate.isEmpty()) {
            Toast.makeText(this, resources.getString(R.string.buy_alert_select_date), Toast.LENGTH_SHORT).show()
            return
        }
        // One amount per game of the number's kind, in the server's order; no input counts 0.
        val amounts = ArrayList<String>()
        var total = 0.0
        for (i in listGame.indices) {
            // Empty or non-numeric text counts 0, and so does a game with no input. For example,
            // inputs "2", "" and "1.5" give ["2.0","0","1.5"] with a total of 3.5.
            val amount = listGameAmount.getOrNull(i)?.text?.toString()?.toDoubleOrNull() ?: 0.0
            // Negative amounts are stored as "0" and add nothing to the total.
            amounts.add(if (amount > 0) amount.toString() else "0")
            total += Math.max(amount, 0.0)
        }
        if (total <= 0) {
            Toast.makeText(this, resources.getString(R.string.buy_alert_enter_amount), Toast.LENGTH_SHORT).show()
            return
        }

        // The selected dates in the order the server offers them.
        val dates = ArrayList<String>()
        // Dates follow listDate order, not the order they were tapped in.
        for (date in listDate) {
            if (listSelectedDate.indexOf(date.id) >= 0) {
                dates.add(date.id)
            }
        }
        // Each date gets its own copies. Sharing one list would make an edit to one date's amounts
        // change all of them.
        val dateGame = ArrayList<ArrayList<String>>()
        val dateGameSO = ArrayList<ArrayList<String>>()
        val dateCompany = ArrayList<ArrayList<String>>()
        val dateCompanyGame = ArrayList<ArrayList<ArrayList<String>>>()
        for (date in dates) {
            dateGame.add(ArrayList(amounts))
            // Same length as the amounts, all "0".
            val zeros = ArrayList<String>()
            for (amount in amounts) {
                zeros.add("0")
            }
            dateGameSO.add(zeros)
            dateCompany.add(ArrayList(companies))
            val companyGame = ArrayList<ArrayList<String>>()
            for (company in companies) {
                companyGame.add(ArrayList(amounts))
            }
            dateCompanyGame.add(companyGame)
        }

        // Every list gets its element in the same step, keeping the entry index parallel across
        // all of them.
        listCart.add(number)
        // A random id for the entry, handed to the delete listeners in loadTicket.
        listCartUUID.add(UUID.randomUUID().toString())
        listCartCompany.add(companies)
        listCartDate.add(dates)
        listCartDateGame.add(dateGame)
        listCartDateGameSO.add(dateGameSO)
        listCartDateCompany.add(dateCompany)
        listCartDateCompanyGame.add(dateCompanyGame)
        listCartCompanyType.add(if (typeSelectedDate == "gdlotto") "gdlotto" else "default")
        // Picks the cart list the row goes into, following the kind the inputs were built for.
        listCartCompanyGameType.add(if (gameKey == "default") "default" else "toto")
        // "" means loadTicket shows the number undecorated. The safe call leaves the list alone
        // when it is null.
        listCartCompanyGameFormatType?.add("")

        // restored = false, so loadTicket also records the entry's company, bet and date notes.
        loadTicket(listCart.size - 1, false)
        setDataCart()

        // Clearing fires the watcher. A toto key switches back to "default" and rebuilds the
        // inputs, clearing the amounts. A default key keeps the amounts for the next number.
        findViewById<EditText>(R.id.buyTicketNumberTxt).setText("")
    }

    /** The game header of both cart lists (default and toto), with a total column. */
    fun loadTicketHeader() {
        // Weight 1 so every game column and the total column share the row equally.
        val lparam = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT, 1F
        )
        val mInflater = LayoutInflater.from(applicationContext)
        val lists = arrayOf(R.id.buyTicketListCartDefault, R.id.buyTicketListCartToto)
        val games = arrayOf(listDefaultGame, listTotoGame)
        for (i in lists.indices) {
            val orderCartList = findViewById<LinearLayout>(lists[i])
            // This also removes the rows, so headers must be drawn before loadTicket appends
            // entries.
            orderCartList.removeAllViews()
            val vCartList = mInflater.inflate(R.layout.activity_buy_ticket_cart_item, null, false)
            // The headers go into the item's historyResultHeader row, one cell per game in server
            // order.
            val swipeHeaderList = vCartList.findViewById<LinearLayout>(R.id.historyResultHeader)
            for (game in games[i]) {
                val vHeader = mInflater.inflate(R.layout.activity_buy_ticket_cart_header, null, false)
                vHeader.findViewById<TextView>(R.id.orderCartHeaderGame).text = game.name
                vHeader.layoutParams = lparam
                swipeHeaderList.addView(vHeader)
            }
            // The last column is the bold total, matching the footer cell each date row ends with
            // in loadTicket.
            val vHeader = mInflater.inflate(R.layout.activity_buy_ticket_cart_header, null, false)
            val orderCartHeaderGame = vHeader.findViewById<TextView>(R.id.orderCartHeaderGame)
            orderCartHeaderGame.text = resources.getString(R.string.default_total)
            orderCartHeaderGame.setTypeface(null, Typeface.BOLD)
            vHeader.layoutParams = lparam
            swipeHeaderList.addView(vHeader)
            orderCartList.addView(vCartList)
        }
    }

    /**
     * Draws cart entry count_local as HistoryResult.loadTickets does: number, company logos, one
     * row per date with its amounts and the date's total for all its companies. The entry's total
     * goes on the grand total. A new entry gets the add-cart delete listener and its notes; a
     * restored one the load-cart listener.
     */
    fun loadTicket(count_local: Int, restored: Boolean) {
        val lparam = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT, 1F
        )
        val mInflater = LayoutInflater.from(applicationContext)
        // A var because the format type may decorate it. The decorated text is also used in the
        // bet note.
        var cartgamenumber = listCart[count_local]
        val cartgametype = listCartCompanyGameType[count_local]
        val date = listCartDate[count_local]
        val datealltotal = listCartDateGame[count_local]
        // A restored cart may have a shorter or null format list, and then the number stays
        // undecorated.
        val cartgameformattype = listCartCompanyGameFormatType?.getOrNull(count_local) ?: ""

        val orderCartHeaderGame: List<Game>
        val orderCartList: LinearLayout
        // The entry's type chooses both the list and the headers, so the amount columns line up
        // with that list's game columns.
        if (cartgametype == "toto") {
            orderCartHeaderGame = listTotoGame
            orderCartList = findViewById(R.id.buyTicketListCartToto)
            setCartTotoEmpty(false)
        } else {
            orderCartHeaderGame = listDefaultGame
            orderCartList = findViewById(R.id.buyTicketListCartDefault)
            setCartDefaultEmpty(false)
        }

        val vCartNumber = mInflater.inflate(R.layout.activity_buy_ticket_cart_item_number, null, false)
        val orderCartItem = vCartNumber.findViewById<LinearLayout>(R.id.orderCartItem)
        val orderCartCompanies = vCartNumber.findViewById<LinearLayout>(R.id.orderCartCompanies)
        val grdOrderCartDate = vCartNumber.findViewById<LinearLayout>(R.id.grdOrderCartDate)
        val orderCartDelete = vCartNumber.findViewById<ImageView>(R.id.orderCartDelete)
        when (cartgameformattype) {
            "iBox" -> {
                // For example, "1234" with format "iBox" shows as "iB(1234)".
                cartgamenumber = "iB($cartgamenumber)"
            }
            "RVRS" -> {
                cartgamenumber = "Reverse($cartgamenumber)"
            }
            "Box" -> {
                cartgamenumber = "Box($cartgamenumber)"
            }
        }
        vCartNumber.findViewById<TextView>(R.id.orderCartNumber).text = cartgamenumber

        // company logos, and their codes joined as the company note, e.g. "M|P"
        val companystr = listCartCompany[count_local]
        var companyset = ""
        for (company in companystr) {
            // Companies no longer on sale get no logo and are left out of the note, but they still
            // count in the date total below.
            val idx = listCompanyId.indexOf(company)
            if (idx < 0) {
                continue
            }
            val vCompany = mInflater.inflate(R.layout.activity_buy_ticket_cart_item_number_company, null, false)
            Picasso.get().load(listCompany[idx].logo).into(vCompany.findViewById<ImageView>(R.id.buyTicketCompanyImg))
            orderCartCompanies.addView(vCompany)
            companyset = if (companyset == "") listCompany[idx].code else "$companyset|${listCompany[idx].code}"
        }

        // one row per date: the amount of each game, then the date's total for all companies
        var gameTotal = 0.0
        // One running total per header game, summed over all dates, which feeds the bet note.
        val totalpergame = ArrayList<Double>()
        for (game in orderCartHeaderGame) {
            totalpergame.add(0.0)
        }
        var countTotalGame = 0
        for (datecard in date) {
            // Date and amount row are paired by position: the n-th date uses datealltotal[n].
            val betlist = datealltotal[countTotalGame]
            val vOrderCartDates = mInflater.inflate(R.layout.activity_buy_ticket_cart_item_date, null, false)
            val gridAllGames = vOrderCartDates.findViewById<LinearLayout>(R.id.gridViewDrawDate)
            vOrderCartDates.findViewById<TextView>(R.id.orderCartDate).text = dateName(datecard)

            var totalgrid = 0.0
            var cardlocalgame = 0
            for (localgame in betlist) {
                // Non-numeric text counts 0. The cell shows the Double form, so "2" shows as
                // "2.0".
                val amount = localgame.toDoubleOrNull() ?: 0.0
                val vCartSubGame = mInflater.inflate(R.layout.activity_buy_ticket_cart_item_game, null, false)
                vCartSubGame.findViewById<TextView>(R.id.orderCartGameTotal).text = amount.toString()
                if (amount > 0) {
                    totalgrid += amount
                    // Amounts beyond the header's game count still add to the row total, but they
                    // get no column in the note.
                    if (cardlocalgame < totalpergame.size) {
                        totalpergame[cardlocalgame] = totalpergame[cardlocalgame] + amount
                    }
                }
                vCartSubGame.layoutParams = lparam
                gridAllGames.addView(vCartSubGame)
                cardlocalgame++
            }

            // Each company pays the full row. For example, amounts 2.0 and 1.5 with two companies
            // give 7.0 per date, and with two dates the entry totals 14.0.
            val dateTotal = totalgrid * companystr.size
            val vFooter = mInflater.inflate(R.layout.activity_buy_ticket_cart_item_game, null, false)
            val vOrderCartGameTotal = vFooter.findViewById<TextView>(R.id.orderCartGameTotal)
            vOrderCartGameTotal.setTypeface(null, Typeface.BOLD)
            if (restored) {
                // The formatted total reaches the footer view through a different updater class
                // for restored and new entries.
                Common().formatNumber(dateTotal, BuyTicketLoadCartGameTotalUpdater(vOrderCartGameTotal))
            } else {
                Common().formatNumber(dateTotal, BuyTicketAddCartGameTotalUpdater(vOrderCartGameTotal))
            }
            vFooter.layoutParams = lparam
            gridAllGames.addView(vFooter)
            grdOrderCartDate.addView(vOrderCartDates)

            gameTotal += dateTotal
            countTotalGame++
        }

        // the bet note: the number and its "code#amount" pairs, e.g. "1234 B#1.0 S#2.0"
        var order_cart_game_total = ""
        var footcount = 0
        // Only games with a non-zero total appear, and the amounts are not multiplied by
        // companies. For example, 1.0 on game "B" over two dates gives "1234 B#2.0".
        for (totalthis in totalpergame) {
            if (totalthis != 0.0) {
                // The position in totalpergame matches the header game whose code labels the
                // amount.
                val f = orderCartHeaderGame[footcount].code
                order_cart_game_total = if (order_cart_game_total == "") "$f#$totalthis" else "$order_cart_game_total $f#$totalthis"
            }
            footcount++
        }
        val betNote = "$cartgamenumber $order_cart_game_total"

        // Adds this entry to the grand total, whose formatted value replaces the grand total text.
        cartTotal += gameTotal
        Common().formatNumber(cartTotal) {
            findViewById<TextView>(R.id.buyTicketGrandtotalTxt).text = it
        }

        // Restored entries get their values in Ref holders, including the entry index and the
        // header's game codes, for BuyTicketLoadCartClickListener.
        if (restored) {
            val uuid = Ref.ObjectRef<String>()
            uuid.element = listCartUUID[count_local]
            val orderCartItemRef = Ref.ObjectRef<LinearLayout>()
            orderCartItemRef.element = orderCartItem
            val gameTotalRef = Ref.DoubleRef()
            gameTotalRef.element = gameTotal
            val cartNumberLen = Ref.IntRef()
            // The length of the undecorated number.
            cartNumberLen.element = listCart[count_local].length
            val companyCodes = Ref.ObjectRef<String>()
            companyCodes.element = companyset
            val cartIndex = Ref.IntRef()
            cartIndex.element = count_local
            val games = Ref.ObjectRef<ArrayList<String?>?>()
            games.element = ArrayList()
            for (game in orderCartHeaderGame) {
                games.element!!.add(game.code)
            }
            val buyTicketListCart = Ref.ObjectRef<LinearLayout?>()
            buyTicketListCart.element = orderCartList
            val layoutInflater = Ref.ObjectRef<LayoutInflater?>()
            layoutInflater.element = mInflater
            orderCartDelete.setOnClickListener(
                BuyTicketLoadCartClickListener(
                    uuid, orderCartItemRef, gameTotalRef, cartNumberLen, companyCodes, this, cartIndex, games,
                    buyTicketListCart, layoutInflater, lparam
                )
            )
        } else {
            // a new entry's notes: its company set with its bet note, and its dates as dd/MM
            val indexNote = listCartCompanyNote.indexOf(companyset)
            // A new company set gets its note and a new bet list together, so listCartBetNote[i]
            // stays with listCartCompanyNote[i]. A known set collects the bet note in its existing
            // list.
            if (indexNote < 0) {
                listCartCompanyNote.add(companyset)
                listCartBetNote.add(arrayListOf(betNote))
            } else {
                listCartBetNote[indexNote].add(betNote)
            }
            for (d in date) {
                // Date ids must be yyyy-MM-dd text, or parse throws a ParseException. The same day
                // is recorded only once.
                val dateNote = SimpleDateFormat("dd/MM").format(SimpleDateFormat("yyyy-MM-dd").parse(d)!!)
                if (listCartDateNote.indexOf(dateNote) < 0) {
                    listCartDateNote.add(dateNote)
                }
            }

            // The new-entry listener receives its values, including the bet note, in Ref holders.
            val gameTotalRef = Ref.DoubleRef()
            gameTotalRef.element = gameTotal
            val betNumberLen = Ref.IntRef()
            betNumberLen.element = listCart[count_local].length
            val uuid = Ref.ObjectRef<String>()
            uuid.element = listCartUUID[count_local]
            val companyCodes = Ref.ObjectRef<String>()
            companyCodes.element = companyset
            val companyNumberGame = Ref.ObjectRef<String>()
            companyNumberGame.element = betNote
            orderCartDelete.setOnClickListener(
                BuyTicketAddCartClickListener(
                    this, orderCartItem, gameTotalRef, betNumberLen, uuid, companyCodes, companyNumberGame
                )
            )
        }

        // Added after the header and any earlier rows, so entries appear in cart order.
        orderCartList.addView(vCartNumber)
    }

    /**
     * Sends the cart with its note to /bets/buy_ticket_cart.json. Status 1 keeps the server's
     * cart session, empties the "Cart" preferences and opens BuyTicketCart; else the message.
     */
    fun loadSubmit() {
        val progressBar = findViewById<RelativeLayout>(R.id.buyTicketWrapperProgressBar)
        progressBar.visibility = View.VISIBLE

        // the ticket note: the draw dates, then each company set with its bet notes
        var note = ""
        // Dates are comma-joined on the first line. Each company set follows on its own line, with
        // its bet notes on the lines after it, for example "dd/MM,dd/MM\nM|P\n1234 B#2.0".
        for (dateNote in listCartDateNote) {
            note = if (note == "") dateNote else "$note,$dateNote"
        }
        for (i in listCartCompanyNote.indices) {
            note += "\n" + listCartCompanyNote[i]
            // A shorter bet-note list adds no bets for that set.
            for (betNote in listCartBetNote.getOrElse(i) { ArrayList() }) {
                note += "\n" + betNote
            }
        }

        val gson = Gson()
        // The cart goes out as JSON, one string per parallel list, along with the account id and
        // the note. The company, date and game notes are sent only through the note.
        RetrofitClient
            .getInstance()
            .api
            .buyTicket(
                SharedPrefManager.getInstance(this).user.token,
                GlobalData().device,
                GlobalData().appversion,
                GlobalData().passkey,
                getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang", "en"),
                SharedPrefManager.getInstance(this).user.account.id.toString(),
                gson.toJson(listCart),
                gson.toJson(listCartCompany),
                gson.toJson(listCartDate),
                gson.toJson(listCartDateGame),
                gson.toJson(listCartDateGameSO),
                gson.toJson(listCartCompanyGameType),
                gson.toJson(listCartCompanyGameFormatType),
                note
            )
            .enqueue(object : Callback<BetResponse> {
                override fun onResponse(call: Call<BetResponse>, response: Response<BetResponse>) {
                    val data = response.body()?.data
                    if (data != null && data.status == 1) {
                        // Leaving for the cart screen, so no logout is scheduled.
                        set_timer = "off"
                        val editorSetting = getSharedPreferences("Setting", Context.MODE_PRIVATE).edit()
                        // The server's session id, kept in the Setting preferences as
                        // cart_session_id.
                        editorSetting.putString("cart_session_id", data.session_id)
                        editorSetting.apply()

                        // The cart is on the server now: the local one starts empty again.
                        AccountManager().clearCart(this@BuyTicket)

                        val intent = Intent(this@BuyTicket, BuyTicketCart::class.java)
                        // The task is cleared, so back on the cart screen does not return to this
                        // screen.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                    } else {
                        Toast.makeText(this@BuyTicket, response.body()?.data?.msg, Toast.LENGTH_SHORT).show()
                    }
                    progressBar.visibility = View.INVISIBLE
                }

                override fun onFailure(call: Call<BetResponse>, t: Throwable) {
                    Toast.makeText(this@BuyTicket, t.message, Toast.LENGTH_SHORT).show()
                    progressBar.visibility = View.INVISIBLE
                }
            })
    }

    /**
     * Checks the stored session with the server. Depending on the reply it ends the session, sends
     * the user to Download for another app version, or refreshes the saved user.
     */
    fun checkLogin() {
        val progressBar: RelativeLayout = findViewById(R.id.buyTicketWrapperProgressBar)
        progressBar.visibility = View.VISIBLE

        // A stored user id of 0 means no one is logged in: Login opens without calling the server.
        if ("${SharedPrefManager.getInstance(this).user.id}" == "0") {
            set_timer = "off"
            progressBar.visibility = View.INVISIBLE
            val intent = Intent(this, Login::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        } else {
            // The same headers as openTicket. The spinner stays up until the reply or the failure.
            RetrofitClient
                .getInstance()
                .api
                .checkLogin(
                    SharedPrefManager.getInstance(this).user.token,
                    GlobalData().device,
                    GlobalData().appversion,
                    GlobalData().passkey,
                    getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang", "en")
                )
                .enqueue(object : Callback<LoginCheckResponse> {
                    override fun onResponse(call: Call<LoginCheckResponse>, response: Response<LoginCheckResponse>) {
                        val loginResonse = response.body()
                        progressBar.visibility = View.INVISIBLE
                        when {
                            // A negative status ends the session. The cart being composed stays in
                            // the "Cart" preferences; the user may log in again or stay.
                            loginResonse?.data?.status!! < 0 -> {
                                set_timer = "off"
                                val editor = getSharedPreferences("Setting", Context.MODE_PRIVATE).edit()
                                // Ending the session also forgets the server cart session.
                                editor.putString("cart_session_id", "")
                                editor.apply()
                                // Clears the stored user. The dialog then offers the login screen.
                                SharedPrefManager.getInstance(this@BuyTicket).clear()

                                val builder = AlertDialog.Builder(this@BuyTicket)
                                builder.setTitle(resources.getString(R.string.default_warning) + "!!!")
                                builder.setMessage(loginResonse.data?.msg)
                                builder.setPositiveButton(resources.getString(R.string.default_yes)) { _, _ ->
                                    val intent = Intent(this@BuyTicket, Login::class.java)
                                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    startActivity(intent)
                                }
                                // BuyTicketCheckLoginCancelListener handles the choice to stay.
                                builder.setNegativeButton(resources.getString(R.string.default_no), BuyTicketCheckLoginCancelListener)
                                builder.create().show()
                            }
                            else -> {
                                // Any other app version sends the user to Download.
                                if (loginResonse.data?.appversion != GlobalData().appversion) {
                                    set_timer = "off"
                                    val intent = Intent(this@BuyTicket, Download::class.java)
                                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    intent.putExtra("ResultDownloadUrl", loginResonse.data?.link)
                                    intent.putExtra("ResultDownloadVersion", loginResonse.data?.appversion)
                                    startActivity(intent)
                                    finish()
                                } else {
                                    // The user data is refreshed and the stored token kept.
                                    SharedPrefManager.getInstance(applicationContext).saveUser(
                                        loginResonse.data?.data,
                                        SharedPrefManager.getInstance(this@BuyTicket).user.token
                                    )
                                }
                            }
                        }
                    }

                    // A network failure only hides the spinner. The user stays and the stored
                    // session is kept.
                    override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                        progressBar.visibility = View.INVISIBLE
                    }
                })
        }
    }

    /**
     * Also runs after onCreate, so every time the screen shows, the login is checked.
     */
    override fun onResume() {
        super.onResume()
        // The catch covers only the code run here. The server callbacks run later, outside it.
        try {
            // "on" means the logout task from onPause is pending: a fresh Timer replaces the
            // cancelled one.
            if (set_timer == "on") {
                // Cancelling drops the pending logout when the user returns in time.
                timer.cancel()
                timer = Timer()
                set_timer = ""
            }
            checkLogin()
        } catch (e: Exception) {

        }
    }

    override fun onPause() {
        super.onPause()
        // The delay is in milliseconds, as Timer.schedule expects.
        val logoutTimer: Long = GlobalData().timer_interval
        // Clears the stored session if the screen stays in the background past the interval.
        if (set_timer != "off") {
            set_timer = "on"
            // The task runs on the Timer's own thread and clears the stored user if it fires
            // before onResume cancels it.
            timer.schedule(object : TimerTask() {
                override fun run() {
                    SharedPrefManager.getInstance(this@BuyTicket).clear()
                }
            }, logoutTimer)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops any logout still pending once the screen is destroyed.
        timer.cancel()
    }
}
