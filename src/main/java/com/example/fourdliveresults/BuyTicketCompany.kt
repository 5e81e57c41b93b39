/*
 * An Android activity where the user picks one or more games for a draw date before buying a
 * ticket. onCreate reads the incoming selection and date, then loadCompany fetches the game list;
 * with a date and exactly one game it jumps straight to BuyTicket, otherwise it fills a grid whose
 * taps toggle ids in listSelectedCompany. callSubmit joins those ids and passes them on. The
 * string set_timer is shared by the navigation methods and the lifecycle callbacks to decide
 * whether leaving the screen starts a timer that clears the stored session.
 */
package com.example.fourdliveresults

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.functions.GridItemCompany
import com.example.fourdliveresults.models.CompanyResponse
import com.example.fourdliveresults.models.LoginCheckResponse
import com.example.fourdliveresults.storage.SharedPrefManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.Serializable
import java.util.Timer
import java.util.TimerTask

class BuyTicketCompany : AppCompatActivity() {

    /**
     * Holds "" at first, "on" once onPause has scheduled the clearing timer, and "off" once the
     * code navigates away on purpose; "off" stops onPause from scheduling anything.
     */
    var set_timer = ""
    /**
     * A java.util.Timer cannot take new tasks after cancel(), so onResume replaces it with a fresh
     * instance after cancelling.
     */
    var timer: Timer = Timer()

