/*
 * Robolectric tests drive the bet history screens (search form, list, ticket detail, commission
 * views and win/loss report) against the server that StandIn starts, and check what each screen
 * shows once its network calls finish. A test either builds an activity directly or, through
 * follow, rebuilds the intent the previous screen started, so navigation is checked as well as
 * content. The screens load asynchronously, so assertions poll with StandIn.idleUntil instead of
 * reading views at once. The server is started before every test and stopped after it. Helpers
 * read rows, texts and colours out of the views, and read the "Cart" shared preferences that rebuy
 * fills.
 */
package com.example.fourdliveresults

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.functions.GridViewDrawDate
import com.example.fourdliveresults.standin.Tickets
import com.example.fourdliveresults.standin.Users
import com.example.fourdliveresults.storage.SharedPrefManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Locale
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/**
 * Robolectric runs the activities on the JVM, and shadowOf exposes what a device would hide:
 * started intents, dialogs, toasts and Bluetooth state.
 */
@RunWith(RobolectricTestRunner::class)
class HistoryTest {

    /**
     * This is a getter, so StandIn.server is read on each access rather than captured when the
     * test class is constructed; it therefore sees the server as start() left it.
     */
    private val server get() = StandIn.server

    @Before
    fun startServer() {
        // Spinners select through their layout as on a device; Robolectric's shortcut would hand
        // the screens' listeners a null view, which their Kotlin parameters refuse.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        // The property is set first so that every spinner built later in the test already uses
        // real selection.
        StandIn.start()
    }

    @After
    fun restoreSpinners() {
        StandIn.stop()
        // The property is cleared after the server stops so that tests outside this class get
        // Robolectric's default spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection")
    }

    @Test
    fun historyFormOpensTheListWithItsDatesStatusAndNumber() {
        // logIn() with no arguments uses the account that the void test later finds as "demo" with
        // password "demo123".
        StandIn.logIn()
        val dashboard = Robolectric.buildActivity(Dashboard::class.java).setup().get()
        // Clicking the tile only starts History; follow checks the started intent and builds the
        // form from it.
        dashboard.findViewById<View>(R.id.grdBetHistory).performClick()
        val form = follow(dashboard, History::class.java)
        // This idles for 100 ms so the new form's startup work has run before its fields are
        // filled in.
        StandIn.idleFor(100)
        // The form takes dates as d/M/yyyy; here that is 1 to 2 January 2025.
        form.findViewById<EditText>(R.id.historyStartDateTxt).setText("1/1/2025")
        form.findViewById<EditText>(R.id.historyEndDateTxt).setText("2/1/2025")
        form.findViewById<EditText>(R.id.historyDrawNumberTxt).setText("5")
        form.findViewById<Spinner>(R.id.historyStatusSelect).setSelection(2)
        // current_status changes only when the spinner's selection listener runs, which is why the
        // real spinner selection is switched on in startServer.
        assertTrue(StandIn.idleUntil { form.current_status == "Winning" })
        form.findViewById<View>(R.id.historySearchBtn).performClick()

        // Dates 1-2 Jan hold tickets 1-3; "5" keeps 2 (37775) and 3 (5555); Winning keeps 2.
        val list = follow(form, HistoryList::class.java)
        assertTrue(StandIn.idleUntil { rows(list).isNotEmpty() })
        // The view named historyItemDrawNumber holds the ticket number, e.g. TK000002 for ticket
        // 2.
        assertEquals(listOf("TK000002"), rows(list).map { text(it, R.id.historyItemDrawNumber) })
        val row = rows(list)[0]
        assertEquals("Winning", text(row, R.id.historyItemStatus))
        // Totals show the currency prefix and two decimals: a 2.0 total becomes "MYR 2.00".
        assertEquals("MYR 2.00", text(row, R.id.historyItemTotal))
        // colorOf reads the status label's background, so a Winning row is checked by its colour
        // as well as its text.
        assertEquals(Color.parseColor("#008975"), colorOf(row.findViewById(R.id.historyItemStatus)))
    }

