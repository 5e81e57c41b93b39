/*
 * Exercises the screens a visitor reaches from the home screen under Robolectric, with StandIn's
 * server answering the calls. It covers home tiles and banners, draw results, meanings, next
 * draws, the guideline, prizes, download and referral links. Screens are opened with open(), and
 * navigation is followed with started(). started() waits for the app to queue the next activity,
 * checks its class and hands back the intent, so the next screen can be opened with the same
 * extras. Views filled from server replies are awaited with StandIn.idleUntil, and tab() waits the
 * same way for a pager fragment to be built.
 */
package com.example.fourdliveresults

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.telephony.SmsManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.example.fourdliveresults.functions.GridViewDrawDate
import com.example.fourdliveresults.models.PrizePackages
import com.example.fourdliveresults.standin.StandInServer
import com.example.fourdliveresults.standin.Users
import com.google.android.material.tabs.TabLayout
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/** The public screens, all reached from the home screen. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun startServer() {
        StandIn.start()
    }

    @After
    fun stopCalls() {
        StandIn.stop()
    }

    /**
     * setup() takes the activity through create, start and resume; a null intent lets Robolectric
     * use its default launch intent for the class.
     */
    private fun <T : Activity> open(screen: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(screen, intent).setup().get()

    /** The next screen the app starts, once the reply that starts it has arrived. */
    private fun started(activity: Activity, screen: Class<*>): Intent {
        // peek leaves the start queued, and it is consumed only once it exists; reading
        // nextStartedActivity straight away could return null before the reply that triggers the
        // start has arrived.
        assertTrue(StandIn.idleUntil { shadowOf(activity).peekNextStartedActivity() != null })
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(screen.name, intent.component!!.className)
        return intent
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * Collects every TextView's text under view depth-first, so a tile's label can be found
     * without knowing which child holds it; views that are neither TextView nor ViewGroup add
     * nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun homeShowsNineTilesAndTheBannersOfTheServer() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tiles = listOf(R.id.grdTopUp, R.id.grdBuyNumber, R.id.grdResult, R.id.grdWithdraw, R.id.grdBetHistory,
            R.id.grdMeaning, R.id.grdPrizes, R.id.grdNextDraw, R.id.grdGuideline)
        tiles.forEach { assertEquals(View.VISIBLE, activity.findViewById<View>(it).visibility) }

        val pager = activity.findViewById<ViewPager>(R.id.pager)
        // The banner pager gets its adapter only after the server's banners arrive; three banners
        // give a count of 3.
        assertTrue(StandIn.idleUntil { pager.adapter != null })
        assertEquals(3, pager.adapter!!.count)
    }

    @Test
    fun homeTilesOpenTheirScreensRefreshReloadsAndAMemberGoesOnToDashboard() {
        val home = open(MainActivity::class.java)
        // Visitor tiles open their screen directly, while the five member tiles go to Login
        // because nobody is logged in yet. started() consumes each start, so every click is
        // checked on its own.
        mapOf(R.id.grdResult to Result::class.java, R.id.grdMeaning to Meaning::class.java,
            R.id.grdNextDraw to NextDraw::class.java, R.id.grdGuideline to Guideline::class.java,
            R.id.grdTopUp to Login::class.java, R.id.grdBuyNumber to Login::class.java,
            R.id.grdWithdraw to Login::class.java, R.id.grdBetHistory to Login::class.java,
            R.id.grdPrizes to Login::class.java).forEach { (tile, screen) ->
            home.findViewById<View>(tile).performClick()
            started(home, screen)
        }

        val swipe = home.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        // Robolectric can't perform the swipe, so the refresh listener is read from
        // SwipeRefreshLayout's private mListener field through reflection and fired directly.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe, "mListener").onRefresh()
        // The new home replaces this one rather than stacking on it.
        assertTrue(started(home, MainActivity::class.java).flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)

        // Once logged in, a newly opened home forwards straight to Dashboard.
        StandIn.logIn()
        started(open(MainActivity::class.java), Dashboard::class.java)
    }

    @Test
    fun anotherAppVersionOpensDownloadWhichOpensTheLink() {
        // A server version unlike StandInServer.APP_VERSION makes the home start Download.
        StandIn.server.setAppVersion("2.1")
        try {
            val home = open(MainActivity::class.java)
            val download = open(Download::class.java, started(home, Download::class.java))
            // The title is the download string resource, a space, then the server's version.
            assertEquals(download.getString(R.string.download_download_version) + " 2.1",
                text(download.window.decorView, R.id.downloadTitle))

            // The download button opens the server's apk URL with ACTION_VIEW.
            download.findViewById<View>(R.id.buttonDownload).performClick()
            val browse = shadowOf(download).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, browse.action)
            assertEquals(StandIn.server.url("download/fourdliveresults.apk"), browse.dataString)
        } finally {
            // finally puts the server's version back whether or not the asserts passed.
            StandIn.server.setAppVersion(StandInServer.APP_VERSION)
        }
    }

    @Test
    fun languageMenuRebuildsTheHomeInChineseAndBack() {
        val home = open(MainActivity::class.java)
        // Picking a language stores its code in the Setting preferences under My_Lang and finishes
        // this home, so a new one is built in that language.
        shadowOf(home).clickMenuItem(R.id.chi)
        val settings = home.getSharedPreferences("Setting", Context.MODE_PRIVATE)
        assertEquals("zh", settings.getString("My_Lang", ""))
        assertTrue(home.isFinishing)
        val chinese = open(MainActivity::class.java, started(home, MainActivity::class.java))
        // The Chinese label must appear somewhere under the results tile, found with texts().
        assertTrue(texts(chinese.findViewById(R.id.grdResult)).contains("开奖成绩"))

        shadowOf(chinese).clickMenuItem(R.id.en)
        assertEquals("en", settings.getString("My_Lang", ""))
        val english = open(MainActivity::class.java, started(chinese, MainActivity::class.java))
        assertTrue(texts(english.findViewById(R.id.grdResult)).contains("Results"))
    }

    @Test
    fun drawResultsForThePickedDateShowOneTabPerCompany() {
        val result = open(Result::class.java)
        // Tapping the date field opens a DatePickerDialog whose month index is zero-based, so
        // month 0 is the first month. After OK the field shows day/month/year, with the month
        // counted from one and no zero padding.
        result.findViewById<View>(R.id.resultDrawDateTxt).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(2025, 0, 4)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val tabs = result.findViewById<TabLayout>(R.id.tabs_main)
        // One tab per company drawing on that date, four here, each titled from the CustomTabText
        // of its custom view.
        assertTrue(StandIn.idleUntil { tabs.tabCount == 4 })
        assertEquals("4/1/2025", result.findViewById<EditText>(R.id.resultDrawDateTxt).text.toString())
        assertEquals(listOf("Magnum 4D", "Da Ma Cai", "Sports Toto", "GD Lotto"),
            (0 until 4).map { text(tabs.getTabAt(it)!!.customView!!, R.id.CustomTabText) })

        // The first tab shows three top numbers with their letters and a jackpot formatted with
        // thousands separators and two decimals. It also hides the 5D/6D block.
        val magnum = tab(result, 0)
        assertEquals(listOf("9810", "2603", "5428", "C", "E", "G"),
            listOf(R.id.Result1, R.id.Result2, R.id.Result3, R.id.resultFirstChar, R.id.resultSecondChar, R.id.resultThirdChar).map { text(magnum, it) })
        assertEquals(View.VISIBLE, magnum.findViewById<View>(R.id.jackpotWrapper).visibility)
        assertEquals("RM 12,345,678.00", text(magnum, R.id.jackpotPrize))
        assertEquals(View.GONE, magnum.findViewById<View>(R.id.ResultDigitWrapper).visibility)

        // Selecting item 2 makes the pager build that tab's fragment. This tab shows the 5D and 6D
        // numbers and no jackpot.
        result.findViewById<ViewPager>(R.id.viewpager_main).currentItem = 2
        val toto = tab(result, 2)
        assertEquals(View.VISIBLE, toto.findViewById<View>(R.id.ResultDigitWrapper).visibility)
        assertEquals(listOf("32582", "033187"), listOf(text(toto, R.id.Result5D1), text(toto, R.id.Result6D1)))
        assertEquals(View.GONE, toto.findViewById<View>(R.id.jackpotWrapper).visibility)

        val pager = result.findViewById<ViewPager>(R.id.viewpager_main)
        val before = pager.adapter
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(
            result.findViewById<SwipeRefreshLayout>(R.id.swipe_container), "mListener").onRefresh()
        // A refresh reloads the results into a new adapter, compared by identity, with the same
        // four tabs.
        assertTrue(StandIn.idleUntil { pager.adapter !== before && tabs.tabCount == 4 })

        // Back from results starts the home screen.
        result.onBackPressed()
        started(result, MainActivity::class.java)
    }

    /** The fragment view of tab [position], once the pager has built it. */
    private fun tab(result: Result, position: Int): View {
        // view is set inside the polled lambda, so once idleUntil succeeds it holds the built
        // fragment view and the !! below cannot throw.
        var view: View? = null
        assertTrue(StandIn.idleUntil {
            view = result.supportFragmentManager.fragments.filterIsInstance<TabFragment>()
                .firstOrNull { it.position == position }?.view
            view != null
        })
        return view!!
    }

    @Test
    fun specialSlotsSkipTheTopPrizeLettersAndConsolationGoesOnFromN() {
        val result = open(Result::class.java)
        // callDrawResult takes the date as day-month-year with dashes and loads it without going
        // through the picker.
        result.callDrawResult("1-1-2025")
        // Magnum's top prizes took the letters B, D and E on 1/1/2025.
        val magnum = tab(result, 0)
        val specialChars = listOf(R.id.ResultSpecialChar1, R.id.ResultSpecialChar2, R.id.ResultSpecialChar3,
            R.id.ResultSpecialChar4, R.id.ResultSpecialChar5, R.id.ResultSpecialChar6, R.id.ResultSpecialChar7,
            R.id.ResultSpecialChar8, R.id.ResultSpecialChar9, R.id.ResultSpecialChar10, R.id.ResultSpecialChar11,
            R.id.ResultSpecialChar12, R.id.ResultSpecialChar13)
        val special = listOf(R.id.ResultSpecial1, R.id.ResultSpecial2, R.id.ResultSpecial3, R.id.ResultSpecial4,
            R.id.ResultSpecial5, R.id.ResultSpecial6, R.id.ResultSpecial7, R.id.ResultSpecial8, R.id.ResultSpecial9,
            R.id.ResultSpecial10, R.id.ResultSpecial11, R.id.ResultSpecial12, R.id.ResultSpecial13)
        // Special slots keep the letters A to M in order. A slot whose letter went to a top prize
        // shows ---- instead of a number, here the slots B, D and E.
        assertEquals("ABCDEFGHIJKLM".map { it.toString() }, specialChars.map { text(magnum, it) })
        assertEquals(listOf("1476", "----", "1089", "----", "----", "0324", "6579", "9001", "4741", "0964", "3636", "8525", "8792"),
            special.map { text(magnum, it) })
        // Consolation letters continue after M. Slot 1 is N, the 14th letter, so slot 10 is the 14
        // + 9 = 23rd letter, W.
        assertEquals(listOf("N", "5902"), listOf(text(magnum, R.id.ResultConsolationChar1), text(magnum, R.id.ResultConsolation1)))
        assertEquals(listOf("W", "3169"), listOf(text(magnum, R.id.ResultConsolationChar10), text(magnum, R.id.ResultConsolation10)))
    }

    @Test
    fun meaningsLoadPageByPageAndSearchByKeyword() {
        val meaning = open(Meaning::class.java)
        val grid = meaning.findViewById<GridView>(R.id.grdMeaningItem)
        val more = meaning.findViewById<View>(R.id.meaningWrapperLoadMore)
        // Meanings come ten at a time, and a cell's image arrives after its text, so the drawable
        // is awaited separately.
        assertTrue(StandIn.idleUntil { grid.adapter?.count == 10 })
        val cell = grid.adapter.getView(2, null, grid)
        assertEquals(listOf("0076", "Dragon King"), listOf(text(cell, R.id.grdMeaningItemText), text(cell, R.id.grdMeaningItemDesc)))
        assertTrue(StandIn.idleUntil { cell.findViewById<ImageView>(R.id.grdMeaningItemImg).drawable != null })

        assertEquals(View.VISIBLE, more.visibility)
        // The next two pages bring the count to 20 and then 24. The last page adds only 4 rows,
        // and the load-more wrapper is hidden after it.
        meaning.findViewById<View>(R.id.meaningLoadMore).performClick()
        assertTrue(StandIn.idleUntil { grid.adapter.count == 20 })
        meaning.findViewById<View>(R.id.meaningLoadMore).performClick()
        assertTrue(StandIn.idleUntil { grid.adapter.count == 24 })
        assertEquals(View.INVISIBLE, more.visibility)

        val keyword = meaning.findViewById<EditText>(R.id.meaningNumberTxt)
        // Focus is put on the keyword, as it would be for a typing user; the case with nothing
        // focused has its own test.
        shadowOf(meaning).setCurrentFocus(keyword)
        keyword.setText("dragon")
        meaning.findViewById<View>(R.id.meaningBtnSearch).performClick()
        assertTrue(StandIn.idleUntil { grid.adapter.count == 2 })
        assertEquals("Sea Dragon", text(grid.adapter.getView(1, null, grid), R.id.grdMeaningItemDesc))

        // Clear empties the keyword and reloads the first page of ten.
        meaning.findViewById<View>(R.id.meaningBtnClear).performClick()
        assertEquals("", keyword.text.toString())
        assertTrue(StandIn.idleUntil { grid.adapter.count == 10 })
    }

    @Test
    fun aKeywordThatMatchesNothingHidesTheGridUntilRowsCome() {
        val meaning = open(Meaning::class.java)
        val grid = meaning.findViewById<GridView>(R.id.grdMeaningItem)
        assertTrue(StandIn.idleUntil { grid.adapter?.count == 10 })
        val keyword = meaning.findViewById<EditText>(R.id.meaningNumberTxt)
        shadowOf(meaning).setCurrentFocus(keyword)
        keyword.setText("unicorn")
        meaning.findViewById<View>(R.id.meaningBtnSearch).performClick()

        // A search with no matches hides both the grid and the load-more wrapper rather than
        // showing an empty list.
        assertTrue(StandIn.idleUntil { grid.visibility == View.INVISIBLE })
        assertEquals(View.INVISIBLE, meaning.findViewById<View>(R.id.meaningWrapperLoadMore).visibility)

        // Clearing the keyword brings the rows, and the grid, back.
        meaning.findViewById<View>(R.id.meaningBtnClear).performClick()
        assertTrue(StandIn.idleUntil { grid.visibility == View.VISIBLE })
        assertEquals(10, grid.adapter.count)
    }

    @Test
    fun nextDrawsMarkTodayAndATapOpensBuyTicketOrLogin() {
        val nextDraw = open(NextDraw::class.java)
        val grid = nextDraw.findViewById<GridView>(R.id.grdDrawDateItem)
        // Seven days are listed, with today in position 0.
        assertTrue(StandIn.idleUntil { grid.adapter != null })
        // GD Lotto draws every day, so each of the server's seven days is listed.
        assertEquals(7, grid.adapter.count)
        val today = grid.adapter.getView(0, null, grid)
        val tomorrow = grid.adapter.getView(1, null, grid)
        // Today's cell shows the short English weekday and the day of month, and only today's date
        // is drawn in white.
        assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("EEE, d", Locale.ENGLISH)), text(today, R.id.nextDrawItemDate))
        val white = ContextCompat.getColor(nextDraw, R.color.colorWhite)
        assertEquals(white, today.findViewById<TextView>(R.id.nextDrawItemDate).currentTextColor)
        assertNotEquals(white, tomorrow.findViewById<TextView>(R.id.nextDrawItemDate).currentTextColor)
        // On Wednesday, Saturday and Sunday four companies draw, and on other days one does, so
        // the nested company grid has 4 or 1 cells.
        val drawing = if (LocalDate.now().dayOfWeek in setOf(DayOfWeek.WEDNESDAY, DayOfWeek.SATURDAY, DayOfWeek.SUNDAY)) 4 else 1
        assertEquals(drawing, today.findViewById<GridView>(R.id.nextDrawItemCompany).adapter.count)

        // The same cell is tapped before and after logging in, so the login is checked at tap
        // time: a visitor is sent to Login and a member to BuyTicket.
        today.findViewById<View>(R.id.nextDrawItemWrapper).performClick()
        started(nextDraw, Login::class.java)
        StandIn.logIn()
        today.findViewById<View>(R.id.nextDrawItemWrapper).performClick()
        val buy = started(nextDraw, BuyTicket::class.java)
        // The chosen day is passed as an ISO yyyy-MM-dd string, the form LocalDate.toString
        // produces.
        assertEquals(LocalDate.now().toString(), buy.getStringExtra("BuyTicket.SelectedDateId"))
    }

    @Test
    fun guidelineShowsTheServersPageWithoutASignIn() {
        val guideline = open(Guideline::class.java)
        val page = guideline.findViewById<TextView>(R.id.txtGuideline)
        assertTrue(StandIn.idleUntil { page.text.contains("How to play") })
        assertEquals(View.VISIBLE, page.visibility)
        // No screen is started, so the guideline doesn't send a visitor to Login.
        assertNull(shadowOf(guideline).nextStartedActivity)
    }

    @Test
    fun guidelineIsTextedToAPickedContactOnceSmsIsAllowed() {
        StandIn.idleSmsService()
        val guideline = open(Guideline::class.java)
        val page = guideline.findViewById<TextView>(R.id.txtGuideline)
        assertTrue(StandIn.idleUntil { page.text.contains("How to play") })
        // pickContact fills the phone field with the picked contact's number.
        StandIn.pickContact(guideline, R.id.guidelinePickContact, "0198765432")
        val phone = guideline.findViewById<EditText>(R.id.guidelinePhoneNumberTxt)
        assertEquals("0198765432", phone.text.toString())

        // The send action on the phone field asks for SEND_SMS. The sent message is checked only
        // after StandIn.allow grants the permission through the activity's requestSendSms.
        phone.onEditorAction(EditorInfo.IME_ACTION_SEND)
        StandIn.allow(guideline, Manifest.permission.SEND_SMS, guideline.requestSendSms)
        val sent = shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams
        assertEquals("0198765432", sent.destinationAddress)
        // The guideline goes out as a multipart message; joining its parts gives back the page
        // text, trimmed.
        assertEquals(page.text.toString().trim(), sent.parts.joinToString(""))
    }

    @Test
    fun guidelineAndResultsAnsweredWithAnHttpErrorEndTheirWaitAndTheLoginCheckWarns() {
        StandIn.logIn()
        // All three calls get HTTP 500 while a member is logged in.
        listOf("setting/guideline.json", "users/check_status.json", "admin/bets/draw_result_ui.json")
            .forEach { StandIn.server.failWith(it, 500) }
        val guideline = open(Guideline::class.java)
        // The failed login check is reported by a Warning!!! dialog. The guideline text still
        // becomes visible, so its wait ends despite the error.
        assertTrue(StandIn.idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null })
        assertEquals("Warning!!!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertTrue(StandIn.idleUntil { guideline.findViewById<View>(R.id.txtGuideline).visibility == View.VISIBLE })

        val result = open(Result::class.java)
        // The results screen hides its progress bar once the failed load returns.
        assertTrue(StandIn.idleUntil { result.findViewById<View>(R.id.resultWrapperProgressBar).visibility == View.INVISIBLE })
    }

    @Test
    fun backFromTheGuidelineArmsNoSessionClear() {
        StandIn.logIn()
        val controller = Robolectric.buildActivity(Guideline::class.java).setup()
        // Back from the guideline sends a member to Dashboard, and set_timer reads off after the
        // pause that follows.
        controller.get().onBackPressed()
        started(controller.get(), Dashboard::class.java)
        controller.pause()
        assertEquals("off", controller.get().set_timer)
    }

    @Test
    fun aSearchWithNoViewFocusedStillSearches() {
        val meaning = open(Meaning::class.java)
        val grid = meaning.findViewById<GridView>(R.id.grdMeaningItem)
        assertTrue(StandIn.idleUntil { grid.adapter?.count == 10 })
        meaning.findViewById<EditText>(R.id.meaningNumberTxt).setText("dragon")
        // Nothing has focus here, unlike in the other meaning tests, yet the search still runs and
        // finds the two matches.
        assertNull(meaning.currentFocus)
        meaning.findViewById<View>(R.id.meaningBtnSearch).performClick()
        assertTrue(StandIn.idleUntil { grid.adapter.count == 2 })
    }

    @Test
    fun prizesReloadedOnResumeMatchTheHighlightedTab() {
        StandIn.logIn()
        val controller = Robolectric.buildActivity(Prize::class.java).setup()
        val prize = controller.get()
        val grid = prize.findViewById<GridViewDrawDate>(R.id.prizeGrid)
        assertTrue(StandIn.idleUntil { grid.adapter != null })
        // Picks the second of the three package buttons and remembers the adapter it produced.
        prize.findViewById<View>(R.id.buttonGdLotto).performClick()
        val gdl = grid.adapter
        // A pause followed by a resume reloads the grid into a new adapter.
        controller.pause().resume()
        assertTrue(StandIn.idleUntil { grid.adapter !== gdl })
        val white = ContextCompat.getColor(prize, R.color.colorWhite)
        // single fails unless exactly one of the three buttons has white text. The grid's first
        // package must carry that highlighted button's name, so the reload and the highlight
        // agree.
        val highlighted = listOf(R.id.buttonPackage, R.id.buttonGdLotto, R.id.buttonLotto)
            .map { prize.findViewById<TextView>(it) }.single { it.currentTextColor == white }
        assertEquals(highlighted.text.toString(), (grid.adapter.getItem(0) as PrizePackages).name)
    }

    @Test
    fun drawResultsSurviveARotation() {
        val controller = Robolectric.buildActivity(Result::class.java).setup()
        controller.get().callDrawResult("4-1-2025")
        assertEquals("9810", text(tab(controller.get(), 0), R.id.Result1))
        // recreate rebuilds the activity, and controller.get() then returns the new one. It must
        // show the same first number without another callDrawResult.
        controller.recreate()
        assertEquals("9810", text(tab(controller.get(), 0), R.id.Result1))
    }

    @Test
    fun referralLinkOpensRegisterWhichSendsTheReferrerOrAccountReferralForAMember() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://share.example/register?mlsid=DEMO0001"))
        // The manifest routes the referral link to MainActivity and to no other activity.
        assertEquals(listOf(MainActivity::class.java.name),
            RuntimeEnvironment.getApplication().packageManager.queryIntentActivities(link, 0).map { it.activityInfo.name })
        val home = open(MainActivity::class.java, link)
        // For a visitor, the home forwards the link to Register.
        val register = open(Register::class.java, started(home, Register::class.java))
        register.findViewById<EditText>(R.id.registerName).setText("Referred")
        register.findViewById<EditText>(R.id.registerPhone).setText("0170000401")
        register.findViewById<EditText>(R.id.registerPassword).setText("secret1")
        register.findViewById<View>(R.id.registerButton).performClick()
        started(register, Dashboard::class.java)
        val users = StandIn.server.users()
        // The new account's referenceId is the id of the user named demo, so the link's code is
        // resolved to its owner.
        assertEquals(users.byUsername("demo").id, users.byPhone("0170000401").referenceId)

        // A second user is added straight to the server and logged in, to follow the member path
        // of the same link.
        users.add(Users.User().also { it.username = "0170000402"; it.phone = "0170000402"; it.password = "secret2" })
        StandIn.logIn("0170000402", "secret2")
        val member = open(MainActivity::class.java, link)
        // A member is sent to AccountReferral instead, with the link's code in the Account.mlsid
        // extra.
        assertEquals("DEMO0001", started(member, AccountReferral::class.java).getStringExtra("Account.mlsid"))
    }
}
