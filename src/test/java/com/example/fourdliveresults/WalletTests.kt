package com.example.fourdliveresults

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import com.example.fourdliveresults.standin.Users
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** What the wallet tests share: members of their own, so balances and lists don't depend on other tests. */
object WalletTests {
    /**
     * Shared by every test in the JVM, so usernames and phones never repeat.
     */
    private val next = AtomicInteger(1)

    /** A new member on the stand-in with this balance, password "secret1" and a phone of its own. */
    fun addUser(balance: Double): Users.User {
        val n = next.getAndIncrement()
        val user = Users.User()
        user.username = "wallet$n"
        user.password = "secret1"
        user.firstName = "Wallet"
        user.lastName = "User $n"
        // n = 1 gives 0170000001; a number over 999999 would make the phone longer.
        user.phone = String.format("0170%06d", n)
        user.balance = balance
        return StandIn.server.users().add(user)
    }

    /** Adds a member and signs in as it the way Login does. */
    fun logIn(balance: Double): Users.User = addUser(balance).also { StandIn.logIn(it.username, it.password) }

    /** The next screen the activity starts, once a reply has made it start one. */
    fun nextStarted(activity: Activity): Intent {
        var started: Intent? = null
        // nextStartedActivity removes the intent it returns, so the one found is kept here.
        assertTrue(StandIn.idleUntil { shadowOf(activity).nextStartedActivity?.also { started = it } != null })
        return started!!
    }

    /** A list row's third action (void or delete), Yes on its confirmation, then the password in the box. */
    fun voidRow(list: Activity, action: Spinner, password: String) {
        // The selection listener runs from the looper, so it is run before the confirmation is
        // looked for.
        action.setSelection(2, false)
        StandIn.idleFor(50)
        yesThenPassword(list, password)
    }

    /** Yes on the confirmation shown, then the password typed into the box it opens. */
    fun yesThenPassword(screen: Activity, password: String) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work posted by Yes, which opens the password box.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.keyinPassword).visibility)
        screen.findViewById<EditText>(R.id.keyinPasswordText).setText(password)
    }
}