    @Test
    fun theFiltersStatusNarrowsTheList() {
        StandIn.logIn()
        // The list takes d-M-yyyy dates here, the form HistoryResult's Back uses; 1 to 3 January
        // yields four rows.
        val list = historyList("1-1-2025", "3-1-2025")
        assertTrue(StandIn.idleUntil { rows(list).size == 4 })

        // The filter button only opens the search panel; the spinner inside it is set after a
        // short idle so the panel is built.
        list.findViewById<View>(R.id.historyListFilter).performClick()
        StandIn.idleFor(100)
        // Position 3 of the status spinner selects Lose, so the four rows narrow to the single
        // losing ticket TK000003.
        list.findViewById<Spinner>(R.id.historyListSearchStatus).setSelection(3)
        StandIn.idleFor(100)
        list.findViewById<View>(R.id.historyListSearchOk).performClick()

        assertTrue(StandIn.idleUntil { rows(list).size == 1 })
        val row = rows(list)[0]
        assertEquals("TK000003", text(row, R.id.historyItemDrawNumber))
        assertEquals("Lose", text(row, R.id.historyItemStatus))
        assertEquals(Color.parseColor("#2f2e2a"), colorOf(row.findViewById(R.id.historyItemStatus)))
        // Pressing OK also hides the search panel, so its wrapper becomes GONE.
        assertEquals(View.GONE, list.findViewById<View>(R.id.historyListWrapperSearch).visibility)
    }

    @Test
    fun theListLoadsMorePagesAndStartsAgainOnRefreshOrSearch() {
        // A fresh user owns no other tickets, so the list shows exactly the eleven placed below.
        val member = server.users().add(Users.User().apply { username = "pager"; password = "pager123" })
        // The eleven tickets are created 0 to 10 hours ago with a draw tomorrow, so they fall
        // within the list's default range and each has a distinct creation time.
        repeat(11) { place(member, "1234", LocalDate.now().plusDays(1), LocalDateTime.now().minusHours(it.toLong())) }
        StandIn.logIn("pager", "pager123")
        // Without date extras the list opens on its default range, which still covers tickets made
        // within the last eleven hours.
        val list = historyList(null, null)
        val loadMore = list.findViewById<View>(R.id.historyListWrapperLoadMore)
        // The first page holds ten rows, and Load more stays visible because an eleventh ticket
        // remains.
        assertTrue(StandIn.idleUntil { rows(list).size == 10 })
        assertEquals(View.VISIBLE, loadMore.visibility)

        list.findViewById<View>(R.id.historyListLoadMore).performClick()
        assertTrue(StandIn.idleUntil { rows(list).size == 11 })
        // After the last page the button becomes INVISIBLE, not GONE, so the layout keeps its
        // space.
        assertEquals(View.INVISIBLE, loadMore.visibility)

        // OK on the unchanged filter searches again from the first page, as does a pull to refresh.
        list.findViewById<View>(R.id.historyListSearchOk).performClick()
        // Both conditions are needed: ten rows alone could be a stale first page, while the
        // visible button shows paging has restarted.
        assertTrue(StandIn.idleUntil { rows(list).size == 10 && loadMore.visibility == View.VISIBLE })
        list.findViewById<View>(R.id.historyListLoadMore).performClick()
        assertTrue(StandIn.idleUntil { rows(list).size == 11 })
        // The refresh listener is called directly because setting the layout's refreshing state
        // from code does not notify it.
        pullToRefresh(list)
        assertTrue(StandIn.idleUntil { rows(list).size == 10 && loadMore.visibility == View.VISIBLE })
    }

