package com.example.fourdliveresults

import android.app.Activity
import android.content.Intent
import com.example.fourdliveresults.standin.Users
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** What the wallet tests share: members of their own, so balances and lists don't depend on other tests. */
object WalletTests {
    private val next = AtomicInteger(1)

    /** A new member on the stand-in with this balance, password "secret1" and a phone of its own. */
    fun addUser(balance: Double): Users.User {
        val n = next.getAndIncrement()
        val user = Users.User()
        user.username = "wallet$n"
        user.password = "secret1"
        user.firstName = "Wallet"
        user.lastName = "User $n"
        user.phone = String.format("0170%06d", n)
        user.balance = balance
        return StandIn.server.users().add(user)
    }

    /** Adds a member and signs in as it the way Login does. */
    fun logIn(balance: Double): Users.User = addUser(balance).also { StandIn.logIn(it.username, it.password) }

    /** The next screen the activity starts, once a reply has made it start one. */
    fun nextStarted(activity: Activity): Intent {
        var started: Intent? = null
        assertTrue(StandIn.idleUntil { shadowOf(activity).nextStartedActivity?.also { started = it } != null })
        return started!!
    }
}
