/*
 * Drives the account screens end to end under Robolectric against StandIn.server. Each test signs
 * a user in, builds activities, clicks their views and polls with StandIn.idleUntil until the
 * asynchronous responses land. It then asserts on views, toasts, alert dialogs, started intents
 * and the server's own users and commissions. StandIn is started before and stopped after every
 * test. Helpers create throwaway members, follow screen changes by taking the next started intent,
 * decode QR bitmaps with ZXing and reach the agent's setting screen and its nested prize spinners.
 * Some tests make server paths answer 500 to check that screens warn or toast rather than crash.
 */
package com.example.fourdliveresults

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.functions.GridViewDrawDate
import com.example.fourdliveresults.standin.Users
import com.example.fourdliveresults.storage.SharedPrefManager
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.Locale
import me.dm7.barcodescanner.core.CameraPreview
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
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

@RunWith(RobolectricTestRunner::class)
class AccountTest {

    @Before
    fun startServer() {
        // Both this start and the spinner property are undone in realSpinnersOff after every test.
        StandIn.start()
        // Spinners report a selection once laid out, with the selected view, as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
    }

    @After
    fun realSpinnersOff() {
        // System properties are JVM-wide, so clearing this one keeps real spinner selection from
        // carrying over to tests run later in the same JVM.
        StandIn.stop()
        System.clearProperty("robolectric.useRealSpinnerSelection")
    }

    // ---- helpers ----

    /** A member of the test's own (no agent, no commission), signed in; seeded users stay as they are. */
    private fun signInNew(name: String): Users.User {
        val users = StandIn.server.users()
        val user = users.add(Users.User().apply {
            username = name
            password = "secret123"
            // "renamer" becomes "Renamer", the first name the profile tests wait to see.
            firstName = name.replaceFirstChar { it.uppercase() }
            lastName = "Test"
            email = "$name@example.com"
            // The apply block runs before add, so this is the user count before the new user
            // joins, padded to seven digits: with 5 users the phone is "0170000005", so successive
            // calls get distinct numbers.
            phone = "017" + users.all().size.toString().padStart(7, '0')
        })
        // Signing in after adding makes the session the new user's, not that of whoever logged in
        // before.
        StandIn.logIn(name, "secret123")
        return user
    }