    @Test
    fun aRowOpensTheTicketWithItsCartAndWinnings() {
        StandIn.logIn()
        val list = historyList("1-1-2025", "3-1-2025")
        assertTrue(StandIn.idleUntil { rows(list).size == 4 })
        // The row is chosen by its ticket number, so the test does not depend on row order.
        rows(list).first { text(it, R.id.historyItemDrawNumber) == "TK000001" }
            .findViewById<View>(R.id.historyitemWrapper).performClick()

        val ticket = follow(list, HistoryResult::class.java)
        val number = ticket.findViewById<TextView>(R.id.historyResultTicketNumber)
        // The ticket detail loads over the network; its number text appearing marks the point
        // where every other field is filled.
        assertTrue(StandIn.idleUntil { number.text.toString() == "TK000001" })
        // The title is the history menu label followed by a space and the ticket number.
        assertEquals(ticket.getString(R.string.dashboardmenu_history) + " TK000001", text(ticket, R.id.topbarTitle))
        assertEquals("Winning", text(ticket, R.id.historyResultTicketStatus))
        assertEquals("MYR 30.00", text(ticket, R.id.historyResultGrandtotal))
        // Ticket 1 has two cart lines: a plain 1234 and a box bet shown as Box(4689).
        assertEquals(listOf("1234", "Box(4689)"), texts(ticket.findViewById(R.id.buyTicketListCartDefault), R.id.orderCartNumber))
        // This ticket has no Toto lines, so the Toto cart section stays hidden while the winning
        // section shows.
        assertEquals(View.GONE, ticket.findViewById<View>(R.id.buyTicketListCartToto).visibility)
        assertEquals(View.VISIBLE, ticket.findViewById<View>(R.id.buyTicketListWinning).visibility)
        assertEquals(listOf("6489"), texts(ticket.findViewById(R.id.historyResultWinningWrapper), R.id.historyWinningItemNumber))
        // The winning total uses thousands grouping and no currency prefix, e.g. "2,500.00".
        assertEquals("2,500.00", text(ticket, R.id.historyResultWinningTotal))
    }

