/*
 * Robolectric tests that drive Login, Register, the e-mail and phone password resets, Dashboard
 * and its idle timer against the server that StandIn starts, checking what each screen shows,
 * which screen it opens next and what session it stores. The @Before hook rebinds
 * SharedPrefManager to this test's application, and the @After hook cancels the app's calls still
 * in flight. Replies arrive on the paused main looper, so every wait goes through
 * StandIn.idleUntil, which polls for up to 10 s. A navigation is checked through the next started
 * intent's class name, and the next screen is then opened with that same intent. A stored user id
 * of 0 is read as no session.
 */
package com.example.fourdliveresults

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import com.example.fourdliveresults.standin.Reply
import com.example.fourdliveresults.standin.StandInServer
import com.example.fourdliveresults.standin.Users
import com.example.fourdliveresults.storage.SharedPrefManager
import java.util.Timer
import java.util.TimerTask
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
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** Sign-in, registration, the two password resets, Dashboard and the session rules. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {

    /**
     * Runs before each test, so each test gets a SharedPrefManager bound to its own application,
     * the server already running and Picasso's provider registered.
     */
    @Before
    fun startServer() {
        StandIn.start()
    }

    /**
     * Cancels calls still in flight and clears any HTTP error set with failWith, so a late reply
     * or a forced 500 cannot reach the next test.
     */
    @After
    fun stopCalls() {
        StandIn.stop()
    }

    /**
     * The session as the app reads it; the tests read id 0 as no signed-in user, for example after
     * a refused registration or a logout.
     */
    private fun user() = SharedPrefManager.getInstance(RuntimeEnvironment.getApplication()).user

    /**
     * setup() takes the screen through create, start and resume, so any calls it makes on opening
     * are already queued when this returns; a null intent lets Robolectric build a default one.
     */
    private fun <T : Activity> open(screen: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(screen, intent).setup().get()

    /** The next screen the app starts, once the reply that starts it has arrived. */
    private fun started(activity: Activity, screen: Class<*>): Intent {
        // Polls the main looper until a start is recorded; peek leaves the intent queued so the
        // next line can take it.
        assertTrue(StandIn.idleUntil { shadowOf(activity).peekNextStartedActivity() != null })
        // nextStartedActivity removes the intent from the shadow's queue, so each call of started
        // checks one new start; the Dashboard tile loop depends on this.
        val intent = shadowOf(activity).nextStartedActivity
        // Only the target class is compared, not extras; callers that need extras read them from
        // the returned intent.
        assertEquals(screen.name, intent.component!!.className)
        return intent
    }

    /**
     * setText fires the fields' text watchers; the reset-code tests fill six boxes and expect a
     * reply without any click.
     */
    private fun fill(activity: Activity, vararg fields: Pair<Int, String>) =
        fields.forEach { (id, text) -> activity.findViewById<EditText>(id).setText(text) }

    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    /**
     * True once the newest toast has exactly this text, false after 10 s, so callers wrap it in
     * assertTrue.
     */
    private fun toastShows(text: String) = StandIn.idleUntil { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun logInSavesTheSessionAndOpensDashboard() {
        val login = open(Login::class.java)
        // The same account StandIn.logIn uses by default; the username goes into the field with
        // the email id.
        fill(login, R.id.editTextEmail to "demo", R.id.editTextPassword to "demo123")
        click(login, R.id.buttonLogin)

        started(login, Dashboard::class.java)
        // The saved id and token must match the server's record for this user, not just be
        // non-empty.
        val demo = StandIn.server.users().byUsername("demo")
        assertEquals(demo.id, user().id)
        assertEquals(demo.token, user().token)
    }

    @Test
    fun signInFormsShowTheirErrorsAndTheServersRefusals() {
        val login = open(Login::class.java)
        val email = login.findViewById<EditText>(R.id.editTextEmail)
        val password = login.findViewById<EditText>(R.id.editTextPassword)
        // Local checks come before any call: an empty email, then an empty password, then a short
        // one; each sets its field's error.
        fill(login, R.id.editTextEmail to "", R.id.editTextPassword to "demo123")
        click(login, R.id.buttonLogin)
        assertEquals(login.getString(R.string.alert_email_is_required), email.error.toString())
        fill(login, R.id.editTextEmail to "demo", R.id.editTextPassword to "")
        click(login, R.id.buttonLogin)
        assertEquals(login.getString(R.string.alert_password_required), password.error.toString())
        // "demo1" has five characters, one fewer than the six the error names.
        fill(login, R.id.editTextPassword to "demo1")
        click(login, R.id.buttonLogin)
        assertEquals(login.getString(R.string.alert_password_should_be_atleast_6_character_long), password.error.toString())

        // Long enough to pass the local checks, so the refusal comes from the server as a toast.
        fill(login, R.id.editTextPassword to "wrong-password")
        click(login, R.id.buttonLogin)
        assertTrue(toastShows("Invalid username or password."))

        val register = open(Register::class.java)
        // Expects the server to already hold 0123456789, so registration is refused with no screen
        // started and no session saved.
        fill(register, R.id.registerName to "Someone", R.id.registerPhone to "0123456789", R.id.registerPassword to "secret1")
        click(register, R.id.registerButton)
        assertTrue(toastShows("This phone number is already registered."))
        assertNull(shadowOf(register).nextStartedActivity)
        assertEquals(0, user().id)
    }

    @Test
    fun registerSavesTheNewUserAndOpensDashboard() {
        val login = open(Login::class.java)
        // Reaches Register through Login's link, so the intent Login builds is the one Register is
        // opened with.
        click(login, R.id.registerTextView)
        val register = open(Register::class.java, started(login, Register::class.java))
        // 0170000301 is used by no other test here, so the registration is new.
        fill(register, R.id.registerName to "Ali", R.id.registerPhone to "0170000301", R.id.registerPassword to "secret1")
        click(register, R.id.registerButton)

        started(register, Dashboard::class.java)
        // The server's record takes its first name from the name field.
        val held = StandIn.server.users().byPhone("0170000301")
        assertEquals("Ali", held.firstName)
        assertEquals(held.id, user().id)
        assertEquals(held.token, user().token)
    }

    @Test
    fun forgotByEmailShowsTheServersMessage() {
        val login = open(Login::class.java)
        click(login, R.id.forgotTextView)
        val forgot = open(Forgot::class.java, started(login, Forgot::class.java))
        click(forgot, R.id.resetWithEmail)
        val byEmail = open(ForgotByEmail::class.java, started(forgot, ForgotByEmail::class.java))
        fill(byEmail, R.id.forgotEmail to "demo@example.com")
        click(byEmail, R.id.forgotButton)

        assertTrue(toastShows("Password reset instructions have been sent to demo@example.com."))
        // After success the e-mail field is emptied.
        assertEquals("", byEmail.findViewById<EditText>(R.id.forgotEmail).text.toString())
    }

    @Test
    fun resetByPhoneCodeSetsTheNewPassword() {
        val phone = "0170000302"
        // The user is added straight to the server so the test controls the old password; the
        // phone doubles as username, which Login then takes in its email field.
        StandIn.server.users().add(Users.User().also { it.username = phone; it.phone = phone; it.password = "oldpass1" })
        val forgot = open(Forgot::class.java)
        click(forgot, R.id.resetWithPhoneNumber)
        val byPhone = open(ForgotByPhoneNumber::class.java, started(forgot, ForgotByPhoneNumber::class.java))
        fill(byPhone, R.id.forgotPhoneNumber to phone)
        click(byPhone, R.id.forgotButton)
        val reset = open(ResetPassword::class.java, started(byPhone, ResetPassword::class.java))
        // Reads the code the server generated when ForgotByPhoneNumber asked for it.
        val code = StandIn.server.resetCodeFor(phone)

        val boxes = listOf(R.id.resetCode1, R.id.resetCode2, R.id.resetCode3, R.id.resetCode4, R.id.resetCode5, R.id.resetCode6)
        // Builds a code that differs in every digit by adding one mod 10: for example 905112
        // becomes 016223, with 9 wrapping to 0.
        val wrong = code.map { ((it - '0' + 1) % 10).toString() }
        // No button is tapped: filling the boxes alone is expected to send the code.
        boxes.forEachIndexed { i, box -> fill(reset, box to wrong[i]) }
        assertTrue(toastShows("Invalid reset code."))
        // After a refusal all six boxes are emptied so the user can type again.
        boxes.forEach { assertEquals("", reset.findViewById<EditText>(it).text.toString()) }
        boxes.forEachIndexed { i, box -> fill(reset, box to code[i].toString()) }

        val form = open(ResetPasswordForm::class.java, started(reset, ResetPasswordForm::class.java))
        fill(form, R.id.newPassword to "newpass1", R.id.confirmPassword to "newpass1")
        click(form, R.id.resetButton)
        val login = open(Login::class.java, started(form, Login::class.java))
        // The old password must now be refused and the new one accepted.
        fill(login, R.id.editTextEmail to phone, R.id.editTextPassword to "oldpass1")
        click(login, R.id.buttonLogin)
        assertTrue(toastShows("Invalid username or password."))
        fill(login, R.id.editTextPassword to "newpass1")
        click(login, R.id.buttonLogin)
        started(login, Dashboard::class.java)
    }

    @Test
    fun resetCodeScreenShowsAnEmptyMessageWhenItsCallsFail() {
        // Both the code check and the resend fail with 500, so both error paths run.
        StandIn.server.failWith("users/password_reset_by_phonenumber.json", 500)
        StandIn.server.failWith("users/forgot_by_phonenumber.json", 500)
        // Opened directly with the phone in the "User.phone" extra rather than through
        // ForgotByPhoneNumber.
        val reset = open(ResetPassword::class.java, Intent().putExtra("User.phone", "0123456789"))
        val boxes = listOf(R.id.resetCode1, R.id.resetCode2, R.id.resetCode3, R.id.resetCode4, R.id.resetCode5, R.id.resetCode6)
        boxes.forEach { fill(reset, it to "1") }
        assertTrue(toastShows(""))
        boxes.forEach { assertEquals("", reset.findViewById<EditText>(it).text.toString()) }

        click(reset, R.id.resendCode)
        // The second toast comes from the failed resend; the first came from the failed code
        // check.
        assertTrue(StandIn.idleUntil { ShadowToast.shownToastCount() == 2 })
        assertEquals("", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun dashboardShowsTheBalanceAndNoticeAndLeadsToTheMemberScreens() {
        StandIn.logIn()
        // The notice is sent as HTML; the screen is expected to show it without tags, trimmed.
        StandIn.server.notify("<b>Draw at 7pm</b>")
        try {
            val dashboard = open(Dashboard::class.java)
            val balance = dashboard.findViewById<TextView>(R.id.dashboardBalance)
            // "%,.2f" groups thousands and keeps two decimals, so a balance of 1234.5 is expected
            // as "1,234.50" under a locale that groups with commas.
            val expected = String.format("%,.2f", StandIn.server.users().byUsername("demo").balance)
            assertTrue(StandIn.idleUntil { balance.text.toString() == expected })
            val notice = dashboard.findViewById<TextView>(R.id.notificationTxt)
            assertTrue(StandIn.idleUntil { notice.text.toString().trim() == "Draw at 7pm" })
            assertEquals(View.VISIBLE, dashboard.findViewById<RelativeLayout>(R.id.notificationWrapper).visibility)

            val targets = mapOf(R.id.grdTopUp to TopUp::class.java, R.id.grdBuyNumber to BuyTicketCompany::class.java,
                R.id.grdResult to Result::class.java, R.id.grdWithdraw to Withdraw::class.java,
                R.id.grdBetHistory to History::class.java, R.id.grdMeaning to Meaning::class.java,
                R.id.grdPrizes to Prize::class.java, R.id.grdNextDraw to NextDraw::class.java,
                R.id.grdGuideline to Guideline::class.java, R.id.grdInvoice to InvoiceList::class.java,
                R.id.grdAccount to Account::class.java, R.id.notificationView to Transfer::class.java)
            // Twelve tiles, each click checked before the next, since started consumes one intent
            // per call; the notice view leads to Transfer.
            targets.forEach { (tile, screen) ->
                click(dashboard, tile)
                started(dashboard, screen)
            }
        } finally {
            // Cleared in finally so a failed assertion cannot leave the notice for later tests.
            StandIn.server.clearNotice()
        }
    }

    @Test
    fun dashboardMenuLogsOut() {
        StandIn.logIn()
        val dashboard = open(Dashboard::class.java)
        val balance = dashboard.findViewById<TextView>(R.id.dashboardBalance)
        // Waits until the balance is shown, so the reply to the screen's opening call has been
        // handled before logging out.
        assertTrue(StandIn.idleUntil { balance.text.isNotEmpty() })
        shadowOf(dashboard).clickMenuItem(R.id.log_out)

        started(dashboard, MainActivity::class.java)
        assertEquals(dashboard.getString(R.string.alert_logged_out), ShadowToast.getTextOfLatestToast())
        assertEquals(0, user().id)
    }

    @Test
    fun dashboardSessionCheckSendsToLoginLogsOutOrForcesTheUpdate() {
        // No stored user (id 0): Login.
        started(open(Dashboard::class.java), Login::class.java)

        // The session ended on the server (signed in elsewhere): logged out with the server's words.
        StandIn.logIn()
        // A new token on the server leaves the stored one stale, as a sign-in elsewhere would.
        StandIn.server.users().issueToken(StandIn.server.users().byUsername("demo"))
        val ended = open(Dashboard::class.java)
        started(ended, MainActivity::class.java)
        assertTrue(toastShows(Reply.SESSION_EXPIRED))
        assertEquals(0, user().id)

        // Another app version on the server: Download, with its link and version.
        StandIn.logIn()
        // Any version other than StandInServer.APP_VERSION is expected to send Dashboard to
        // Download; finally restores it for later tests.
        StandIn.server.setAppVersion("2.1")
        try {
            val outdated = open(Dashboard::class.java)
            val download = started(outdated, Download::class.java)
            assertEquals("2.1", download.getStringExtra("ResultDownloadVersion"))
            assertEquals(StandIn.server.url("download/fourdliveresults.apk"), download.getStringExtra("ResultDownloadUrl"))
            // Dashboard finishes itself, so the user cannot go back to it.
            assertTrue(outdated.isFinishing)
        } finally {
            StandIn.server.setAppVersion(StandInServer.APP_VERSION)
        }
    }

    @Test
    fun idleTimerArmedOnPauseClearsTheSession() {
        StandIn.logIn()
        // The controller is kept so the test can pause the screen itself.
        val controller = Robolectric.buildActivity(Dashboard::class.java).setup()
        var armed: TimerTask? = null
        var delay = 0L
        // Catches what onPause schedules, so the ten minutes need not pass.
        controller.get().timer = object : Timer() {
            override fun schedule(task: TimerTask, after: Long) {
                armed = task
                delay = after
            }
        }
        // Pausing is what arms the timer.
        controller.pause()

        // The delay must be GlobalData().timer_interval, and the session must survive until the
        // task runs.
        assertEquals(GlobalData().timer_interval, delay)
        assertTrue(user().id != 0)
        // Running the captured task by hand clears the session at once.
        armed!!.run()
        assertEquals(0, user().id)
    }

    @Test
    fun aTurnedScreenCancelsTheIdleTimerItsOldSelfArmed() {
        StandIn.logIn()
        // 28 screens.
        for (screen in listOf(Dashboard::class.java, BuyTicket::class.java, BuyTicketCompany::class.java, BuyTicketCart::class.java,
                BuyTicketPayment::class.java, BuyTicketResult::class.java, History::class.java, HistoryList::class.java,
                HistoryResult::class.java, HistoryCommission::class.java, HistoryCommissionDetail::class.java, ReportWL::class.java,
                Account::class.java, AccountStatus::class.java, AccountProfile::class.java, AccountCode::class.java,
                AccountScan::class.java, AccountShareFriend::class.java, AccountPassword::class.java, AccountSetting::class.java,
                Withdraw::class.java, WithdrawAdd::class.java, WithdrawResult::class.java, Transfer::class.java,
                TransferSend::class.java, TransferReceive::class.java, TransferSendReceipt::class.java, Guideline::class.java)) {
            // Turning pauses the old screen, which arms its timer, then destroys it.
            val controller = Robolectric.buildActivity(screen).setup()
            // Kept because recreate builds a new instance, and only the old one armed the timer
            // being checked.
            val old = controller.get()
            controller.recreate()
            // Reads the old instance's private "timer" field; StandIn.cancelled tries to schedule
            // on it, and IllegalStateException means it was cancelled. The screen name labels a
            // failure.
            assertTrue(screen.simpleName, StandIn.cancelled(ReflectionHelpers.getField(old, "timer")))
        }
    }
}
