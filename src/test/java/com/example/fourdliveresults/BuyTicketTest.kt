/*
 * Drives the app's ticket-buying screens under Robolectric against StandIn.server and checks both
 * what each screen shows and what the server records afterwards. Each test builds an activity,
 * acts on its views and waits with StandIn.idleUntil for background work to post back. It then
 * follows the flow by building the next screen from the intent that next() pops. The tests share
 * state through the demo user on the server and through the app's "Setting" and "Cart" shared
 * preferences. For that reason logIn resets demo's open cart and balance before every test, and
 * stopCalls runs after each one. Private helpers put a line straight into demo's server cart, or
 * open BuyTicket with companies already chosen.
 */
package com.example.fourdliveresults

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.telephony.SmsManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.example.fourdliveresults.functions.GridViewDrawDate
import com.example.fourdliveresults.models.PrizePackages
import com.example.fourdliveresults.standin.Invoices
import com.example.fourdliveresults.standin.Tickets
import com.example.fourdliveresults.storage.SharedPrefManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BuyTicketTest {

    /**
     * Both are getters, so every use fetches the current application and demo's current record
     * instead of holding values captured when the test object was made.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val demo get() = StandIn.server.users().byUsername("demo")

    @Before
    fun logIn() {
        StandIn.logIn()
        // The server keeps one open cart per user: every test starts without one.
        StandIn.server.tickets().openCart(demo.id)?.state = Tickets.VOID
        // Payments from the balance start from this value, which is why the later balance checks
        // read 997 (1000 − 3) and 1000 after a refund.
        demo.balance = 1000.0
    }

    @After
    fun stopCalls() {
        StandIn.stop()
    }

    @Test
    fun companyTilesToggleAndSubmitOpenBuyTicketWithTheirExtras() {
        // The dashboard tile only starts BuyTicketCompany; next() pops that intent and the real
        // screen is built from it.
        val dashboard = Robolectric.buildActivity(Dashboard::class.java).setup().get()
        dashboard.findViewById<LinearLayout>(R.id.grdBuyNumber).performClick()
        val activity = Robolectric.buildActivity(BuyTicketCompany::class.java, next(dashboard, BuyTicketCompany::class.java))
            .setup().get()
        val grid = activity.findViewById<GridView>(R.id.grdCompanyItem)
        // The company grid fills in the background; idleUntil returns false if it times out, and
        // the assertion turns that into a failure.
        assertTrue(StandIn.idleUntil { grid.adapter != null })
        assertEquals(4, grid.adapter.count)
        // Each click toggles a tile: 0, 2 and 1 switch on, and the second click on 1 switches it
        // off again. That leaves positions 0 and 2, which the submit sends as "1,3" and as the
        // list ["1", "3"].
        for (position in listOf(0, 2, 1, 1)) {
            grid.performItemClick(grid.adapter.getView(position, null, grid), position, position.toLong())
        }
        activity.findViewById<Button>(R.id.topbarSubmitBtn).performClick()
        val intent = next(activity, BuyTicket::class.java)
        assertEquals("1,3", intent.getStringExtra("BuyTicketCompany.CompanyId"))
        assertEquals(arrayListOf("1", "3"), intent.getStringArrayListExtra("BuyTicketCompany.CompanyArrId"))

        // On a date only GD Lotto draws, the one company goes straight on to BuyTicket.
        val bets = StandIn.server.tickets().bets()
        // Takes the first open day on which exactly one company of the bet rules draws; first()
        // throws if no such day exists.
        val gdOnly = bets.openDays().first { day -> bets.companies().count { bets.drawsOn(it, day) } == 1 }
        val single = Robolectric.buildActivity(BuyTicketCompany::class.java,
            Intent(app, BuyTicketCompany::class.java).putExtra("BuyTicketCompany.SelectedDateId", gdOnly.toString()))
            .setup().get()
        // Nothing is clicked here: with a single company possible on the chosen date, the screen
        // starts BuyTicket by itself.
        assertTrue(StandIn.idleUntil { shadowOf(single).peekNextStartedActivity() != null })
        assertEquals("4", next(single, BuyTicket::class.java).getStringExtra("BuyTicketCompany.CompanyId"))
    }

    @Test
    fun addedNumberIsDrawnTotalledAndSubmittedToTheServerCart() {
        val activity = buyTicket("1", "3")
        // The order matters: the number comes first so the amount inputs for its length exist,
        // then a date chip, then the Big and Small amounts.
        activity.findViewById<EditText>(R.id.buyTicketNumberTxt).setText("1234")
        dateChips(activity)[0].performClick()
        amountInputs(activity)[0].setText("2")
        amountInputs(activity)[1].setText("1")
        activity.findViewById<Button>(R.id.buyTicketAddCart).performClick()

        // Big 2 + Small 1 at two companies on one date.
        assertEquals("6.00", activity.findViewById<TextView>(R.id.buyTicketGrandtotalTxt).text.toString())
        // Child 0 of this list is not an entry, so one added entry gives two children and its
        // number sits in child 1; deleteRow counts rows the same way.
        val rows = activity.findViewById<LinearLayout>(R.id.buyTicketListCartDefault)
        assertEquals(2, rows.childCount)
        assertEquals("1234", rows.getChildAt(1).findViewById<TextView>(R.id.orderCartNumber).text.toString())

        activity.findViewById<Button>(R.id.buyTicketSubmit).performClick()
        assertTrue(StandIn.idleUntil { shadowOf(activity).peekNextStartedActivity() != null })
        next(activity, BuyTicketCart::class.java)
        // After the submit the app keeps the server cart's session under "cart_session_id" in
        // "Setting", and that key is how the test finds the line the server received.
        val session = app.getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("cart_session_id", "")!!
        val line = StandIn.server.tickets().cart(session).lines.single()
        assertEquals("1234", line.number)
        // There is one amount list per date, here a single date, in the order of the game inputs:
        // 2, 1 and 0 for the third input left empty.
        assertEquals(listOf(1, 3), line.companies)
        assertEquals(listOf(listOf(2.0, 1.0, 0.0)), line.amounts)
        // The local cart in the "Cart" preferences is emptied to "[]" once the server holds the
        // line.
        assertEquals("[]", app.getSharedPreferences("Cart", Context.MODE_PRIVATE).getString("listCartJson", null))
    }

    @Test
    fun addRefusesAnEntryWithoutNumberCompanyDateOrAmount() {
        val activity = buyTicket()
        // Each call clicks add and returns the newest toast. Each step below then fills one
        // missing field, so the refusals appear in order: number, company, date, amount.
        fun refusal(): String {
            activity.findViewById<Button>(R.id.buyTicketAddCart).performClick()
            return ShadowToast.getTextOfLatestToast()
        }
        assertEquals(app.getString(R.string.buy_alert_enter_number), refusal())
        activity.findViewById<EditText>(R.id.buyTicketNumberTxt).setText("1234")
        assertEquals(app.getString(R.string.buy_alert_select_company), refusal())
        companyChips(activity)[0].performClick()
        assertEquals(app.getString(R.string.buy_alert_select_date), refusal())
        dateChips(activity)[0].performClick()
        assertEquals(app.getString(R.string.buy_alert_enter_amount), refusal())
        // None of the refused attempts leaves an entry in the cart list.
        assertTrue(activity.listCart.isEmpty())
    }

    @Test
    fun fourDigitNumbersTakeTheDefaultGamesAndFiveOrSixDigitsTheTotoGames() {
        val activity = buyTicket("1", "3")
        val number = activity.findViewById<EditText>(R.id.buyTicketNumberTxt)
        // The amount inputs are rebuilt from the number's length as it is typed, with no click
        // needed.
        number.setText("1234")
        assertEquals(listOf("Big", "Small", "4A"), amountInputs(activity).map { it.hint.toString() })
        number.setText("12345")
        assertEquals(listOf("5D"), amountInputs(activity).map { it.hint.toString() })
        number.setText("123456")
        assertEquals(listOf("6D"), amountInputs(activity).map { it.hint.toString() })

        // A six-digit number has a single 6D input, so amountInputs(activity)[0] is the 6D amount.
        dateChips(activity)[0].performClick()
        amountInputs(activity)[0].setText("2")
        activity.findViewById<Button>(R.id.buyTicketAddCart).performClick()
        activity.findViewById<Button>(R.id.buyTicketSubmit).performClick()
        assertTrue(StandIn.idleUntil { shadowOf(activity).peekNextStartedActivity() != null })

        // Only Sports Toto sells 6D; the amount sits in 6D's place of the toto games.
        val session = app.getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("cart_session_id", "")!!
        val line = StandIn.server.tickets().cart(session).lines.single()
        assertEquals("toto", line.type)
        // Company 1 was chosen too, yet the server line lists only 3, and its amounts put 0 for 5D
        // and 2 for 6D.
        assertEquals(listOf(3), line.companies)
        assertEquals(listOf(listOf(0.0, 2.0)), line.amounts)
    }

    @Test
    fun deletingACartRowRestoresTheTotalAndKeepsTheParallelListsAligned() {
        val first = buyTicket("1")
        // The date chip is picked once and stays selected for all three adds below.
        dateChips(first)[0].performClick()
        add(first, "1234", "1")
        // 1234 Big 1 goes to company 1. Clicking chip 0 and then chip 2 switches company 1 off and
        // the third chip on, so 5678 Big 2 and 9999 Big 4 go to that one company: 1 + 2 + 4 =
        // 7.00.
        companyChips(first)[0].performClick()
        companyChips(first)[2].performClick()
        add(first, "5678", "2")
        add(first, "9999", "4")
        assertEquals("7.00", first.findViewById<TextView>(R.id.buyTicketGrandtotalTxt).text.toString())
        // a row just added: BuyTicketAddCartClickListener
        deleteRow(first, 3)
        // Row 3 is the 9999 entry, because row 0 is not an entry. The total drops from 7.00 to
        // 3.00, and both note lists lose their last element.
        assertEquals("3.00", first.findViewById<TextView>(R.id.buyTicketGrandtotalTxt).text.toString())
        assertEquals(listOf("M", "T"), first.listCartCompanyNote)
        assertEquals(listOf(listOf("1234 B#1.0"), listOf("5678 B#2.0")), first.listCartBetNote)

        // rows restored from the "Cart" preferences: BuyTicketLoadCartClickListener
        val restored = buyTicket("3")
        val total = restored.findViewById<TextView>(R.id.buyTicketGrandtotalTxt)
        assertTrue(StandIn.idleUntil { total.text.toString() == "3.00" })
        // Row 1 here is 1234, so 3.00 − 1.00 = 2.00.
        deleteRow(restored, 1)
        assertEquals("2.00", total.text.toString())
        // Every parallel list must lose the same index; if one fell out of step, a number would be
        // paired with another entry's dates or companies.
        val lists = with(restored) {
            listOf(listCart, listCartUUID, listCartCompany, listCartDate, listCartDateGame, listCartDateGameSO,
                listCartDateCompany, listCartDateCompanyGame, listCartCompanyType, listCartCompanyGameType,
                listCartCompanyGameFormatType!!)
        }
        assertEquals(List(lists.size) { 1 }, lists.map { it.size })
        assertEquals(listOf("5678"), restored.listCart)
        assertEquals(listOf("T"), restored.listCartCompanyNote)
        assertEquals(listOf(listOf("5678 B#2.0")), restored.listCartBetNote)
        // The deletion is also written back to the preferences.
        assertEquals("[\"5678\"]", app.getSharedPreferences("Cart", Context.MODE_PRIVATE).getString("listCartJson", null))
    }

    @Test
    fun deletingOneOfACompanysRestoredRowsTakesOnlyItsOwnNoteAndTotalOnce() {
        val first = buyTicket("1")
        dateChips(first)[0].performClick()
        add(first, "1234", "1")
        add(first, "5678", "2")
        // A side list filled for the last entry only, as after adding to a rebuy that had none.
        app.getSharedPreferences("Cart", Context.MODE_PRIVATE).edit()
            .putString("listCartDateCompanyJson", Gson().toJson(listOf(first.listCartDateCompany.last()))).commit()

        // The restored screen now sees a side list with one element for two restored numbers.
        val restored = buyTicket("1")
        val total = restored.findViewById<TextView>(R.id.buyTicketGrandtotalTxt)
        assertTrue(StandIn.idleUntil { total.text.toString() == "3.00" })
        // Child 2 is the 5678 row.
        val delete = restored.findViewById<LinearLayout>(R.id.buyTicketListCartDefault).getChildAt(2)
            .findViewById<ImageView>(R.id.orderCartDelete)
        delete.performClick()
        // The second click lands on the same delete icon after its row is gone. It must not remove
        // another entry or subtract again, so 3.00 − 2.00 leaves 1.00 and 1234 keeps its own note.
        delete.performClick()
        assertEquals("1.00", total.text.toString())
        assertEquals(listOf("1234"), restored.listCart)
        assertEquals(listOf("M"), restored.listCartCompanyNote)
        assertEquals(listOf(listOf("1234 B#1.0")), restored.listCartBetNote)
    }

    @Test
    fun aNumberAddedToARestoredCartWithoutItsDateListsIsDeletedAgain() {
        val first = buyTicket("1")
        dateChips(first)[0].performClick()
        add(first, "1234", "1")
        // Overwriting listCartDateCompanyJson with "[]" leaves the restored 1234 without its
        // date-company list.
        app.getSharedPreferences("Cart", Context.MODE_PRIVATE).edit().putString("listCartDateCompanyJson", "[]").commit()

        val restored = buyTicket("1")
        val total = restored.findViewById<TextView>(R.id.buyTicketGrandtotalTxt)
        assertTrue(StandIn.idleUntil { total.text.toString() == "1.00" })
        dateChips(restored)[0].performClick()
        // The restored 1234 at Big 1 plus the new 5678 at Big 2 gives 1 + 2 = 3.00.
        add(restored, "5678", "2")
        assertEquals("3.00", total.text.toString())
        // a row just added: BuyTicketAddCartClickListener
        deleteRow(restored, 2)
        // Row 2 is the new 5678 entry; deleting it takes only that entry out, so 3.00 − 2.00 =
        // 1.00.
        assertEquals("1.00", total.text.toString())
        assertEquals(listOf("1234"), restored.listCart)
    }

    @Test
    fun cartShowsTheServerCartDeletesALineAndSubmitsPaidByBalance() {
        // The cart holds 1234 with Big 2 and Small 1 at companies 1 and 2: (2 + 1) × 2 = 6.00.
        val cart = serverCart(1, 2)
        val activity = Robolectric.buildActivity(BuyTicketCart::class.java).setup().get()
        val total = activity.findViewById<TextView>(R.id.orderCartGrandtotal)
        assertTrue(StandIn.idleUntil { total.text.isNotEmpty() })
        assertEquals("MYR 6.00", total.text.toString())

        // one row per number and company; the first is Magnum's
        val numbers = activity.findViewById<LinearLayout>(R.id.grdOrderCart).getChildAt(0)
            .findViewById<LinearLayout>(R.id.historyResultItemNumbers)
        // Each company's row for the number is a child of this list.
        assertEquals(2, numbers.childCount)
        numbers.getChildAt(0).findViewById<ImageView>(R.id.orderCartDelete).performClick()
        // The total is reloaded after the delete and shows "3.0", formatted unlike the first "MYR
        // 6.00". The server line keeps only company 2.
        assertTrue(StandIn.idleUntil { total.text.toString() == "3.0" })
        assertEquals(listOf(2), cart.lines.single().companies)

        activity.findViewById<LinearLayout>(R.id.buyTicketCartSubmit).performClick()
        assertTrue(StandIn.idleUntil { shadowOf(activity).peekNextStartedActivity() != null })
        // A balance of 1000 covers 3.0, so the submit pays at once and goes to BuyTicketResult
        // with the ticket's id; the balance becomes 1000 − 3 = 997.
        val ticketId = next(activity, BuyTicketResult::class.java).getStringExtra("Ticket.id")!!
        assertEquals(3.0, StandIn.server.tickets().ticket(ticketId.toInt()).total(), 0.001)
        assertEquals(997.0, demo.balance, 0.001)
    }

    @Test
    fun paymentOfACartTheBalanceDoesNotCoverMakesAnUnpaidInvoice() {
        serverCart(1, 2)
        // A balance of 1.0 cannot cover 6.0, so the submit goes to BuyTicketPayment instead of a
        // receipt.
        demo.balance = 1.0
        val cartScreen = Robolectric.buildActivity(BuyTicketCart::class.java).setup().get()
        assertTrue(StandIn.idleUntil { cartScreen.findViewById<TextView>(R.id.orderCartGrandtotal).text.isNotEmpty() })
        cartScreen.findViewById<LinearLayout>(R.id.buyTicketCartSubmit).performClick()
        assertTrue(StandIn.idleUntil { shadowOf(cartScreen).peekNextStartedActivity() != null })
        val toPayment = next(cartScreen, BuyTicketPayment::class.java)
        assertEquals("6.0", toPayment.getStringExtra("BuyTicketPayment.Total"))
        val payment = Robolectric.buildActivity(BuyTicketPayment::class.java, toPayment).setup().get()

        // 6.00 is below the minimum deposit of 10: a top-up of 4.00 makes it up.
        val banks = payment.findViewById<LinearLayout>(R.id.topUp_grid)
        assertTrue(StandIn.idleUntil { banks.childCount == 3 })
        assertEquals("4.00", payment.findViewById<TextView>(R.id.ticketPaymentTopup).text.toString())
        assertEquals("MYR 10.00", payment.findViewById<TextView>(R.id.ticketPaymentGrandtotal).text.toString())

        // Choosing the second bank creates a pending invoice for the topped-up 10.00 under that
        // bank's code and opens InvoiceResult.
        banks.getChildAt(1).findViewById<LinearLayout>(R.id.listBankLogoWrapper).performClick()
        assertTrue(StandIn.idleUntil { shadowOf(payment).peekNextStartedActivity() != null })
        val toInvoice = next(payment, InvoiceResult::class.java)
        val invoiceId = toInvoice.getStringExtra("Invoice.id")!!
        val invoice = StandIn.server.invoices().byId(invoiceId.toInt())
        assertEquals(Invoices.PENDING, invoice.status)
        assertEquals("CIMB", invoice.bankCode)
        assertEquals(10.0, invoice.amount, 0.001)

        // Back from the bank's page, the pending invoice is paid with another bank.
        val invoicePage = Robolectric.buildActivity(InvoiceResult::class.java, toInvoice).setup().get()
        assertTrue(StandIn.idleUntil { shadowOf(invoicePage).peekNextStartedActivity() != null })
        // On opening, InvoiceResult starts an ACTION_VIEW intent. It is consumed here so that the
        // next started activity after the nav click is InvoiceResultBank.
        assertEquals(Intent.ACTION_VIEW, shadowOf(invoicePage).nextStartedActivity.action)
        invoicePage.findViewById<View>(R.id.invoiceResultNav).performClick()
        val bankPage = Robolectric.buildActivity(InvoiceResultBank::class.java, next(invoicePage, InvoiceResultBank::class.java)).setup().get()
        val otherBanks = bankPage.findViewById<LinearLayout>(R.id.topUp_grid)
        assertTrue(StandIn.idleUntil { otherBanks.childCount == 3 })
        otherBanks.getChildAt(0).findViewById<LinearLayout>(R.id.listBankLogoWrapper).performClick()
        // Picking the first bank changes only the invoice's bank code; the invoice stays pending.
        assertTrue(StandIn.idleUntil { invoice.bankCode == "MBB" })
        assertEquals(Invoices.PENDING, invoice.status)
    }

    @Test
    fun paymentCancelVoidsTheCartAndGoesToTheDashboard() {
        val cart = serverCart(1)
        val payment = Robolectric.buildActivity(BuyTicketPayment::class.java).setup().get()
        payment.findViewById<LinearLayout>(R.id.ticketPaymentCancel).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming the cancel dialog must void the server cart before the Dashboard is started.
        assertTrue(StandIn.idleUntil { cart.state == Tickets.VOID })
        assertTrue(StandIn.idleUntil { shadowOf(payment).peekNextStartedActivity() != null })
        next(payment, Dashboard::class.java)
    }

    @Test
    fun paymentStopsPollingNotificationsWhilePaused() {
        serverCart(1)
        val screen = Robolectric.buildActivity(BuyTicketPayment::class.java).setup()
        // Pausing must cancel the polling timer. The field is read again after resume, since the
        // check there is on the timer the screen then holds.
        screen.pause()
        assertTrue(StandIn.cancelled(screen.get().timer_backprocess))
        screen.resume()
        assertFalse(StandIn.cancelled(screen.get().timer_backprocess))
    }

    @Test
    fun buyingScreensStayWhenTheLoginCheckFails() {
        serverCart(1)
        // Every check_status call from here on answers 500.
        StandIn.server.failWith("users/check_status.json", 500)
        for (screen in listOf(BuyTicketCompany::class.java, BuyTicketCart::class.java, BuyTicketPayment::class.java, BuyTicketResult::class.java)) {
            val activity = Robolectric.buildActivity(screen).setup().get()
            // The test waits the full second with idleFor, because nothing is supposed to happen.
            StandIn.idleFor(1000)
            assertNull(screen.simpleName, shadowOf(activity).peekNextStartedActivity())
            assertFalse(screen.simpleName, activity.isFinishing)
        }
    }

    @Test
    fun paymentChecksTheLoginOnResume() {
        serverCart(1)
        val prefs = SharedPrefManager.getInstance(app)
        // Stores the current user again with "expired" as the second value; the check that runs
        // when the screen resumes must then send the user to Login.
        prefs.saveUser(prefs.user, "expired")
        val payment = Robolectric.buildActivity(BuyTicketPayment::class.java).setup().get()
        assertTrue(StandIn.idleUntil { shadowOf(payment).peekNextStartedActivity() != null })
        next(payment, Login::class.java)
    }

    @Test
    fun receiptOfABoughtTicketIsSharedTextedAndVoided() {
        val receipt = receiptOfBoughtTicket()
        val rows = receipt.findViewById<GridViewDrawDate>(R.id.grdReceipt)
        assertEquals(4, rows.adapter.count)
        val logo = rows.adapter.getView(0, null, rows).findViewById<ImageView>(R.id.receiptLogo)
        // The company logo loads in the background, so the drawable appears only after idling.
        assertTrue(StandIn.idleUntil { logo.drawable != null })
        val nav = receipt.findViewById<BottomNavigationView>(R.id.ticketBottomNavAction)

        nav.selectedItemId = R.id.navTicketShare
        // Sharing starts a chooser, and the intent it wraps carries receiptText as EXTRA_TEXT.
        val shared = shadowOf(receipt).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            .getStringExtra(Intent.EXTRA_TEXT)!!
        assertEquals(receipt.receiptText, shared)
        assertTrue(shared.startsWith("1234 ") && shared.endsWith("\nMYR 6.00"))

        nav.selectedItemId = R.id.navTicketVoid
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The ticket id comes from the receipt's own field, so this is the ticket the receipt
        // shows.
        val ticket = StandIn.server.tickets().ticket(receipt.result_current_id.toInt())
        assertTrue(StandIn.idleUntil { ticket.voided })
        // Voiding returns the 6.00 paid, bringing the balance back to 1000.
        assertEquals(1000.0, demo.balance, 0.001)

        // A contact fills the number; its send action asks for SEND_SMS, and once that is allowed the
        // text goes out and the receipt reopens for the same ticket.
        StandIn.idleSmsService()
        // The picked contact's number lands in the phone field.
        StandIn.pickContact(receipt, R.id.ticketResultPickContact, "0123456789")
        val phone = receipt.findViewById<EditText>(R.id.ticketResultPhoneNumberTxt)
        assertEquals("0123456789", phone.text.toString())
        // The send action alone sends nothing; the text goes out only after allow grants SEND_SMS
        // with the receipt's request code.
        phone.onEditorAction(EditorInfo.IME_ACTION_SEND)
        StandIn.allow(receipt, Manifest.permission.SEND_SMS, receipt.requestSendSms)
        val sent = shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams
        assertEquals("0123456789", sent.destinationAddress)
        // The receipt is sent as a multipart message, and its parts joined together equal the
        // shared text.
        assertEquals(shared, sent.parts.joinToString(""))
        assertEquals(receipt.result_current_id, next(receipt, BuyTicketResult::class.java).getStringExtra("Ticket.id"))
    }

    @Test
    fun printSendsTheReceiptToThePairedPrinter() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // The adapter is switched on and its only bonded device is named "Printer"; the print
        // panel later shows that name.
        shadowOf(adapter).setEnabled(true)
        val printer = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(printer).setName("Printer")
        shadowOf(adapter).setBondedDevices(setOf(printer))

        // Switching printing on asks for the Bluetooth permission; the answer reopens the receipt.
        val asked = receiptOfBoughtTicket()
        // On the first receipt, switching printing on asks for BLUETOOTH_CONNECT. allow answers
        // with BtPrint's request code, the receipt restarts, and the test builds the new one from
        // the popped intent.
        asked.findViewById<BottomNavigationView>(R.id.ticketBottomNavAction).selectedItemId = R.id.navTicketPrint
        asked.findViewById<Switch>(R.id.printSwitch).isChecked = true
        StandIn.allow(asked, Manifest.permission.BLUETOOTH_CONNECT, BtPrint.REQUEST_BLUETOOTH_CONNECT)
        val receipt = Robolectric.buildActivity(BuyTicketResult::class.java, next(asked, BuyTicketResult::class.java)).setup().get()
        assertTrue(StandIn.idleUntil { receipt.receiptText.endsWith("MYR 6.00") })
        receipt.findViewById<BottomNavigationView>(R.id.ticketBottomNavAction).selectedItemId = R.id.navTicketPrint
        receipt.findViewById<Switch>(R.id.printSwitch).isChecked = true
        assertEquals("Printer", receipt.findViewById<TextView>(R.id.printInfo).text.toString())
        // Pressing the transaction button prints, and the panel becomes INVISIBLE once printing
        // has finished.
        receipt.findViewById<Button>(R.id.transactionButton).performClick()
        val panel = receipt.findViewById<LinearLayout>(R.id.ticketPrinterBluetooth)
        assertTrue(StandIn.idleUntil { panel.visibility == View.INVISIBLE })

        // The shadow printer's socket: what BtPrint wrote to it.
        val sink = shadowOf(printer.createRfcommSocketToServiceRecord(BtPrint.SPP_UUID)).outputStreamSink
        assertEquals(receipt.receiptText.trim() + "\n\n\n\n", String(sink.readNBytes(sink.available())))
    }

    @Test
    fun prizeTableFromTheDashboardShowsItsThreePackages() {
        val dashboard = Robolectric.buildActivity(Dashboard::class.java).setup().get()
        dashboard.findViewById<LinearLayout>(R.id.grdPrizes).performClick()
        val prize = Robolectric.buildActivity(Prize::class.java, next(dashboard, Prize::class.java)).setup().get()
        val grid = prize.findViewById<GridViewDrawDate>(R.id.prizeGrid)
        assertTrue(StandIn.idleUntil { grid.adapter != null })
        // The three tab buttons take their labels from the three packages, and the grid starts on
        // the first package.
        val tabs = listOf(R.id.buttonPackage, R.id.buttonGdLotto, R.id.buttonLotto)
        assertEquals(listOf("4D", "GD Lotto", "5D / 6D"), tabs.map { prize.findViewById<Button>(it).text.toString() })
        assertEquals("4D", (grid.adapter.getItem(0) as PrizePackages).name)

        // Clicking a tab swaps the grid adapter's content in place; the same grid reference then
        // shows the lotto package.
        prize.findViewById<Button>(R.id.buttonLotto).performClick()
        val lotto = grid.adapter.getItem(0) as PrizePackages
        assertEquals("5D / 6D", lotto.name)
        assertEquals(listOf("5D", "6D"), lotto.packageGame.map { it.game_name })
    }

    /** A ticket of 1234 (Big 2, Small 1 at Magnum and Da Ma Cai) bought from the cart, then its receipt. */
    private fun receiptOfBoughtTicket(): BuyTicketResult {
        // The balance of 1000 covers 6.00, so the submit goes straight to BuyTicketResult. The
        // helper returns only once the receipt shows that total.
        serverCart(1, 2)
        val cartScreen = Robolectric.buildActivity(BuyTicketCart::class.java).setup().get()
        assertTrue(StandIn.idleUntil { cartScreen.findViewById<TextView>(R.id.orderCartGrandtotal).text.isNotEmpty() })
        cartScreen.findViewById<LinearLayout>(R.id.buyTicketCartSubmit).performClick()
        assertTrue(StandIn.idleUntil { shadowOf(cartScreen).peekNextStartedActivity() != null })
        val receipt = Robolectric.buildActivity(BuyTicketResult::class.java, next(cartScreen, BuyTicketResult::class.java))
            .setup().get()
        val total = receipt.findViewById<TextView>(R.id.receiptGrandtotal)
        assertTrue(StandIn.idleUntil { total.text.toString() == "MYR 6.00" })
        return receipt
    }

    /** Puts a line of 1234 (Big 2, Small 1) on the first open date of the companies in demo's cart. */
    private fun serverCart(vararg companies: Int): Tickets.Cart {
        val bets = StandIn.server.tickets().bets()
        val line = Tickets.Line()
        line.number = "1234"
        line.companies.addAll(companies.toList())
        // Uses the first open day on which every requested company draws; first() throws if there
        // is none.
        line.dates.add(bets.openDays().first { day -> companies.all { bets.drawsOn(bets.company(it), day) } })
        // One amount list for the single date: Big 2, Small 1, and 0 for the third game.
        line.amounts.add(listOf(2.0, 1.0, 0.0))
        val cart = StandIn.server.tickets().addToCart(demo.id, listOf(line), "")
        // commit() writes synchronously, so screens built afterwards read this session id.
        app.getSharedPreferences("Setting", Context.MODE_PRIVATE).edit().putString("cart_session_id", cart.sessionId).commit()
        return cart
    }

    private fun buyTicket(vararg companies: String): BuyTicket {
        val intent = Intent(app, BuyTicket::class.java)
        // With no companies no extras are set, so the screen starts with no company chosen, which
        // the refusal test relies on.
        if (companies.isNotEmpty()) {
            intent.putExtra("BuyTicketCompany.CompanyId", companies.joinToString(","))
            intent.putExtra("BuyTicketCompany.CompanyArrId", arrayListOf(*companies))
        }
        val activity = Robolectric.buildActivity(BuyTicket::class.java, intent).setup().get()
        // Date chips load in the background; returning only once they exist lets callers click
        // them at once.
        assertTrue(StandIn.idleUntil { activity.findViewById<LinearLayout>(R.id.buyTicketListDate).childCount > 0 })
        return activity
    }

    /**
     * Sets only the Big amount, and relies on a date and a company already being selected.
     */
    private fun add(activity: BuyTicket, number: String, big: String) {
        activity.findViewById<EditText>(R.id.buyTicketNumberTxt).setText(number)
        amountInputs(activity)[0].setText(big)
        activity.findViewById<Button>(R.id.buyTicketAddCart).performClick()
    }

    private fun deleteRow(activity: BuyTicket, row: Int) {
        // The row index counts list child 0, which is not an entry.
        activity.findViewById<LinearLayout>(R.id.buyTicketListCartDefault).getChildAt(row)
            .findViewById<ImageView>(R.id.orderCartDelete).performClick()
    }

    private fun children(activity: Activity, id: Int): List<View> {
        val parent = activity.findViewById<LinearLayout>(id)
        return (0 until parent.childCount).map { parent.getChildAt(it) }
    }

    private fun companyChips(activity: BuyTicket) = children(activity, R.id.buyTicketListCompany)

    private fun dateChips(activity: BuyTicket) = children(activity, R.id.buyTicketListDate)

    private fun amountInputs(activity: BuyTicket) = children(activity, R.id.buyTicketListGame).map { it as EditText }

    /**
     * nextStartedActivity removes the intent from the queue, so each call sees the following
     * start, whereas peekNextStartedActivity in the waits leaves it in place.
     */
    private fun next(activity: Activity, expected: Class<out Activity>): Intent {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(expected.name, intent.component!!.className)
        return intent
    }
}