    @Test
    fun aTicketIsVoidedWithThePasswordWhileItsCountdownRuns() {
        StandIn.logIn()
        val demo = server.users().byUsername("demo")
        // The ticket is bought through the API so it is fresh and still inside its cancel window.
        val id = buy("2580")
        // The balance is read after the purchase so the refund can be checked against it.
        val balance = demo.balance
        val ticket = server.tickets().ticket(id.toInt())
        val screen = ticketScreen(id)
        val cancelText = screen.findViewById<TextView>(R.id.historyResultCancelText)
        // The pattern matches the cancel label followed by a space and a count in brackets, such
        // as "<label> (30)"; Regex.escape makes every character of the label literal.
        val counting = Regex(Regex.escape(screen.getString(R.string.default_cancel_ticket)) + " \\(\\d+\\)")
        assertTrue(StandIn.idleUntil { counting.matches(cancelText.text) })
        // While the countdown runs, the void item is shown and rebuy is hidden.
        assertTrue(voidItem(screen).isVisible)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.historyResultRebuy).visibility)

        screen.findViewById<View>(R.id.historyResultCancel).performClick()
        // The cancel button first asks for confirmation; pressing its positive button is what
        // opens the password panel.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(StandIn.idleUntil { screen.findViewById<View>(R.id.keyinPassword).visibility == View.VISIBLE })

        // A wrong password is refused and cleared; the ticket stays.
        val password = screen.findViewById<TextView>(R.id.keyinPasswordText)
        password.text = "wrong"
        screen.findViewById<View>(R.id.keyinPasswordButton).performClick()
        // A refused password is seen only as the field being emptied, so the ticket is then
        // checked on the server.
        assertTrue(StandIn.idleUntil { password.text.isEmpty() })
        assertFalse(ticket.voided)

        password.text = "demo123"
        screen.findViewById<View>(R.id.keyinPasswordButton).performClick()
        assertTrue(StandIn.idleUntil { text(screen, R.id.historyResultTicketStatus) == "Void" })
        assertTrue(ticket.voided)
        // A void refunds the whole ticket: the new balance equals the pre-void balance plus
        // ticket.total(), within 0.001 to absorb double rounding.
        assertEquals(balance + ticket.total(), demo.balance, 0.001)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.keyinPassword).visibility)
        // Once voided, the screen hides the password panel and offers rebuy.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.historyResultRebuy).visibility)
    }

    @Test
    fun aSettledTicketOffersRebuyAndNoVoid() {
        StandIn.logIn()
        val voided = place(server.users().byUsername("demo"), "3690", LocalDate.now().plusDays(1), LocalDateTime.now())
        // The ticket is voided on the server directly, so the screen meets it already settled.
        assertTrue(server.tickets().voidTicket(voided))
        // The cases are three settled tickets: ticket 1 winning, ticket 3 losing, and the fresh
        // voided one; each must offer rebuy and neither cancel nor void.
        for ((id, label) in listOf("1" to "Winning", "3" to "Lose", voided.id.toString() to "Void")) {
            val screen = ticketScreen(id)
            assertTrue(StandIn.idleUntil { text(screen, R.id.historyResultTicketStatus) == label })
            assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.historyResultRebuy).visibility)
            assertEquals(View.GONE, screen.findViewById<View>(R.id.historyResultCancel).visibility)
            assertFalse(voidItem(screen).isVisible)
        }
    }

    @Test
    fun rebuyCopiesTheCartIntoBuyTicketFromTheTicketAndFromAVoidRow() {
        StandIn.logIn()
        // The controller is kept so the activity can be paused and resumed later.
        val controller = Robolectric.buildActivity(HistoryResult::class.java,
            Intent().putExtra("History.id", "1")).setup()
        val screen = controller.get()
        assertTrue(StandIn.idleUntil { screen.listCart.size == 2 })
        // Coming back to the screen reloads the ticket; the rebuy must still copy it once.
        val loaded = screen.listCart
        controller.pause().resume()
        // Identity (!==) shows that the resume replaced the cart list; the rebuy below must still
        // write two lines, not four.
        assertTrue(StandIn.idleUntil { screen.listCart !== loaded })

        screen.findViewById<View>(R.id.historyResultRebuy).performClick()
        // nextStartedActivity removes the intent from the queue, so a later read sees only newer
        // starts.
        assertEquals(BuyTicket::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // The cart is read back from the "Cart" preferences as JSON; the box line is stored as
        // 4689 without its label.
        assertEquals(listOf("1234", "4689"), cart("listCartJson"))
        // Rebuy stores one UUID per cart line, so two lines give two entries.
        assertEquals(2, (cart("listCartUUIDJson") as List<*>).size)
        // Companies are kept per line: the first line was bought at three companies and the second
        // at one.
        assertEquals(listOf(listOf("1", "2", "3"), listOf("1")), cart("listCartCompanyJson"))
        assertEquals(listOf(listOf("2025-01-01"), listOf("2025-01-01")), cart("listCartDateJson"))
        // The game format is empty for the plain line and "Box" for the box line.
        assertEquals(listOf("", "Box"), cart("listCartCompanyGameFormatTypeJson"))

        // A void row of the list shows "Rebuy" on its status label and does the same.
        val voided = place(server.users().byUsername("demo"), "7412", LocalDate.now().plusDays(1), LocalDateTime.now())
        assertTrue(server.tickets().voidTicket(voided))
        val list = historyList(null, null)
        // The wait lasts until the newly voided ticket is among the rows of the default range.
        assertTrue(StandIn.idleUntil { rows(list).any { text(it, R.id.historyItemDrawNumber) == voided.number } })
        val label = rows(list).first { text(it, R.id.historyItemDrawNumber) == voided.number }
            .findViewById<TextView>(R.id.historyItemStatus)
        assertEquals(list.getString(R.string.action_rebuy), label.text.toString())
        label.performClick()
        // peekNextStartedActivity leaves the intent queued, so the next line can still take it.
        assertTrue(StandIn.idleUntil { shadowOf(list).peekNextStartedActivity() != null })
        assertEquals(BuyTicket::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        assertEquals(listOf("7412"), cart("listCartJson"))
    }

    @Test
    fun theTicketIsPrintedOnThePairedBluetoothPrinter() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(printer).setName("Receipt printer")
        // The socket is created here so its output can be read once the print has been sent.
        val socket = printer.createRfcommSocketToServiceRecord(BtPrint.SPP_UUID)

        StandIn.logIn()
        val screen = ticketScreen("1")
        assertTrue(StandIn.idleUntil { text(screen, R.id.historyResultTicketNumber) == "TK000001" })
        // Choosing the print action shows the printer panel instead of starting a print.
        screen.findViewById<BottomNavigationView>(R.id.historyResultBottomNavAction).selectedItemId = R.id.navTicketPrint
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.ticketPrinterBluetooth).visibility)
        val switch = screen.findViewById<Switch>(R.id.printSwitch)
        switch.isChecked = true
        // StandIn.allow answers the connect permission request under BtPrint's request code, so
        // the print can go ahead.
        StandIn.allow(screen, Manifest.permission.BLUETOOTH_CONNECT, BtPrint.REQUEST_BLUETOOTH_CONNECT)

        // Nothing paired yet: the print fails, switches printing off and says why.
        screen.findViewById<View>(R.id.transactionButton).performClick()
        // A failed print unchecks the switch, which is the signal waited on.
        assertTrue(StandIn.idleUntil { !switch.isChecked })
        assertEquals(screen.getString(R.string.alert_no_paired_printer), text(screen, R.id.printInfo))

        shadowOf(adapter).setBondedDevices(setOf(printer))
        switch.isChecked = true
        // Once a device is paired, checking the switch again shows that printer's name in the info
        // text.
        assertEquals("Receipt printer", text(screen, R.id.printInfo))

        screen.findViewById<View>(R.id.transactionButton).performClick()
        val printed = screen.getString(R.string.alert_successfully_print_report)
        assertTrue(StandIn.idleUntil { ShadowToast.getTextOfLatestToast() == printed })
        val sink = shadowOf(socket).outputStreamSink
        // All bytes waiting in the socket's output sink are read and decoded with the platform
        // default charset.
        val text = String(ByteArray(sink.available()).also { sink.read(it) })
        // The printed text is the trimmed ticket note followed by four newlines.
        assertEquals(screen.buy_ticket_note!!.trim() + "\n\n\n\n", text)
        assertTrue(text.startsWith("Ticket TK000001\n"))
        // After a successful print the printer panel is hidden again.
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.ticketPrinterBluetooth).visibility)
    }

    @Test
    fun anAgentSeesTheCommissionAndProfitOfItsDownline() {
        StandIn.logIn("agent", "agent123")
        // For the agent, 1 to 5 January yields two rows, labelled Commission and Profit instead of
        // ticket statuses.
        val list = historyList("1-1-2025", "5-1-2025")
        assertTrue(StandIn.idleUntil { rows(list).size == 2 })
        assertEquals(listOf("Commission", "Profit"), rows(list).map { text(it, R.id.historyItemStatus) })
        rows(list)[0].findViewById<View>(R.id.historyitemWrapper).performClick()

        val commission = follow(list, HistoryCommission::class.java)
        // The total reaching "MYR 6.90" marks the end of the commission screen's load.
        assertTrue(StandIn.idleUntil { text(commission, R.id.commissionTotal) == "MYR 6.90" })
        assertEquals("Draw Date: 04/01/2025", text(commission, R.id.commissionSubTitle))
        assertEquals("Agent Lim", text(commission, R.id.commissionAgentName))
        commission.findViewById<View>(R.id.commissionDetail).performClick()

        val detail = follow(commission, HistoryCommissionDetail::class.java)
        val grid = detail.findViewById<GridViewDrawDate>(R.id.grdCommissionDetail)
        assertTrue(StandIn.idleUntil { grid.adapter != null })
        assertEquals(3, grid.adapter.count)
        // A negative total keeps the minus after the currency and has no thousands grouping,
        // unlike the winning total.
        assertEquals("MYR -14634.10", text(detail, R.id.commissionDetailTotal))
        assertEquals("Profit 04/01/2025", text(detail, R.id.topbarTitle))
    }

    @Test
    fun theWinLossReportDrillsDownAndBackUpLevelByLevel() {
        StandIn.logIn("agent", "agent123")
        val account = Robolectric.buildActivity(Account::class.java).setup().get()
        val menu = account.findViewById<ListView>(R.id.accountMenu)
        assertTrue(StandIn.idleUntil { menu.adapter != null })
        // The menu position is found by its label, so the test does not depend on menu order.
        val position = (0 until menu.adapter.count).first { menu.adapter.getItem(it) == account.getString(R.string.menu_report_wl) }
        // performItemClick needs a row view, so the adapter builds one for that position.
        menu.performItemClick(menu.adapter.getView(position, null, menu), position, position.toLong())

        val top = follow(account, ReportWL::class.java)
        assertTrue(StandIn.idleUntil { wlRows(top).size == 4 })
        top.findViewById<EditText>(R.id.wlListStartDateTxt).setText("4/1/2025")
        top.findViewById<EditText>(R.id.wlListEndDateTxt).setText("4/1/2025")
        top.findViewById<View>(R.id.wlListSearchOk).performClick()
        // The count is four both before and after the search, so the first row's ticket value
        // "69.00" is what shows the narrowed search has arrived.
        assertTrue(StandIn.idleUntil { wlRows(top).size == 4 && text(wlRows(top)[0], R.id.wlItemAgentTicket) == "69.00" })
        assertEquals(listOf("Agent Lim", "Ali Hassan", "Mei Tan", "Sub Agent"), wlRows(top).map { text(it, R.id.wlItemAgentName) })

        val sub = drillInto(top, "Sub Agent")
        assertEquals(listOf("Sub Agent", "Raj Kumar"), wlRows(sub).map { text(it, R.id.wlItemAgentName) })
        // The first row of the sub level is the sub agent's own line, with its own tickets of
        // 2.00.
        assertEquals("2.00", text(wlRows(sub)[0], R.id.wlItemMyTicket))
        val member = drillInto(sub, "Raj Kumar")
        assertEquals(listOf("Raj Kumar"), wlRows(member).map { text(it, R.id.wlItemAgentName) })

        // Back from a drilled level starts ReportWL for the level above, carrying the same dates
        // (4/1/2025).
        member.onBackPressed()
        val backToSub = follow(member, ReportWL::class.java)
        assertTrue(StandIn.idleUntil { wlRows(backToSub).size == 2 })
        assertEquals("Sub Agent", text(wlRows(backToSub)[0], R.id.wlItemAgentName))
        assertEquals("4/1/2025", text(backToSub, R.id.wlListStartDateTxt))
        backToSub.onBackPressed()
        val backToTop = follow(backToSub, ReportWL::class.java)
        assertTrue(StandIn.idleUntil { wlRows(backToTop).size == 4 })
        assertEquals("Agent Lim", text(wlRows(backToTop)[0], R.id.wlItemAgentName))
        backToTop.onBackPressed()
        // Back from the top level returns to Account.
        follow(backToTop, Account::class.java)
    }

    @Test
    fun theWinLossReportLoadsMoreRows() {
        // An upline with ten members: eleven rows, one more than a page.
        val boss = server.users().add(Users.User().apply { username = "wlboss"; password = "boss123" })
        // The boss plus ten members gives eleven rows, one more than the ten of a page.
        repeat(10) {
            server.users().add(Users.User().apply { username = "wlmember$it"; parentId = boss.id; referenceId = boss.id })
        }
        StandIn.logIn("wlboss", "boss123")
        val report = Robolectric.buildActivity(ReportWL::class.java).setup().get()
        val loadMore = report.findViewById<View>(R.id.wlListWrapperLoadMore)
        assertTrue(StandIn.idleUntil { wlRows(report).size == 10 })
        assertEquals(View.VISIBLE, loadMore.visibility)
        report.findViewById<View>(R.id.wlListLoadMore).performClick()
        assertTrue(StandIn.idleUntil { wlRows(report).size == 11 })
        assertEquals(View.INVISIBLE, loadMore.visibility)
        // OK searches again from the first page, so the eleven rows drop back to ten.
        report.findViewById<View>(R.id.wlListSearchOk).performClick()
        assertTrue(StandIn.idleUntil { wlRows(report).size == 10 })
    }

    @Test
    fun aTicketShowsItsAmountsUnderALocaleWithADecimalComma() {
        val locale = Locale.getDefault()
        // Germany's locale uses a decimal comma; the finally block restores the previous default
        // so later tests are unaffected.
        Locale.setDefault(Locale.GERMANY)
        try {
            StandIn.logIn()
            val ticket = ticketScreen("1")
            assertTrue(StandIn.idleUntil { text(ticket, R.id.historyResultTicketNumber) == "TK000001" })
            assertEquals(listOf("1234", "Box(4689)"), texts(ticket.findViewById(R.id.buyTicketListCartDefault), R.id.orderCartNumber))
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun aLoginCheckAnsweredWithAnHttpErrorWarnsOrJustEndsTheWait() {
        StandIn.logIn("agent", "agent123")
        // From here on every login status check answers HTTP 500.
        server.failWith("users/check_status.json", 500)
        for (screen in listOf(HistoryList::class.java, HistoryCommission::class.java, HistoryCommissionDetail::class.java, ReportWL::class.java)) {
            // The dialog from before is kept so that identity (!==) proves a new warning was
            // raised for each screen.
            val before = ShadowAlertDialog.getLatestAlertDialog()
            Robolectric.buildActivity(screen).setup()
            assertTrue(screen.simpleName, StandIn.idleUntil { ShadowAlertDialog.getLatestAlertDialog() !== before })
            assertEquals("Warning!!!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        }
        // The search form and the ticket have no warning: as when the network fails, the spinner goes.
        for ((screen, spinner) in mapOf(History::class.java to R.id.historyLayoutProgressBar,
            HistoryResult::class.java to R.id.historyResultWrapperProgressBar)) {
            // Every screen gets a History.id extra, which only matters for the ticket screen.
            val activity = Robolectric.buildActivity(screen, Intent().putExtra("History.id", "1")).setup().get()
            assertTrue(screen.simpleName, StandIn.idleUntil { activity.findViewById<View>(spinner).visibility == View.INVISIBLE })
            // Besides hiding its progress spinner, the screen starts no other activity.
            assertNull(shadowOf(activity).nextStartedActivity)
        }
    }

    @Test
    fun backBeforeTheScreenHasLoadedHandsTheListItsDates() {
        StandIn.logIn("agent", "agent123")
        // The login check fails, so the screens never load what they were opened with.
        server.failWith("users/check_status.json", 500)
        // Each screen is opened with d-M-yyyy dates that its Back must pass to HistoryList even
        // though nothing has loaded.
        for (screen in listOf(HistoryCommission::class.java, HistoryCommissionDetail::class.java, HistoryResult::class.java)) {
            val activity = Robolectric.buildActivity(screen, Intent().putExtra("History.id", "1")
                .putExtra("History.data_from", "1-1-2025").putExtra("History.date_to", "5-1-2025")).setup().get()
            // The 200 ms idle lets the failed status check finish before Back is pressed.
            StandIn.idleFor(200)
            activity.onBackPressed()
            val back = shadowOf(activity).nextStartedActivity
            assertEquals(HistoryList::class.java.name, back.component!!.className)
            assertEquals(screen.simpleName, listOf("1-1-2025", "5-1-2025"),
                listOf(back.getStringExtra("History.data_from"), back.getStringExtra("History.date_to")))
        }
    }

    @Test
    fun theNotificationPollerStopsWhileAScreenIsPausedAndStartsAgainOnResume() {
        StandIn.logIn()
        for (screen in listOf(History::class.java, HistoryList::class.java, HistoryResult::class.java, HistoryCommission::class.java, ReportWL::class.java)) {
            val controller = Robolectric.buildActivity(screen, Intent().putExtra("History.id", "1")).setup().pause()
            // timer_backprocess is a private field, so it is read through reflection;
            // StandIn.cancelled reports whether pausing stopped it.
            assertTrue(screen.simpleName, StandIn.cancelled(ReflectionHelpers.getField(controller.get(), "timer_backprocess")))
            controller.resume()
            assertFalse(screen.simpleName, StandIn.cancelled(ReflectionHelpers.getField(controller.get(), "timer_backprocess")))
            // The screen is paused again so its timer is stopped before the next screen is built.
            controller.pause()
        }
    }

    @Test
    fun aListOrReportOpenedAgainAfterBackArmsItsIdleTimer() {
        StandIn.logIn("agent", "agent123")
        // Each flag is a lambda, so the static set_timer is read only after that screen has been
        // opened, left and reopened.
        for ((screen, flag) in mapOf(HistoryList::class.java to { HistoryList.set_timer }, ReportWL::class.java to { ReportWL.set_timer })) {
            Robolectric.buildActivity(screen).setup().get().onBackPressed()
            // The second instance is built after the first was left with Back and is then paused;
            // its timer flag must read "on".
            Robolectric.buildActivity(screen).setup().pause()
            assertEquals(screen.simpleName, "on", flag())
        }
    }

    // ---- helpers ----

    private fun <T : Activity> follow(from: Activity, screen: Class<T>): T {
        // This takes the oldest unconsumed started intent from the source activity and fails if it
        // targets another screen.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(screen.name, intent.component!!.className)
        // The screen is built from that same intent, so every extra it was started with reaches
        // it.
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    /** HistoryList as HistoryResult's Back opens it (dates d-M-yyyy), or with no extras. */
    private fun historyList(from: String?, to: String?): HistoryList {
        val intent = Intent()
        // Both date extras are added together; with no from date the list gets no dates at all.
        if (from != null) intent.putExtra("History.data_from", from).putExtra("History.date_to", to)
        return Robolectric.buildActivity(HistoryList::class.java, intent).setup().get()
    }

    /** The ticket detail as BuyTicketCart opens it after a purchase. */
    private fun ticketScreen(id: String): HistoryResult =
        Robolectric.buildActivity(HistoryResult::class.java, Intent().putExtra("History.id", id)).setup().get()

    private fun drillInto(report: ReportWL, name: String): ReportWL {
        // The row is clicked through its wrapper view, which carries the click listener.
        wlRows(report).first { text(it, R.id.wlItemAgentName) == name }.findViewById<View>(R.id.wlItemWrapper).performClick()
        val next = follow(report, ReportWL::class.java)
        // The next level loads asynchronously, so the helper returns only once it has at least one
        // row.
        assertTrue(StandIn.idleUntil { wlRows(next).isNotEmpty() })
        return next
    }

    /**
     * Rows are the direct children of the grid, which must be a LinearLayout.
     */
    private fun rows(list: Activity): List<View> = children(list.findViewById(R.id.historyListGrid))

    private fun wlRows(report: Activity): List<View> = children(report.findViewById(R.id.wlListGrid))

    /**
     * Only direct children are returned; nested views are not included.
     */
    private fun children(group: LinearLayout): List<View> = (0 until group.childCount).map { group.getChildAt(it) }

    private fun text(view: View, id: Int): String = view.findViewById<TextView>(id).text.toString()

    private fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    /** The texts of every view with this id under the group, in order. */
    private fun texts(group: View, id: Int): List<String> {
        // The walk is depth-first in layout order and includes the group itself; each match must
        // be a TextView.
        val found = ArrayList<View>()
        fun walk(view: View) {
            if (view.id == id) found.add(view)
            if (view is android.view.ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(group)
        return found.map { (it as TextView).text.toString() }
    }

    /**
     * This throws if the background is not a ColorDrawable, which also checks how the colour is
     * set.
     */
    private fun colorOf(view: View): Int = (view.background as ColorDrawable).color

    private fun voidItem(screen: HistoryResult) =
        screen.findViewById<BottomNavigationView>(R.id.historyResultBottomNavAction).menu.findItem(R.id.navTicketVoid)

    /**
     * Gson turns JSON arrays into lists and strings into strings; a missing key passes null and
     * yields null.
     */
    private fun cart(key: String): Any? = Gson().fromJson(
        RuntimeEnvironment.getApplication().getSharedPreferences("Cart", Context.MODE_PRIVATE).getString(key, null),
        Any::class.java)

    /** Buys a Big 1 on the number at the first company drawing on the first open day, as BuyTicket sends it. */
    private fun buy(number: String): String {
        val bets = server.tickets().bets()
        // The first open day and the first company drawing on it are used, so the purchase does
        // not depend on fixed dates.
        val day = bets.openDays()[0]
        val company = bets.companies().first { bets.drawsOn(it, day) }.get("id").asString
        val user = SharedPrefManager.getInstance(RuntimeEnvironment.getApplication()).user
        val api = RetrofitClient.getInstance().api
        // buyTicket only builds a cart on the server; the session_id it returns is what
        // submitTicket commits.
        val cart = api.buyTicket(user.token, "android", "2.0", "passkey", "en", user.account.id.toString(),
            "[\"$number\"]", "[[\"$company\"]]", "[[\"$day\"]]", "[[[\"1\",\"0\",\"0\"]]]", "", "[\"default\"]", "[\"\"]", "")
            .execute().body()!!.data
        val sent = api.submitTicket(user.token, "android", "2.0", "passkey", "en", user.account.id.toString(), cart.session_id)
            .execute().body()!!.data
        // A status of 1 means the purchase went through; on failure the server's message becomes
        // the assertion text.
        assertEquals(sent.msg, 1, sent.status)
        return sent.history_id
    }

    /** A ticket of one line (Big 1 at company 1) placed straight into the stand-in's history. */
    private fun place(user: Users.User, number: String, date: LocalDate, created: LocalDateTime): Tickets.Ticket {
        // The line has one company, one draw date and one amounts triple.
        val line = Tickets.Line().apply {
            this.number = number
            companies.add(1)
            dates.add(date)
            amounts.add(listOf(1.0, 0.0, 0.0))
        }
        // The ticket is stored with the given creation time, which lets the paging test order
        // tickets by hour.
        return server.tickets().place(user.id, listOf(line), "", "", created)
    }

    private fun pullToRefresh(activity: Activity) {
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        // mListener is private, so it is read through reflection to call the refresh callback the
        // way a pull does.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }
}
