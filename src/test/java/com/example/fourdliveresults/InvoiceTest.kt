/*
 * Drives the four invoice screens under Robolectric against StandIn's server. Invoices are seeded
 * directly through invoice(), and then the tests click through real activities. Each screen is
 * launched from one of two intents: the one its predecessor queued, read with
 * shadowOf(...).nextStartedActivity, or the one built by screen(), which supplies the id and type
 * extras the screens read. Server replies arrive asynchronously, so every check after a click
 * waits with StandIn.idleUntil instead of asserting at once. StandIn.start runs before each test
 * and StandIn.stop after it.
 */
package com.example.fourdliveresults

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.example.fourdliveresults.functions.GridViewDrawDate
import com.example.fourdliveresults.standin.Invoices
import com.example.fourdliveresults.standin.Tickets
import com.example.fourdliveresults.standin.Users
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class InvoiceTest {

    @Before
    fun startServer() {
        StandIn.start()
    }

    @After
    fun stopCalls() {
        StandIn.stop()
    }

    @Test
    fun invoicesOpenTheirDetailAndATopUpIsPaidWithAnotherBank() {
        val user = WalletTests.logIn(0.0)
        val ticket = invoice(user, "ticket", 3.0)
        // One ticket line whose amounts add up to the invoice's 3.0 (2.0 + 1.0 + 0.0); the detail
        // grid further down expects exactly one row for this one line.
        ticket.lines = listOf(Tickets.Line().apply {
            number = "1234"
            companies = mutableListOf(1)
            dates = mutableListOf(LocalDate.now())
            amounts = mutableListOf(mutableListOf(2.0, 1.0, 0.0))
        })
        val topUp = invoice(user, "topup", 60.0)
        val dashboard = Robolectric.buildActivity(Dashboard::class.java).setup().get()
        dashboard.findViewById<View>(R.id.grdInvoice).performClick()
        // The list is built from the intent the dashboard queued, so whatever extras the dashboard
        // set reach it as they would in the app.
        val list = Robolectric.buildActivity(InvoiceList::class.java, shadowOf(dashboard).nextStartedActivity).setup().get()
        val grid = list.findViewById<LinearLayout>(R.id.invoiceListGrid)
        // Two rows, one per invoice of this user. Row 1 opens the ticket and row 0 opens the
        // top-up that was added after it, so the list puts the later invoice first.
        assertTrue(StandIn.idleUntil { grid.childCount == 2 })

        grid.getChildAt(1).findViewById<View>(R.id.invoiceViewDetail).performClick()
        val ticketResult = Robolectric.buildActivity(InvoiceResult::class.java, shadowOf(list).nextStartedActivity).setup().get()
        // The 3.0 amount is shown with the currency prefix and two decimals, as MYR 3.00; waiting
        // on this text also waits for the invoice's own load.
        assertTrue(StandIn.idleUntil { ticketResult.findViewById<TextView>(R.id.invoiceTotal).text.toString() == "MYR 3.00" })
        ticketResult.findViewById<View>(R.id.invoiceDetail).performClick()
        val detail = Robolectric.buildActivity(InvoiceResultDetail::class.java, shadowOf(ticketResult).nextStartedActivity).setup().get()
        val numbers = detail.findViewById<GridViewDrawDate>(R.id.grdInvoiceDetail)
        assertTrue(StandIn.idleUntil { numbers.adapter?.count == 1 })

        grid.getChildAt(0).findViewById<View>(R.id.invoiceViewDetail).performClick()
        val topUpResult = Robolectric.buildActivity(InvoiceResult::class.java, shadowOf(list).nextStartedActivity).setup().get()
        assertTrue(StandIn.idleUntil { topUpResult.findViewById<TextView>(R.id.invoiceTotal).text.toString() == "MYR 60.00" })
        // The top-up's result screen shows the pay navigation; only this invoice is checked for
        // it.
        assertEquals(View.VISIBLE, topUpResult.findViewById<View>(R.id.invoiceResultNav).visibility)
        topUpResult.findViewById<View>(R.id.invoiceResultNav).performClick()
        val banks = Robolectric.buildActivity(InvoiceResultBank::class.java, shadowOf(topUpResult).nextStartedActivity).setup().get()
        val bankRows = banks.findViewById<LinearLayout>(R.id.topUp_grid)
        // Three bank rows come from the server; tapping row 1 picks the second bank.
        assertTrue(StandIn.idleUntil { bankRows.childCount == 3 })
        bankRows.getChildAt(1).findViewById<View>(R.id.listBankLogoWrapper).performClick()

        val browser = WalletTests.nextStarted(banks)
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The payment page is opened in a browser by ACTION_VIEW on a URL ending with the invoice
        // id. The bank pick is recorded on the invoice, while its status stays PENDING.
        assertTrue(browser.dataString!!.endsWith("/invoice_id:${topUp.id}"))
        assertEquals("CIMB", topUp.bankCode)
        assertEquals(Invoices.PENDING, topUp.status)
    }

    @Test
    fun aWrongPasswordStopsTheVoidFromTheListAndTheRightOneVoids() {
        val user = WalletTests.logIn(0.0)
        val invoice = invoice(user, "topup", 80.0)
        val list = Robolectric.buildActivity(InvoiceList::class.java).setup().get()
        val grid = list.findViewById<LinearLayout>(R.id.invoiceListGrid)
        assertTrue(StandIn.idleUntil { grid.childCount == 1 })
        // voidRow is handed a wrong password here, so the confirm below must leave the invoice
        // untouched.
        WalletTests.voidRow(list, grid.getChildAt(0).findViewById(R.id.invoiceAction), "wrong")
        val password = list.findViewById<EditText>(R.id.keyinPasswordText)
        list.findViewById<View>(R.id.modalConfirmVoidButton).performClick()
        // The rejected password is answered with a toast, the field is emptied so the user types
        // again, and the invoice keeps its PENDING status.
        assertTrue(StandIn.idleUntil { ShadowToast.getTextOfLatestToast() == "Incorrect password." })
        assertEquals("", password.text.toString())
        assertEquals(Invoices.PENDING, invoice.status)

        // With the right password in the same modal the void goes through, and the list restarts
        // itself with the new status.
        password.setText(user.password)
        list.findViewById<View>(R.id.modalConfirmVoidButton).performClick()
        assertEquals(InvoiceList::class.java.name, WalletTests.nextStarted(list).component!!.className)
        assertEquals(Invoices.VOID, invoice.status)
    }

    @Test
    fun aFailedVoidLeavesTheInvoicePendingOnTheListAndOnItsPage() {
        val user = WalletTests.logIn(0.0)
        val invoice = invoice(user, "topup", 80.0)
        // Every call to the void path is answered with HTTP 500, whether it comes from the list or
        // from the result page.
        StandIn.server.failWith("transactions/invoice_void.json", 500)
        val list = Robolectric.buildActivity(InvoiceList::class.java).setup().get()
        val grid = list.findViewById<LinearLayout>(R.id.invoiceListGrid)
        assertTrue(StandIn.idleUntil { grid.childCount == 1 })
        WalletTests.voidRow(list, grid.getChildAt(0).findViewById(R.id.invoiceAction), user.password)
        // The toast count is taken before the click, so any new toast, whatever its text, shows
        // the failure was reported.
        var toasts = ShadowToast.shownToastCount()
        list.findViewById<View>(R.id.modalConfirmVoidButton).performClick()
        assertTrue(StandIn.idleUntil { ShadowToast.shownToastCount() > toasts })

        // The result page is opened directly with screen(), not through the list, to try the
        // second void path on the same invoice.
        val page = Robolectric.buildActivity(InvoiceResult::class.java, screen(InvoiceResult::class.java, invoice)).setup().get()
        assertTrue(StandIn.idleUntil { page.findViewById<TextView>(R.id.invoiceTotal).text.toString() == "MYR 80.00" })
        page.findViewById<View>(R.id.invoiceCancel).performClick()
        WalletTests.yesThenPassword(page, user.password)
        // Taken again because the list's toast already raised the count.
        toasts = ShadowToast.shownToastCount()
        page.findViewById<View>(R.id.keyinPasswordButton).performClick()
        assertTrue(StandIn.idleUntil { ShadowToast.shownToastCount() > toasts })
        // Neither failed void changed the status.
        assertEquals(Invoices.PENDING, invoice.status)
    }

    @Test
    fun searchingAgainAfterLoadingMoreStartsFromTheFirstPage() {
        val user = WalletTests.logIn(0.0)
        // Eleven invoices make one full page of ten plus a single row on a second page.
        repeat(11) { invoice(user, "topup", 60.0) }
        val list = Robolectric.buildActivity(InvoiceList::class.java).setup().get()
        val grid = list.findViewById<LinearLayout>(R.id.invoiceListGrid)
        assertTrue(StandIn.idleUntil { grid.childCount == 10 })
        list.findViewById<View>(R.id.invoiceListLoadMore).performClick()
        assertTrue(StandIn.idleUntil { grid.childCount == 11 })
        // A new search drops the appended row and shows page one again, so the count falls back
        // from 11 to 10.
        list.findViewById<View>(R.id.invoiceListSearchOk).performClick()
        assertTrue(StandIn.idleUntil { grid.childCount == 10 })
    }

    @Test
    fun eachInvoiceScreenWarnsWhenTheLoginCheckFails() {
        val invoice = invoice(WalletTests.logIn(0.0), "topup", 60.0)
        // The login check fails for every screen in the loop.
        StandIn.server.failWith("users/check_status.json", 500)
        for (screen in SCREENS) {
            // The dialog left by the previous screen is remembered so it can't satisfy the wait;
            // only a newer dialog that is showing counts.
            val before = ShadowAlertDialog.getLatestAlertDialog()
            Robolectric.buildActivity(screen, screen(screen, invoice)).setup()
            assertTrue(screen.simpleName, StandIn.idleUntil { ShadowAlertDialog.getLatestAlertDialog().let { it != before && it.isShowing } })
            assertEquals("Warning!!!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
        }
    }

    @Test
    fun eachInvoiceScreenToastsWhenItsLoadFails() {
        val invoice = invoice(WalletTests.logIn(0.0), "topup", 60.0)
        // Each path is the load call of one of the screens. Failing all four at once lets one loop
        // cover every screen, each toasting on its own failure.
        for (path in listOf("invoices", "invoice", "invoice_detail", "invoice_change_bank")) {
            StandIn.server.failWith("transactions/$path.json", 500)
        }
        for (screen in SCREENS) {
            val toasts = ShadowToast.shownToastCount()
            Robolectric.buildActivity(screen, screen(screen, invoice)).setup()
            assertTrue(screen.simpleName, StandIn.idleUntil { ShadowToast.shownToastCount() > toasts })
        }
    }

    @Test
    fun eachInvoiceScreenStopsItsTimersWhenPausedOrTurned() {
        val invoice = invoice(WalletTests.logIn(0.0), "topup", 60.0)
        // Leaving the list through its own back sets its shared flag "off"; the next list must still arm its timer.
        Robolectric.buildActivity(InvoiceList::class.java).setup().get().onBackPressed()
        for (screen in SCREENS) {
            // Each screen is set up and then paused. Its timer fields are read by name through
            // reflection, so renaming set_timer, timer_backprocess or timer breaks this test.
            val controller = Robolectric.buildActivity(screen, screen(screen, invoice)).setup().pause()
            val old = controller.get()
            // Every screen must read set_timer as on after a plain pause; timer_backprocess is
            // checked only for the list and result screens.
            assertEquals(screen.simpleName, "on", ReflectionHelpers.getField<String>(old, "set_timer"))
            if (screen == InvoiceList::class.java || screen == InvoiceResult::class.java) {
                assertTrue(screen.simpleName, StandIn.cancelled(ReflectionHelpers.getField(old, "timer_backprocess")))
            }
            // recreate() replaces the activity, so the timer of the old instance, still held in
            // old, must be cancelled once the new one is up.
            controller.resume().recreate()
            assertTrue(screen.simpleName, StandIn.cancelled(ReflectionHelpers.getField(old, "timer")))
        }
    }

    /**
     * The extras are put as strings, so the numeric id goes through toString and travels alongside
     * the invoice's type.
     */
    private fun screen(screen: Class<*>, invoice: Invoices.Invoice) =
        Intent(RuntimeEnvironment.getApplication(), screen).putExtra("Invoice.id", invoice.id.toString()).putExtra("Invoice.type", invoice.type)

    /**
     * Builds an invoice for the given user, adds it to the server's invoices and returns whatever
     * add gives back; the tests assert on that returned object.
     */
    private fun invoice(user: Users.User, type: String, amount: Double): Invoices.Invoice {
        val invoice = Invoices.Invoice()
        invoice.userId = user.id
        invoice.type = type
        invoice.amount = amount
        return StandIn.server.invoices().add(invoice)
    }

    companion object {
        /**
         * The four invoice screens that the each-screen tests loop over, with the list first.
         */
        val SCREENS = listOf(InvoiceList::class.java, InvoiceResult::class.java, InvoiceResultDetail::class.java, InvoiceResultBank::class.java)
    }
}
