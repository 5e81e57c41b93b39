/*
 * Shows the user's ticket order cart, loads it from the server and submits it. Each resume checks
 * the login and fetches the cart for the cart session id kept in the "Setting" preferences.
 * Submitting sends the same id, then opens the receipt, opens the payment screen or shows the
 * server message. The numbers, dates and total saved by a successful load are what the payment
 * screen receives. set_timer links onPause, onResume and every navigation: leaving through the app
 * sets it to "off", so no background logout timer is scheduled.
 */
package com.example.fourdliveresults

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.edit
import com.example.fourdliveresults.functions.BuildInflater
import com.example.fourdliveresults.functions.Common
import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.models.BetSubmitResponse
import com.example.fourdliveresults.models.LoginCheckResponse
import com.example.fourdliveresults.models.BetCheckoutResponse
import com.example.fourdliveresults.storage.SharedPrefManager
import java.util.Timer
import java.util.TimerTask
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BuyTicketCart : AppCompatActivity(){

    /**
     * "" means no timer is pending, "on" means onPause has scheduled the logout task, and "off"
     * means the activity is leaving through in-app navigation. No code here resets "off", so once
     * it is set, later onPause calls schedule nothing.
     */
    var set_timer = ""
    /**
     * onResume replaces this with a new Timer after cancelling it, because a cancelled
     * java.util.Timer cannot schedule again.
     */
    var timer = Timer()
    /**
     * This and the next two fields stay "" until loadItems gets a non-empty cart, and are
     * forwarded to the payment screen when submit returns status 2.
     */
    var orderTicketNumbers = ""
    var orderTicketDates = ""
    var grandtotal = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_ticket_cart)
        this.supportActionBar?.hide()
        val topbarTitle = findViewById<View?>(R.id.topbarCartTitle) as TextView
        topbarTitle.text = "Order Cart"
        // The toolbar's back arrow goes through the overridden onBackPressed, so it also lands on
        // the Dashboard.
        findViewById<Toolbar>(R.id.topBarCart).setNavigationOnClickListener {
            onBackPressed()
        }

        val buyTicketCartAddNumber = findViewById(R.id.buyTicketCartAddNumber) as LinearLayout
        buyTicketCartAddNumber.setOnClickListener {
            // "off" stops onPause from scheduling the logout timer while the app moves to another
            // screen.
            set_timer = "off"
            val intent = Intent(this, BuyTicketCompany::class.java)
                // NEW_TASK with CLEAR_TASK makes the started activity the root of a fresh task and
                // drops this one from the back stack, so Back cannot return to the cart.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or  Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }

        val buyTicketCartSucbmit = findViewById(R.id.buyTicketCartSubmit) as LinearLayout
        buyTicketCartSucbmit.setOnClickListener {
            loadSubmit()
        }

    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * super is not called, so Back never just finishes this screen and always opens the Dashboard
     * as a new task.
     */
    override fun onBackPressed() {
        set_timer = "off"
        var intent = Intent(this, Dashboard::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or  Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    private fun loadItems(){

        // With no stored id, "" is sent, and the server reply decides whether a cart exists.
        var cart_session_id = getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("cart_session_id","")

        val ticketCartLayoutProgressBar = findViewById(R.id.ticketCartLayoutProgressBar) as RelativeLayout
        ticketCartLayoutProgressBar.visibility = View.VISIBLE

        RetrofitClient.getInstance().api.buyTicketCheckout(
            SharedPrefManager.getInstance(this).user.token,
            GlobalData().device,
            GlobalData().appversion,
            GlobalData().passkey,
            getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang", "en"),
            SharedPrefManager.getInstance(this).user.account.id.toString(),
            cart_session_id
        ).enqueue(object: Callback<BetCheckoutResponse> {
            override fun onResponse(c: Call<BetCheckoutResponse>, r: Response<BetCheckoutResponse>) {
                val v = r.body()
                // Any status other than 1, including a missing body, only shows the server
                // message, and the displayed cart is left as it was.
                if(v?.data?.status != 1){
                    Toast.makeText(this@BuyTicketCart, v?.data?.msg, Toast.LENGTH_LONG).show()
                }else{
                    val grandtotalValue = v?.data?.data?.grandtotal!!
                    // An empty currency string is taken to mean an empty cart, so the stored cart
                    // id is cleared and the next added number starts a new cart.
                    if(v?.data?.data?.currency!! == ""){
                        getSharedPreferences("Setting", Context.MODE_PRIVATE).edit {
                            putString("cart_session_id", "")
                        }
                        Toast.makeText(this@BuyTicketCart, "Your Cart is empty. Please Add Number", Toast.LENGTH_LONG).show()
                    }else{
                        orderTicketNumbers = v?.data?.bet_numbers!!
                        orderTicketDates = v?.data?.bet_dates!!
                        // The total is kept as text because it is passed on as an intent extra.
                        grandtotal = grandtotalValue.toString()

                        // The label is the currency, a space, then whatever text formatNumber
                        // hands to the callback. For example, currency "X" and callback text "10"
                        // show "X 10".
                        Common().formatNumber(grandtotalValue){
                            findViewById<TextView>(R.id.orderCartGrandtotal).text = "${v?.data?.data?.currency} ${it}"
                        }
                        // toMutableList gives the builder its own copy of the item list.
                        BuildInflater().orderCart(this@BuyTicketCart, ticketCartLayoutProgressBar, v?.data?.data?.data!!.toMutableList())
                    }
                }
                // The progress overlay is hidden on every path of a response, and also in
                // onFailure.
                ticketCartLayoutProgressBar.visibility = View.INVISIBLE
            }

            override fun onFailure(c: Call<BetCheckoutResponse>, throwable: Throwable) {
                Toast.makeText(this@BuyTicketCart, throwable.message, Toast.LENGTH_LONG).show()
                ticketCartLayoutProgressBar.visibility = View.INVISIBLE
            }
        })
    }

    private fun loadSubmit(){

        var cart_session_id = getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("cart_session_id","")

        val ticketCartLayoutProgressBar = findViewById(R.id.ticketCartLayoutProgressBar) as RelativeLayout
        ticketCartLayoutProgressBar.visibility = View.VISIBLE

        RetrofitClient.getInstance().api.submitTicket(
            SharedPrefManager.getInstance(this).user.token,
            GlobalData().device,
            GlobalData().appversion,
            GlobalData().passkey,
            getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang", "en"),
            SharedPrefManager.getInstance(this).user.account.id.toString(),
            cart_session_id
        ).enqueue(object: Callback<BetSubmitResponse> {
            override fun onResponse(c: Call<BetSubmitResponse>, r: Response<BetSubmitResponse>) {
                val v = r.body()
                // Status 1 means the order went through: the cart id is cleared so a later cart
                // starts fresh, and the ticket's receipt is opened.
                if(v?.data?.status == 1){
                    getSharedPreferences("Setting", Context.MODE_PRIVATE).edit {
                        putString("cart_session_id", "")
                    }
                    Toast.makeText(this@BuyTicketCart, v?.data?.msg, Toast.LENGTH_LONG).apply {
                        // The safe calls skip this styling when the toast has no view. Otherwise
                        // the background is tinted with the accent color and the message text is
                        // set to white.
                        view?.background?.setColorFilter(resources.getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN)
                        view?.findViewById<android.widget.TextView?>(android.R.id.message)?.setTextColor(resources.getColor(R.color.colorWhite))
                    }.show()
                    set_timer = "off"
                    var intent = Intent(this@BuyTicketCart, BuyTicketResult::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or  Intent.FLAG_ACTIVITY_CLEAR_TASK
                    // The receipt screen gets the history id of the new ticket under the
                    // "Ticket.id" key.
                    intent.putExtra("Ticket.id", v?.data?.history_id)
                    startActivity(intent)
                }else if(v?.data?.status == 2){
                    set_timer = "off"
                    var intent = Intent(this@BuyTicketCart, BuyTicketPayment::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or  Intent.FLAG_ACTIVITY_CLEAR_TASK
                    intent.putExtra("BuyTicketPayment.Numbers", orderTicketNumbers)
                    intent.putExtra("BuyTicketPayment.Dates", orderTicketDates)
                    intent.putExtra("BuyTicketPayment.Total", grandtotal)
                    startActivity(intent)
                }else{
                    Toast.makeText(this@BuyTicketCart, v?.data?.msg, Toast.LENGTH_LONG).show()
                }
                ticketCartLayoutProgressBar.visibility = View.INVISIBLE
            }
            override fun onFailure(c: Call<BetSubmitResponse>, throwable: Throwable) {
                Toast.makeText(this@BuyTicketCart, throwable.message, Toast.LENGTH_SHORT).show()
                ticketCartLayoutProgressBar.visibility = View.INVISIBLE
            }
        })
    }

    fun checkLogin(){
        val BuyTicketCartLayoutProgressBar = findViewById(R.id.ticketCartLayoutProgressBar) as RelativeLayout
        BuyTicketCartLayoutProgressBar.visibility = View.VISIBLE
        // A stored user id of 0 counts as not logged in, so the screen goes straight to Login with
        // no network call.
        if(SharedPrefManager.getInstance(this).user.id.toString() == "0"){
            set_timer = "off"
            BuyTicketCartLayoutProgressBar.visibility = View.INVISIBLE
            val intent = Intent(this, Login::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or  Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }else{
            RetrofitClient.getInstance().api.checkLogin(
                SharedPrefManager.getInstance(this).user.token,
                GlobalData().device,
                GlobalData().appversion,
                GlobalData().passkey,
                getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang", "en"))
            .enqueue(object: Callback<LoginCheckResponse> {
                override fun onResponse(
                    c: Call<LoginCheckResponse>, r: Response<LoginCheckResponse>) {
                    val v = r.body()
                    BuyTicketCartLayoutProgressBar.visibility = View.INVISIBLE
                    when {
                        // A missing body or data, such as on a non-2xx response where body() is
                        // null, leaves the screen as it is, as a failed call does.
                        (v?.data?.status ?: return) < 0 -> {
                            // A negative status clears both the cart id and the stored user before
                            // sending the user to Login.
                            set_timer = "off"
                            getSharedPreferences("Setting", Context.MODE_PRIVATE).edit { putString("cart_session_id", "") }
                            SharedPrefManager.getInstance(this@BuyTicketCart).clear()
                            Toast.makeText(this@BuyTicketCart, v?.data?.msg, Toast.LENGTH_LONG).show()
                            val intent = Intent(this@BuyTicketCart, Login::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or  Intent.FLAG_ACTIVITY_CLEAR_TASK
                            startActivity(intent)
                        }
                        // Any mismatch between the server's app version and the local one, newer
                        // or older, opens the download screen with the server's link and version.
                        v?.data?.appversion != GlobalData().appversion -> {
                            set_timer = "off"
                            var intent = Intent(this@BuyTicketCart, Download::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or  Intent.FLAG_ACTIVITY_CLEAR_TASK
                            intent.putExtra("ResultDownloadUrl", v?.data?.link)
                            intent.putExtra("ResultDownloadVersion", v?.data?.appversion)
                            startActivity(intent)
                            finish()
                        }
                        else -> {
                            // When the session is still valid and the version matches, the user
                            // data is refreshed from the server, and the token already stored is
                            // kept.
                            SharedPrefManager.getInstance(applicationContext).saveUser(v?.data?.data,
                                SharedPrefManager.getInstance(this@BuyTicketCart).user.token)
                        }
                    }
                }
                override fun onFailure(c: Call<LoginCheckResponse>, throwable: Throwable) {
                    // On a network failure, only the overlay is hidden, and the current login
                    // state stays as it is.
                    BuyTicketCartLayoutProgressBar.visibility = View.INVISIBLE
                }
            })
        }
    }

    override fun onResume() {
        super.onResume()
        try{
            // Coming back before the interval has passed cancels the pending logout task, and a
            // new Timer is created for the next pause.
            if(set_timer=="on"){
                timer.cancel()
                timer = Timer()
                set_timer = ""
            }
            // Both calls are asynchronous and run together, so their responses can arrive in
            // either order. Any exception they throw here is caught and ignored.
            checkLogin()
            loadItems()
        }catch(e: Exception){
        }
    }

    override fun onPause() {
        super.onPause()
        var interval = GlobalData().timer_interval
        // Every pause that is not an in-app navigation schedules one task. The Timer delay is in
        // milliseconds.
        if(set_timer != "off"){
            set_timer = "on"
            // Log the user out once the app stays in the background longer than the interval
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // This runs on the Timer's own thread. The task only clears the stored user
                    // and does not change screens itself.
                    SharedPrefManager.getInstance(this@BuyTicketCart).clear()
                }
            }, interval)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Destroying the activity drops any logout task that is still pending.
        timer.cancel()
    }
}
