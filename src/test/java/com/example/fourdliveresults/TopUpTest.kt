package com.example.fourdliveresults

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.example.fourdliveresults.standin.Invoices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
class TopUpTest {

    @Before
    fun startServer() {
        StandIn.start()
    }

    @After
    fun stopCalls() {
        StandIn.stop()
    }

    @Test
    fun presetTopUpMakesAnUnpaidInvoiceAndOpensItsPayment() {
        // The member starts at 0.0, so the last balance check shows the top-up only created an
        // invoice and credited nothing.
        val user = WalletTests.logIn(0.0)
        val dashboard = Robolectric.buildActivity(Dashboard::class.java).setup().get()
        dashboard.findViewById<View>(R.id.grdTopUp).performClick()
        // TopUp is built from the intent Dashboard recorded on the tile click, so it gets the
        // extras it would get on a device.
        val topUp = Robolectric.buildActivity(TopUp::class.java, shadowOf(dashboard).nextStartedActivity).setup().get()

        topUp.findViewById<View>(R.id.topUpWrapperAmount).performClick()
        // The second item of the first preset row is the 100 amount. Clicking it fills the modal's
        // field, and topUpAmountButton copies that value into the form's amount text.
        val firstRow = topUp.findViewById<LinearLayout>(R.id.topUpAmountOption).getChildAt(0)
        firstRow.findViewById<LinearLayout>(R.id.topUpAmountItem).getChildAt(1)
            .findViewById<View>(R.id.topUpAmountItemNominal).performClick()
        assertEquals("100", topUp.findViewById<EditText>(R.id.topUpModalAmountText).text.toString())
        topUp.findViewById<View>(R.id.topUpAmountButton).performClick()
        assertEquals("100", topUp.findViewById<TextView>(R.id.topUpAmountText).text.toString())
        topUp.findViewById<View>(R.id.topUpButton).performClick()

        val payment = Robolectric.buildActivity(TopUpPayment::class.java, shadowOf(topUp).nextStartedActivity).setup().get()
        val total = payment.findViewById<TextView>(R.id.ticketPaymentTotal)
        // The total is filled in only after a reply arrives, so the assertion waits for it instead
        // of reading it at once.
        assertTrue(StandIn.idleUntil { total.text.toString() == "MYR 100.00" })
        payment.findViewById<View>(R.id.topupButton).performClick()
        val toList = WalletTests.nextStarted(payment)

        // single() also fails if the payment created no invoice, or more than one, for this
        // member.
        val invoice = StandIn.server.invoices().forUser(user.id).single()
        assertEquals("topup", invoice.type)
        assertEquals(100.0, invoice.amount, 0.0)
        assertEquals(Invoices.PENDING, invoice.status)
        assertEquals(InvoiceList::class.java.name, toList.component!!.className)
        // The invoice list receives the new invoice's id and a payment URL as extras, and the
        // browser check below relies on that URL.
        assertEquals(invoice.id.toString(), toList.getStringExtra("Invoice.id"))

        val list = Robolectric.buildActivity(InvoiceList::class.java, toList).setup().get()
        // InvoiceList opens the payment URL in a browser as it starts. The data only has to begin
        // with that URL, so any extra query text is accepted.
        val browser = shadowOf(list).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertTrue(browser.dataString!!.startsWith(toList.getStringExtra("Invoice.payment_url")!!))
        val grid = list.findViewById<LinearLayout>(R.id.invoiceListGrid)
        assertTrue(StandIn.idleUntil { grid.childCount == 1 })
        assertEquals(invoice.number, grid.getChildAt(0).findViewById<TextView>(R.id.invoice_id).text.toString())
        // The balance is still 0.0, because an unpaid invoice leaves it untouched.
        assertEquals(0.0, user.balance, 0.0)
    }

    @Test
    fun topUpBelowTheMinimumOrWithoutAnAmountIsRefusedBeforeAnyRequest() {
        val user = WalletTests.logIn(0.0)
        val topUp = Robolectric.buildActivity(TopUp::class.java).setup().get()
        topUp.findViewById<View>(R.id.topUpWrapperAmount).performClick()
        // 30 is under the minimum, so Apply shows the minimum toast and leaves the form's amount
        // empty.
        topUp.findViewById<EditText>(R.id.topUpModalAmountText).setText("30")
        topUp.findViewById<View>(R.id.topUpAmountButton).performClick()

        assertEquals(topUp.getString(R.string.alert_minimum_topup), ShadowToast.getTextOfLatestToast())
        assertEquals("", topUp.findViewById<TextView>(R.id.topUpAmountText).text.toString())
        // Top up with the amount still empty is refused the same way.
        topUp.findViewById<View>(R.id.topUpButton).performClick()
        assertNull(shadowOf(topUp).nextStartedActivity)
        assertTrue(StandIn.server.invoices().forUser(user.id).isEmpty())
    }

    @Test
    fun topUpPaymentChecksTheSession() {
        val user = WalletTests.logIn(0.0)
        // A fresh token is issued for the member after sign-in. The screen then starts Login
        // instead of loading the payment.
        StandIn.server.users().issueToken(user)
        // The intent carries the extras TopUp would pass: a detail label and the amount as a
        // string.
        val intent = Intent(RuntimeEnvironment.getApplication(), TopUpPayment::class.java)
            .putExtra("Invoice.detail", "Top-Up Balance").putExtra("Invoice.amount", "100")
        val payment = Robolectric.buildActivity(TopUpPayment::class.java, intent).setup().get()

        assertEquals(Login::class.java.name, WalletTests.nextStarted(payment).component!!.className)
        // The progress bar ends invisible once the session check has answered.
        assertEquals(View.INVISIBLE, payment.findViewById<View>(R.id.ticketPaymentLayoutProgressBar).visibility)
    }

    @Test
    fun topUpScreensSayWhenTheirCallsFailAndStopTheirTimerWhenTurned() {
        WalletTests.logIn(0.0)
        // Both the session check and the bank list answer 500, so each screen raises the
        // Warning!!! dialog. Only TopUpPayment also loads banks.
        StandIn.server.failWith("users/check_status.json", 500)
        StandIn.server.failWith("banks/index.json", 500)
        for (screen in listOf(TopUp::class.java, TopUpPayment::class.java)) {
            // The latest dialog and the toast count are taken per screen, so the second pass
            // cannot succeed on the first screen's dialog.
            val before = ShadowAlertDialog.getLatestAlertDialog()
            val toasts = ShadowToast.shownToastCount()
            val intent = Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("Invoice.detail", "Top-Up Balance").putExtra("Invoice.amount", "100")
            val controller = Robolectric.buildActivity(screen, intent).setup()
            assertTrue(screen.simpleName, StandIn.idleUntil { ShadowAlertDialog.getLatestAlertDialog().let { it != before && it.isShowing } })
            assertEquals("Warning!!!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
            // TopUpPayment's bank list fails too and says so.
            assertTrue(screen == TopUp::class.java || StandIn.idleUntil { ShadowToast.shownToastCount() > toasts })

            val old = controller.get()
            // recreate() replaces the instance. The old one's private timer field is read by
            // reflection and must have been cancelled by then.
            controller.recreate()
            assertTrue(screen.simpleName, StandIn.cancelled(ReflectionHelpers.getField(old, "timer")))
        }
    }
}