    /**
     * setup() takes the activity through create, start and resume and makes it visible; a null
     * intent lets Robolectric supply a default one.
     */
    private fun <T : Activity> open(screen: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(screen, intent).setup().get()

    /** Waits for the screen to start another one and returns that intent. */
    private fun nextScreen(activity: Activity, screen: Class<*>): Intent {
        // Peeking does not consume, so the wait can repeat. The next line then takes the intent
        // off the queue, and a later call sees the screen started after it.
        assertTrue(StandIn.idleUntil { shadowOf(activity).peekNextStartedActivity() != null })
        val intent = shadowOf(activity).nextStartedActivity
        // Only the component class is compared, so extras and flags are left to the caller.
        assertEquals(screen.name, intent.component!!.className)
        return intent
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun string(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    private fun decodeQr(view: ImageView): String {
        // Fails with a cast error unless the screen set a BitmapDrawable.
        val bitmap = (view.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        // ARGB pixels row by row, as RGBLuminanceSource expects.
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // QRCodeReader throws if it finds no code, which fails the test rather than returning a
        // wrong string.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
    }

    /**
     * primaryClip!! fails the test if the screen copied nothing; only the first item's text is
     * read.
     */
    private fun clipboardText(): String =
        (RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    /**
     * A blocking execute() on the test thread, straight to the API with no screen involved; the
     * tests read status 1 as a successful login.
     */
    private fun login(name: String, password: String): Int =
        RetrofitClient.getInstance().api.userLogin(name, password, "android", "passkey", "2.0", "en").execute().body()!!.data.status

    /** The menu's titles, after clicking each entry and checking the screen it opens. */
    private fun checkMenu(account: Account, screens: List<Class<*>>): List<String> {
        val menu = account.findViewById<ListView>(R.id.accountMenu)
        // The adapter appears asynchronously, so the count is checked only after it is set.
        assertTrue(StandIn.idleUntil { menu.adapter != null })
        assertEquals(screens.size, menu.adapter.count)
        // Each click must start the expected screen in list order; nextStartedActivity consumes
        // the intent, so each assertion sees only its own click's result.
        screens.forEachIndexed { position, screen ->
            menu.performItemClick(null, position, position.toLong())
            assertEquals(screen.name, shadowOf(account).nextStartedActivity.component!!.className)
        }
        // Titles come from each adapter item's toString.
        return (0 until menu.adapter.count).map { menu.adapter.getItem(it).toString() }
    }

    /** Runs the action and returns the text of the toast it leads to. */
    private fun nextToast(action: () -> Unit): String {
        // The count is taken before the action so that only a toast the action raises ends the
        // wait; its text may be empty.
        val shown = ShadowToast.shownToastCount()
        action()
        assertTrue(StandIn.idleUntil { ShadowToast.shownToastCount() > shown })
        return ShadowToast.getTextOfLatestToast()
    }

    /** The agent's setting screen with its first downline (Ali Hassan) picked and its prizes shown. */
    private fun settingWithFirstDownline(): AccountSetting {
        StandIn.logIn("agent", "agent123")
        val screen = open(AccountSetting::class.java)
        val rows = screen.findViewById<LinearLayout>(R.id.accountDownlineWrapper)
        // Waits for the agent's two downline rows before opening the picker and choosing the
        // first.
        assertTrue(StandIn.idleUntil { rows.childCount == 2 })
        screen.findViewById<View>(R.id.settingAccountPicker).performClick()
        rows.getChildAt(0).findViewById<View>(R.id.accountDownlineItemWrapper).performClick()
        // The GD Lotto button brings up the prize grids that firstPrize walks.
        screen.findViewById<View>(R.id.buttonGdLotto).performClick()
        // A short idle lets the picked downline's prizes load; nothing here polls for them.
        StandIn.idleFor(100)
        return screen
    }

    /** The first prize spinner of the setting screen's main prize grid. */
    private fun firstPrize(screen: AccountSetting): Spinner =
        screen.findViewById<GridViewDrawDate>(R.id.prizeGrid).getChildAt(0)
            .findViewById<GridViewDrawDate>(R.id.prizeAmountGrid).getChildAt(0)
            .findViewById<GridViewDrawDate>(R.id.prizeAmountPriceGrid).getChildAt(0)
            .findViewById<Spinner>(R.id.prizeAmountPrice)

    // ---- jobs ----

    @Test
    fun dashboardOpensTheAccountMenuAndEachEntryItsScreen() {
        StandIn.logIn("agent", "agent123")
        val dashboard = open(Dashboard::class.java)
        // The Account tile's click is followed into Account with the very intent the Dashboard
        // started.
        dashboard.findViewById<View>(R.id.grdAccount).performClick()
        val account = open(Account::class.java, nextScreen(dashboard, Account::class.java))

        // The agent's menu holds all eight entries, Scan and Setting included.
        val titles = checkMenu(account, listOf(AccountStatus::class.java, AccountProfile::class.java, AccountCode::class.java,
            AccountScan::class.java, AccountShareFriend::class.java, AccountPassword::class.java, AccountSetting::class.java,
            ReportWL::class.java))
        // Titles are matched against string resources, so the check follows the test's locale.
        assertEquals(listOf(R.string.menu_account_status, R.string.menu_edit_profile, R.string.menu__user_code,
            R.string.menu_scan_referral_code, R.string.menu_share_to_friend, R.string.menu_change_password,
            R.string.menu_setting, R.string.menu_report_wl).map { string(it) }, titles)
    }

    @Test
    fun menuHasSettingOnlyWithCommissionAndScanOnlyWithoutAnAgent() {
        // demo gets seven entries: Scan, but no Setting.
        StandIn.logIn("demo", "demo123")
        val member = checkMenu(open(Account::class.java), listOf(AccountStatus::class.java, AccountProfile::class.java,
            AccountCode::class.java, AccountScan::class.java, AccountShareFriend::class.java, AccountPassword::class.java,
            ReportWL::class.java))
        assertTrue(string(R.string.menu_scan_referral_code) in member && string(R.string.menu_setting) !in member)

        // member1, linked to an agent, loses Scan as well, which leaves six entries.
        StandIn.logIn("member1", "member123")
        val linked = checkMenu(open(Account::class.java), listOf(AccountStatus::class.java, AccountProfile::class.java,
            AccountCode::class.java, AccountShareFriend::class.java, AccountPassword::class.java, ReportWL::class.java))
        assertTrue(string(R.string.menu_scan_referral_code) !in linked && string(R.string.menu_setting) !in linked)
    }

    @Test
    fun statusShowsTheLinkedAgentOrOffersToConnect() {
        StandIn.logIn("member1", "member123")
        val linked = open(AccountStatus::class.java)
        // Profile and agent fields fill asynchronously; a non-empty agent name shows that the
        // response has been applied.
        assertTrue(StandIn.idleUntil { text(linked, R.id.agentName).isNotEmpty() })
        assertEquals("Ali Hassan", text(linked, R.id.profileName))
        assertEquals("0111000001", text(linked, R.id.profilePhone))
        assertEquals("member1@example.com", text(linked, R.id.profileEmail))
        assertEquals("Agent Lim", text(linked, R.id.agentName))
        assertEquals("AGENT001", text(linked, R.id.agentCode))
        // A linked member sees no connect panel.
        assertEquals(View.GONE, linked.findViewById<View>(R.id.accountStatusConnectNow).visibility)

        // A fresh member has no agent, so the connect panel shows instead of the connected one,
        // and its button opens the scanner.
        signInNew("loner")
        val alone = open(AccountStatus::class.java)
        assertTrue(StandIn.idleUntil { text(alone, R.id.profileName) == "Loner Test" })
        assertEquals(View.VISIBLE, alone.findViewById<View>(R.id.accountStatusConnectNow).visibility)
        assertEquals(View.GONE, alone.findViewById<View>(R.id.accountStatusConnected).visibility)
        alone.findViewById<View>(R.id.connectAgentButton).performClick()
        nextScreen(alone, AccountScan::class.java)
    }

    @Test
    fun profileSavesTheEditedNameAndPhone() {
        val user = signInNew("renamer")
        val profile = open(AccountProfile::class.java)
        // Waiting for the loaded first name keeps a late response from overwriting the text set
        // next.
        assertTrue(StandIn.idleUntil { text(profile, R.id.profileFirstName) == "Renamer" })
        profile.findViewById<EditText>(R.id.profileFirstName).setText("Rena")
        profile.findViewById<EditText>(R.id.profilePhone).setText("0177777777")
        profile.findViewById<View>(R.id.profileButton).performClick()

        // Saving returns to Account. The edit is then checked in three places: the toast, the
        // server's user and the user kept in SharedPrefManager.
        nextScreen(profile, Account::class.java)
        assertEquals("Your profile has been updated.", ShadowToast.getTextOfLatestToast())
        assertEquals("Rena", user.firstName)
        assertEquals("0177777777", user.phone)
        assertEquals("Rena", SharedPrefManager.getInstance(profile).user.first_name)
    }

    @Test
    fun profileFormNamesTheFieldThatIsMissing() {
        signInNew("blanker")
        val profile = open(AccountProfile::class.java)
        assertTrue(StandIn.idleUntil { text(profile, R.id.profileFirstName) == "Blanker" })
        val firstName = profile.findViewById<EditText>(R.id.profileFirstName)
        val phone = profile.findViewById<EditText>(R.id.profilePhone)

        // Each field is blanked alone, and the first name is restored before the phone is cleared,
        // so each error belongs to its own field.
        firstName.setText("")
        profile.findViewById<View>(R.id.profileButton).performClick()
        assertEquals(string(R.string.alert_name_required), firstName.error.toString())

        firstName.setText("Blanker")
        phone.setText("")
        profile.findViewById<View>(R.id.profileButton).performClick()
        assertEquals(string(R.string.alert_phone_required), phone.error.toString())
    }

    @Test
    fun changedPasswordIsTheOnlyOneThatLogsIn() {
        signInNew("rekeyer")
        val screen = open(AccountPassword::class.java)
        // The new member's password is secret123 from signInNew.
        screen.findViewById<EditText>(R.id.passwordOldPassword).setText("secret123")
        screen.findViewById<EditText>(R.id.passwordNewsPassword).setText("fresh4567")
        screen.findViewById<View>(R.id.passwordButton).performClick()

        nextScreen(screen, Account::class.java)
        assertEquals("Your password has been changed.", ShadowToast.getTextOfLatestToast())
        // After the change only the new password logs in: it gets status 1, and the old one gets
        // anything else.
        assertEquals(1, login("rekeyer", "fresh4567"))
        assertNotEquals(1, login("rekeyer", "secret123"))
    }

    @Test
    fun myCodeShowsTheMlsIdAsTextAndQrAndCopiesIt() {
        StandIn.logIn("agent", "agent123")
        val screen = open(AccountCode::class.java)
        // The agent's code AGENT001 appears both as text and, decoded back, in the QR image.
        assertEquals("AGENT001", text(screen, R.id.myAccountCode))
        assertEquals("AGENT001", decodeQr(screen.findViewById(R.id.myQRCode)))

        // Copying must put the same code on the clipboard and show the copied toast.
        screen.findViewById<View>(R.id.copyAccountCode).performClick()
        assertEquals("AGENT001", clipboardText())
        assertEquals(string(R.string.alert_code_copied), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aScannedCodeLinksTheUserToItsAgent() {
        val user = signInNew("linker")
        // Camera permission is granted first so the scanner screen can start its camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val scan = open(AccountScan::class.java)
        // handleResult is called directly with a ZXing Result, as the camera would call it on
        // reading AGENT001.
        scan.handleResult(Result("AGENT001", null, null, BarcodeFormat.QR_CODE))

        // Each screen change is followed by opening the next screen with the intent that was
        // started: scanner, then referral lookup, then status.
        val referral = open(AccountReferral::class.java, nextScreen(scan, AccountReferral::class.java))
        assertTrue(StandIn.idleUntil { text(referral, R.id.agentName) == "Agent Lim" })
        assertEquals("AGENT001", text(referral, R.id.agentCode))
        referral.findViewById<View>(R.id.connectButton).performClick()

        val status = open(AccountStatus::class.java, nextScreen(referral, AccountStatus::class.java))
        assertEquals("Your account is now linked to Agent Lim.", ShadowToast.getTextOfLatestToast())
        assertTrue(StandIn.idleUntil { text(status, R.id.agentName) == "Agent Lim" })
        assertEquals(View.VISIBLE, status.findViewById<View>(R.id.accountStatusConnected).visibility)
        // On the server, the new member now points at the agent's id.
        assertEquals(StandIn.server.users().byUsername("agent").id, user.referenceId)
    }

    @Test
    fun aSharedLinkOpensTheLookupOfItsCode() {
        signInNew("invitee")
        // A VIEW intent for the server's register link with an mlsid query; MainActivity must hand
        // the code to AccountReferral as the Account.mlsid extra.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(StandIn.server.url("register?mlsid=AGENT001")))
        val main = Robolectric.buildActivity(MainActivity::class.java, link).setup().get()
        assertEquals("AGENT001", nextScreen(main, AccountReferral::class.java).getStringExtra("Account.mlsid"))
    }

    @Test
    fun anUnknownCodeSendsTheUserBackToTheScannerWithTheServersMessage() {
        val user = signInNew("mistyper")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val scan = open(AccountScan::class.java)
        // Surrounding spaces are stripped before the lookup: " NOSUCH99 " is sent as "NOSUCH99".
        scan.findViewById<EditText>(R.id.accountReferralCode).setText(" NOSUCH99 ")
        scan.findViewById<View>(R.id.accountReferralSearch).performClick()
        val lookup = nextScreen(scan, AccountReferral::class.java)
        assertEquals("NOSUCH99", lookup.getStringExtra("Account.mlsid"))

        val referral = open(AccountReferral::class.java, lookup)
        // The unknown code sends the referral screen back to the scanner with the server's
        // message, and the user stays unlinked with referenceId 0.
        nextScreen(referral, AccountScan::class.java)
        assertEquals("Invalid reference code.", ShadowToast.getTextOfLatestToast())
        assertEquals(0, user.referenceId)
    }

    @Test
    fun scannerStartsItsCameraAgainOnceThePermissionIsGranted() {
        signInNew("camera")
        val controller = Robolectric.buildActivity(AccountScan::class.java).setup()
        val frame = controller.get().findViewById<FrameLayout>(R.id.frame_layout_camera)
        // The scanner is the frame's last child; its CameraPreview, if any, is the live camera
        // view.
        fun preview(): CameraPreview? = (frame.getChildAt(frame.childCount - 1) as ViewGroup).let { scanner ->
            (0 until scanner.childCount).map { scanner.getChildAt(it) }.filterIsInstance<CameraPreview>().firstOrNull()
        }
        assertTrue(StandIn.idleUntil { preview() != null })
        // The first preview is kept so the test can show that a new one replaces it later.
        val first = preview()

        // The permission dialog pauses the screen, which stops the camera; the answer comes before it resumes.
        controller.pause()
        shadowOf(controller.get().application).grantPermissions(Manifest.permission.CAMERA)
        controller.get().onRequestPermissionsResult(100, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        controller.resume()

        // A different preview and a single child in the frame show that the camera restarted
        // without stacking a second scanner view.
        assertTrue(StandIn.idleUntil { preview() != null && preview() !== first })
        assertEquals(1, frame.childCount)
        assertNotSame(first, preview())
    }

    @Test
    fun shareToFriendShowsCopiesAndSharesTheServersLink() {
        StandIn.logIn("demo", "demo123")
        // The link is the server's register URL with demo's code DEMO0001.
        val link = StandIn.server.url("register?mlsid=DEMO0001")
        val screen = open(AccountShareFriend::class.java)
        assertTrue(StandIn.idleUntil { text(screen, R.id.myAccountCode) == link })
        // The link must be shown as text, encoded in the QR image and copied to the clipboard.
        assertEquals(link, decodeQr(screen.findViewById(R.id.myQRCode)))

        screen.findViewById<View>(R.id.copyAccountCode).performClick()
        assertEquals(link, clipboardText())
        assertEquals(string(R.string.alert_url_copied), ShadowToast.getTextOfLatestToast())

        screen.findViewById<View>(R.id.accountCodeShareLink).performClick()
        // Sharing starts a chooser that wraps an ACTION_SEND carrying the link as EXTRA_TEXT.
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The untyped getParcelableExtra is deprecated from API 33 on.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun agentSetsADownlinesTakingsAndPrizes() {
        StandIn.logIn("agent", "agent123")
        // member1 is fetched from the server so its stored taking and prizes can be checked after
        // saving.
        val member1 = StandIn.server.users().byUsername("member1")
        val screen = open(AccountSetting::class.java)
        val rows = screen.findViewById<LinearLayout>(R.id.accountDownlineWrapper)
        // The first of the two downline rows is member1's.
        assertTrue(StandIn.idleUntil { rows.childCount == 2 })
        assertEquals("Ali Hassan", (rows.getChildAt(0).findViewById<TextView>(R.id.accountDownlineName)).text.toString())

        screen.findViewById<View>(R.id.settingAccountPicker).performClick()
        rows.getChildAt(0).findViewById<View>(R.id.accountDownlineItemWrapper).performClick()
        StandIn.idleFor(100)
        // Picking a downline hides the search list and fills in the name and its current takings.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.accountListWrapperSearch).visibility)
        assertEquals("Ali Hassan", text(screen, R.id.settingAccountName))
        val position = screen.findViewById<Spinner>(R.id.settingPositionTaking)
        val gdl = screen.findViewById<Spinner>(R.id.settingGdlTaking)
        val lotto = screen.findViewById<Spinner>(R.id.settingLottoTaking)
        // Position, GD Lotto and lotto taking start at 2.5, 1.5 and 0.5.
        assertEquals(listOf("2.5", "1.5", "0.5"), listOf(position, gdl, lotto).map { it.selectedItem.toString() })

        // The agent may give up to 7.5% GD Lotto and lotto taking but only 5% position taking.
        gdl.setSelection(15)
        // The save is expected to store item 15 as 7.5 and item 12 as 6.0, while position taking
        // keeps 2.5.
        lotto.setSelection(12)
        StandIn.idleFor(100)
        screen.findViewById<View>(R.id.settingButton).performClick()
        // The server's save message is shown as the toast text, and idleUntil waits for that exact
        // text.
        assertTrue(StandIn.idleUntil { ShadowToast.getTextOfLatestToast() == "Setting saved for Ali Hassan." })
        val taking = StandIn.server.commissions().taking(member1.id)
        assertEquals(listOf(2.5, 7.5, 6.0), listOf(taking.position, taking.gdl, taking.lotto))

        screen.findViewById<View>(R.id.buttonGdLotto).performClick()
        StandIn.idleFor(100)
        val firstPrize = firstPrize(screen)
        // The first prize starts at 2400.0, and item 11 is expected to save as 2390.0.
        assertEquals("2400.0", firstPrize.selectedItem.toString())
        firstPrize.setSelection(11)
        screen.findViewById<View>(R.id.settingPrizeBtn).performClick()
        assertTrue(StandIn.idleUntil { ShadowToast.getTextOfLatestToast() == "Prize amounts saved for Ali Hassan." })
        // 0.001 is the tolerance for the double comparison.
        assertEquals(2390.0, StandIn.server.commissions().prize(member1, 1, 1, "1st"), 0.001)
    }

    @Test
    fun screensWarnInsteadOfCrashingWhenTheLoginCheckFails() {
        StandIn.logIn("agent", "agent123")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // Only the login check fails; every screen below must answer with the same alert dialog,
        // not a crash.
        StandIn.server.failWith("users/check_status.json", 500)
        val referral = Intent().putExtra("Account.mlsid", "DEMO0001")
        listOf(Dashboard::class.java to null, Account::class.java to null, AccountCode::class.java to null,
            AccountPassword::class.java to null, AccountProfile::class.java to null, AccountReferral::class.java to referral,
            AccountScan::class.java to null, AccountShareFriend::class.java to null, AccountStatus::class.java to null,
            AccountSetting::class.java to null).forEach { (screen, intent) ->
            ShadowAlertDialog.reset()
            // The dialog shadow is reset before each screen so the wait sees that screen's dialog,
            // and the simple name labels which screen failed.
            open(screen, intent)
            assertTrue(screen.simpleName, StandIn.idleUntil {
                ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message.toString() } ==
                    "Invalid request or lost connection. Please try again or restart applications."
            })
        }
    }

    @Test
    fun accountScreensShowAnEmptyMessageWhenTheirOwnCallsFail() {
        StandIn.logIn("agent", "agent123")
        val referral = open(AccountReferral::class.java, Intent().putExtra("Account.mlsid", "DEMO0001"))
        // The referral screen is opened and loaded before any call fails, so its connect button is
        // live.
        assertTrue(StandIn.idleUntil { text(referral, R.id.agentCode) == "DEMO0001" })
        // From here each listed path answers 500, and each action below must then raise a toast
        // with empty text.
        listOf("accounts/connect_reference_code.json", "accounts/check_reference_code.json", "accounts/check_status.json",
            "users/share_to_friend.json", "users/password.json", "users/profile.json", "users/setting.json",
            "accounts/package_games.json").forEach { StandIn.server.failWith(it, 500) }
        assertEquals("", nextToast { referral.findViewById<View>(R.id.connectButton).performClick() })
        assertEquals("", nextToast { open(AccountReferral::class.java, Intent().putExtra("Account.mlsid", "DEMO0001")) })
        assertEquals("", nextToast { open(AccountStatus::class.java) })
        assertEquals("", nextToast { open(AccountShareFriend::class.java) })
        val password = open(AccountPassword::class.java)
        password.findViewById<EditText>(R.id.passwordOldPassword).setText("agent123")
        password.findViewById<EditText>(R.id.passwordNewsPassword).setText("fresh4567")
        assertEquals("", nextToast { password.findViewById<View>(R.id.passwordButton).performClick() })
        val profile = open(AccountProfile::class.java)
        // Waits for the form to fill before the failing save.
        assertTrue(StandIn.idleUntil { text(profile, R.id.profileFirstName).isNotEmpty() })
        assertEquals("", nextToast { profile.findViewById<View>(R.id.profileButton).performClick() })

        val setting = settingWithFirstDownline()
        assertEquals("", nextToast { setting.findViewById<View>(R.id.settingButton).performClick() })
        assertEquals("", nextToast { setting.findViewById<View>(R.id.settingPrizeBtn).performClick() })
        // list_downline fails only after the downline rows have loaded, so the search is the call
        // that fails.
        StandIn.server.failWith("accounts/list_downline.json", 500)
        assertEquals("", nextToast { setting.findViewById<View>(R.id.settingAccountBtnSearch).performClick() })
    }

    @Test
    fun notificationPollsStopOnPauseAndTheReferralTimerWithItsScreen() {
        StandIn.logIn("demo", "demo123")
        val account = Robolectric.buildActivity(Account::class.java).setup()
        val code = Robolectric.buildActivity(AccountCode::class.java).setup()
        account.pause()
        code.pause()
        // The poll timer must count as cancelled after pause and not after resume, which means
        // resume schedules a new Timer.
        assertTrue(StandIn.cancelled(account.get().timer_backprocess) && StandIn.cancelled(code.get().timer_backprocess))
        account.resume()
        code.resume()
        assertTrue(!StandIn.cancelled(account.get().timer_backprocess) && !StandIn.cancelled(code.get().timer_backprocess))

        // The system back key finishes the referral screen without our own navigation.
        val referral = Robolectric.buildActivity(AccountReferral::class.java, Intent().putExtra("Account.mlsid", "AGENT001")).setup()
        // The back press finishes the screen; driving it on to destroy must leave its timer
        // cancelled.
        referral.get().onBackPressed()
        referral.pause().stop().destroy()
        assertTrue(StandIn.cancelled(referral.get().timer))
    }

    @Test
    fun myCodeScreenOpensForAUserWithoutACode() {
        val user = signInNew("uncoded")
        // The code is blanked on the server, then logging in again stores a user whose code is
        // empty; the screen must open and show "".
        user.mlsId = ""
        StandIn.logIn("uncoded", "secret123")
        assertEquals("", text(open(AccountCode::class.java), R.id.myAccountCode))
    }

    @Test
    fun scannerStartsItsCameraAgainAfterAPauseThatDidNotStopIt() {
        signInNew("glancer")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val controller = Robolectric.buildActivity(AccountScan::class.java).setup()
        val frame = controller.get().findViewById<FrameLayout>(R.id.frame_layout_camera)
        // Here the scanner is the frame's first child, taken once before the pause.
        val scanner = frame.getChildAt(0) as ViewGroup
        fun preview(): CameraPreview? =
            (0 until scanner.childCount).map { scanner.getChildAt(it) }.filterIsInstance<CameraPreview>().firstOrNull()
        assertTrue(StandIn.idleUntil { preview() != null })
        val first = preview()

        // A pause and resume with no permission change in between must still bring up a new
        // preview in a single scanner view.
        controller.pause().resume()
        assertTrue(StandIn.idleUntil { preview() != null && preview() !== first })
        assertEquals(1, frame.childCount)
    }

    @Test
    fun loadMoreKeepsThePickedDownlinesUnsavedPrizesAndSearchReplacesTheRows() {
        val screen = settingWithFirstDownline()
        val prize = firstPrize(screen)
        // One step up from the loaded prize, left unsaved.
        prize.setSelection(prize.selectedItemPosition + 1)
        val unsaved = prize.selectedItem.toString()

        val rows = screen.findViewById<LinearLayout>(R.id.accountDownlineWrapper)
        screen.findViewById<View>(R.id.settingAccountPicker).performClick()
        // Loading more adds a third row; closing the search must keep the unsaved choice on the
        // first prize.
        screen.findViewById<View>(R.id.accountListLoadMore).performClick()
        assertTrue(StandIn.idleUntil { rows.childCount == 3 })
        screen.findViewById<View>(R.id.accountListSearchClose).performClick()
        StandIn.idleFor(100)
        assertEquals(unsaved, firstPrize(screen).selectedItem.toString())

        screen.findViewById<EditText>(R.id.settingAccountKeyword).setText("Mei")
        // A keyword search replaces the rows instead of appending, so only the matching downline
        // is left.
        screen.findViewById<View>(R.id.settingAccountBtnSearch).performClick()
        assertTrue(StandIn.idleUntil { rows.childCount == 1 })
        assertEquals("Mei Tan", rows.getChildAt(0).findViewById<TextView>(R.id.accountDownlineName).text.toString())
    }

    @Test
    fun prizeAmountsShowUnderACommaDecimalLocale() {
        val saved = Locale.getDefault()
        // Germany formats decimals with a comma; the spinner must still show the value as
        // Double.toString gives it, e.g. "2400.0".
        Locale.setDefault(Locale.GERMANY)
        try {
            val screen = settingWithFirstDownline()
            val amount = StandIn.server.commissions().prize(StandIn.server.users().byUsername("member1"), 1, 1, "1st")
            assertEquals(amount.toString(), firstPrize(screen).selectedItem.toString())
        } finally {
            // Restoring the default in finally keeps the German locale from leaking into later
            // tests, even when this one fails.
            Locale.setDefault(saved)
        }
    }
}