    /**
     * Names and image names (listImg) are filled in the same order as the company ids, so index i
     * in each list refers to the same game.
     */
    var listCompany: ArrayList<String> = ArrayList()
    var listImg: ArrayList<String> = ArrayList()
    /**
     * An empty value means no date filter; loadCompany normalises it before sending.
     */
    var selectedDateId = ""
    var selectedDateName = ""
    /**
     * Rebuilt by callSubmit as a comma-joined id string; the value read in onCreate is overwritten
     * there.
     */
    var selectedCompany = ""
    /**
     * Ids currently toggled on. The same list object is given to the grid adapter and read by
     * callSubmit, so changes made by the click handler are seen by both.
     */
    var listSelectedCompany: ArrayList<String> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_ticket_company)

        supportActionBar?.hide()

        findViewById<TextView>(R.id.topbarSubmitTitle).text = "Select Game"

        findViewById<Toolbar>(R.id.topBarSubmit).setNavigationOnClickListener {
            onBackPressed()
        }
        findViewById<Button>(R.id.topbarSubmitBtn).setOnClickListener {
            callSubmit()
        }

        var selectedCompanyTemp: ArrayList<String>? = null
        // The prior selection replaces the empty default only when it has at least one id, so an
        // absent or empty extra leaves an empty selection.
        selectedCompanyTemp = intent?.extras?.getStringArrayList("BuyTicketCompany.CompanyArrId")
        // A missing extra gives null, and calling toString() on a null String? yields the text
        // "null", which loadCompany checks for.
        selectedCompany = intent?.extras?.getString("BuyTicketCompany.CompanyId").toString()
        selectedDateId = intent?.extras?.getString("BuyTicketCompany.SelectedDateId").toString()
        selectedDateName = intent?.extras?.getString("BuyTicketCompany.SelectedDateName").toString()
        if (selectedCompanyTemp != null && selectedCompanyTemp.size > 0) {
            listSelectedCompany = selectedCompanyTemp
        }

        // Runs after the extras are read because the request uses selectedDateId and the grid
        // receives listSelectedCompany.
        loadCompany()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.top_buy_ticket, menu)
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        // Marked "off" first so the onPause that follows schedules no session-clearing timer.
        set_timer = "off"
        val sptemp: SharedPreferences = getSharedPreferences("Setting", Context.MODE_PRIVATE)
        // The "" default makes a missing cart id fall through to the Dashboard branch.
        val cartSessionId = sptemp!!.getString("cart_session_id", "")

        val intent = if (cartSessionId != "") {
            Intent(this, BuyTicketCart::class.java)
        } else {
            Intent(this, Dashboard::class.java)
        }

        // Clearing the task removes this screen, so the target becomes the root of a new task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    /**
     * Joins the toggled ids in selection order, e.g. ["3", "7"] gives "3,7"; with nothing selected
     * it stays on this screen and shows a toast.
     */
    fun callSubmit() {
        selectedCompany = ""
        for (item: String in listSelectedCompany) {
            if (selectedCompany == "") {
                selectedCompany += item
            } else {
                selectedCompany = "$selectedCompany,$item"
            }
        }
        if (selectedCompany != "") {
            set_timer = "off"
            val intent = Intent(this, BuyTicket::class.java)
            intent.putExtra("BuyTicketCompany.CompanyId", selectedCompany)
            // Sent as Serializable so the next screen can hand it back and onCreate can restore it
            // with getStringArrayList.
            intent.putExtra("BuyTicketCompany.CompanyArrId", listSelectedCompany as Serializable?)
            intent.putExtra("BuyTicketCompany.SelectedDateId", selectedDateId)
            intent.putExtra("BuyTicketCompany.SelectedDateName", selectedDateName)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        } else {
            Toast.makeText(this, "Please select one game", Toast.LENGTH_SHORT).show()
        }
    }

    private fun loadCompany() {
        val progressBar = findViewById<RelativeLayout>(R.id.buyTicketCompanyWrapperProgressBar)
        progressBar.visibility = View.VISIBLE

        // Catches both the empty string and the literal "null" produced in onCreate, so the API
        // gets "" when no date was chosen.
        if (selectedDateId == "" || selectedDateId == "null" || selectedDateId.isEmpty()) {
            selectedDateId = ""
        }

        // The request carries the stored token, device and version values, the saved language
        // (default "en") and the date id.
        RetrofitClient
            .getInstance()
            .api
            .listCompany(
                SharedPrefManager.getInstance(this)!!.user.token,
                GlobalData().device,
                GlobalData().appversion,
                GlobalData().passkey,
                getSharedPreferences("Setting", Context.MODE_PRIVATE)!!.getString("My_Lang", "en"),
                selectedDateId
            )
            .enqueue(object : Callback<CompanyResponse> {
                override fun onResponse(
                    call: Call<CompanyResponse>,
                    response: Response<CompanyResponse>
                ) {

                    // Retrofit gives a null body for non-success responses, which makes data null
                    // and leads to the toast branch.
                    val companyResponse = response.body()

                    val data = companyResponse?.data
                    if (data != null && data.status == 1) {
                        var listCompanyId: ArrayList<String> = ArrayList()

                        // Only one game on the chosen date: go straight to the ticket screen
                        if (data.listCompany.size == 1 && selectedDateId != "") {
                            set_timer = "off"
                            val intent = Intent(this@BuyTicketCompany, BuyTicket::class.java)
                            intent.putExtra("BuyTicketCompany.CompanyId", data.listCompany[0].id)
                            intent.putExtra("BuyTicketCompany.SelectedDateId", selectedDateId)
                            intent.putExtra("BuyTicketCompany.SelectedDateName", selectedDateName)
                            // Unlike callSubmit, no CLEAR_TASK flag is set and no CompanyArrId
                            // extra is sent; NO_ANIMATION suppresses the transition.
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
                            startActivity(intent)
                        } else {

                            // The index walks listImg alongside listCompany, so listImg must have
                            // at least as many entries as listCompany.
                            var index = 0
                            for (itemCompany in data.listCompany) {
                                listCompany.add(itemCompany.name)
                                listImg.add(data.listImg[index].name)
                                listCompanyId.add(itemCompany.id)
                                index++
                            }

                            val gridItemCompany = GridItemCompany(
                                this@BuyTicketCompany,
                                listCompany,
                                listImg,
                                listCompanyId,
                                listSelectedCompany
                            )
                            // Items are added to the shared lists, so a second call to loadCompany
                            // would append duplicates.
                            findViewById<GridView>(R.id.grdCompanyItem).adapter = gridItemCompany

                            findViewById<GridView>(R.id.grdCompanyItem).onItemClickListener =
                                object : AdapterView.OnItemClickListener {
                                    override fun onItemClick(
                                        parent: AdapterView<*>?,
                                        view: View?,
                                        position: Int,
                                        id: Long
                                    ) {
                                        // The position maps straight into listCompanyId because
                                        // the grid was built from the lists in that same order.
                                        val itemId = listCompanyId[position]
                                        val companyItemWrapper = view!!.findViewById<LinearLayout>(R.id.grdItemCompanyWrapper)
                                        val companyItemText = view!!.findViewById<TextView>(R.id.grdItemCompanyText)
                                        // Toggles the id: if absent it is added and the cell is
                                        // highlighted with an accent background and bold white
                                        // text; if present it is removed and the white background
                                        // and normal dark grey text return. Tapping id "5" twice
                                        // leaves the selection unchanged, and the indexOf check
                                        // keeps ids unique.
                                        if (listSelectedCompany.indexOf(itemId) < 0) {
                                            listSelectedCompany.add(itemId)
                                            companyItemWrapper.setBackgroundColor(
                                                resources.getColor(R.color.colorAccent)
                                            )
                                            companyItemText.setTextColor(resources.getColor(R.color.colorWhite))
                                            companyItemText.setTypeface(null, Typeface.BOLD)
                                        } else {
                                            listSelectedCompany.remove(itemId)
                                            companyItemWrapper.setBackgroundColor(
                                                resources.getColor(R.color.colorWhite)
                                            )
                                            companyItemText.setTextColor(resources.getColor(R.color.colorDarkGrey))
                                            companyItemText.setTypeface(null, Typeface.NORMAL)
                                        }
                                    }
                                }
                        }
                    } else {
                        Toast.makeText(
                            this@BuyTicketCompany,
                            companyResponse?.data?.msg,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    // Reached on both the success and the error branch, so the spinner is hidden
                    // once the call completes.
                    findViewById<RelativeLayout>(R.id.buyTicketCompanyWrapperProgressBar).visibility =
                        View.INVISIBLE
                }

                override fun onFailure(call: Call<CompanyResponse>, t: Throwable) {
                    // Called for network or conversion errors, with the throwable's message shown
                    // as the toast.
                    Toast.makeText(this@BuyTicketCompany, t.message, Toast.LENGTH_SHORT)
                        .show()
                    findViewById<RelativeLayout>(R.id.buyTicketCompanyWrapperProgressBar).visibility =
                        View.INVISIBLE
                }
            })

    }

    fun checkLogin() {
        val progressBar: RelativeLayout = findViewById(R.id.buyTicketCompanyWrapperProgressBar)
        progressBar.visibility = View.VISIBLE

        // The string template compares the id as text, so a stored id of 0 is treated as logged
        // out and Login opens without any network call.
        if ("${SharedPrefManager.getInstance(this)!!.user.id}" == "0") {
            set_timer = "off"
            progressBar.visibility = View.INVISIBLE
            val intent: Intent = Intent(this, Login::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        } else {
            RetrofitClient
                .getInstance()
                .api
                .checkLogin(
                    SharedPrefManager.getInstance(this)!!.user.token,
                    GlobalData().device,
                    GlobalData().appversion,
                    GlobalData().passkey,
                    getSharedPreferences("Setting", Context.MODE_PRIVATE)!!.getString("My_Lang", "en")
                )
                .enqueue(object : Callback<LoginCheckResponse> {
                    override fun onResponse(
                        call: Call<LoginCheckResponse>,
                        response: Response<LoginCheckResponse>
                    ) {
                        val loginResonse = response.body()
                        // Hidden before the status is read, so it is also hidden when the early
                        // return below leaves the method.
                        progressBar.visibility = View.INVISIBLE
                        when {
                            // Any negative status ends the session: the cart id is emptied and the
                            // stored user cleared before Login opens. A missing body or data leaves
                            // the screen as it is, as a failed call does.
                            (loginResonse?.data?.status ?: return) < 0 -> {
                                // Setting "off" keeps onPause from scheduling a timer while Login
                                // takes over.
                                set_timer = "off"
                                val sp = this@BuyTicketCompany.getSharedPreferences("Setting", Context.MODE_PRIVATE)
                                val editor = sp.edit()
                                editor.putString("cart_session_id", "")
                                editor.apply()
                                SharedPrefManager.getInstance(this@BuyTicketCompany)!!.clear()
                                Toast.makeText(
                                    this@BuyTicketCompany,
                                    loginResonse?.data?.msg,
                                    Toast.LENGTH_LONG
                                ).show()
                                val intent = Intent(this@BuyTicketCompany, Login::class.java)
                                intent.flags =
                                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                startActivity(intent)
                            }
                            else -> {
                                // A null version in the response also differs from the local one,
                                // so a missing field opens the Download screen with the returned
                                // link and version.
                                if (loginResonse?.data?.appversion != GlobalData().appversion) {
                                    set_timer = "off"
                                    val intent = Intent(
                                        this@BuyTicketCompany,
                                        Download::class.java
                                    )
                                    intent.flags =
                                        Intent.FLAG_ACTIVITY_NEW_TASK or
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    intent.putExtra(
                                        "ResultDownloadUrl",
                                        loginResonse?.data?.link
                                    )
                                    intent.putExtra(
                                        "ResultDownloadVersion",
                                        loginResonse?.data?.appversion
                                    )
                                    startActivity(intent)
                                    // finish() closes this activity as well, on top of the cleared
                                    // task.
                                    finish()
                                } else {
                                    // With a matching version, the returned user data is saved
                                    // again, with the token already on the device reused.
                                    SharedPrefManager.getInstance(applicationContext)!!
                                        .saveUser(
                                            loginResonse?.data?.data,
                                            SharedPrefManager.getInstance(
                                                this@BuyTicketCompany
                                            )!!.user.token
                                        )
                                }
                            }
                        }
                    }

                    override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                        // A failed check only hides the spinner, leaving the session and the
                        // screen unchanged.
                        progressBar.visibility = View.INVISIBLE
                    }
                })
        }

    }

    override fun onResume() {
        super.onResume()
        try {
            // A pending clearing task from onPause is cancelled; set_timer goes back to "" so the
            // next pause can schedule again.
            if (set_timer == "on") {
                timer.cancel()
                timer = Timer()
                set_timer = ""
            }
            // Runs on every resume, including the first one after onCreate. Exceptions from this
            // block are caught and ignored.
            checkLogin()
        } catch (e: Exception) {

        }
    }

    override fun onPause() {
        super.onPause()
        // Timer.schedule takes this value as a delay in milliseconds.
        val logoutTimer: Long = GlobalData().timer_interval
        // Clears the stored session if the screen stays in the background past the interval
        if (set_timer != "off") {
            set_timer = "on"
            // The task runs on the Timer's own background thread and only clears
            // SharedPrefManager's stored user; the screen is not changed.
            timer.schedule(object : TimerTask() {
                override fun run() {
                    SharedPrefManager.getInstance(this@BuyTicketCompany)!!.clear()
                }
            }, logoutTimer)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling discards any clearing task still pending, so it does not run after the
        // activity is destroyed.
        timer.cancel()
    }
}
