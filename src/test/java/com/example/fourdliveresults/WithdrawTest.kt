package com.example.fourdliveresults

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.fourdliveresults.standin.Users
import com.example.fourdliveresults.standin.Wallet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WithdrawTest {

    /**
     * This is looked up on each use, so it always comes after StandIn.start has run.
     */
    private val wallet: Wallet get() = StandIn.server.wallet()

    @Before
    fun startServer() {
        StandIn.start()
    }

    @After
    fun stopCalls() {
        StandIn.stop()
    }

    @Test
    fun withdrawListPagesFiltersByStatusAndRefreshes() {
        val user = WalletTests.logIn(5000.0)
        val withdrawals = (1..12).map { withdrawal(user, 100.0) }
        wallet.voidWithdrawal(withdrawals[0])
        val dashboard = Robolectric.buildActivity(Dashboard::class.java).setup().get()
        dashboard.findViewById<View>(R.id.grdWithdraw).performClick()
        val list = Robolectric.buildActivity(Withdraw::class.java, shadowOf(dashboard).nextStartedActivity).setup().get()
        val grid = list.findViewById<LinearLayout>(R.id.withdrawGrid)

        assertTrue(StandIn.idleUntil { grid.childCount == 10 })
        // Load more shows while more pages remain, and becomes INVISIBLE once all 12 rows are in.
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.withdrawWrapperLoadMore).visibility)
        list.findViewById<View>(R.id.withdrawLoadMore).performClick()
        assertTrue(StandIn.idleUntil { grid.childCount == 12 })
        assertEquals(View.INVISIBLE, list.findViewById<View>(R.id.withdrawWrapperLoadMore).visibility)
        // OK with the default filters returns to the first page of 10.
        list.findViewById<View>(R.id.withdrawSearchOk).performClick()
        assertTrue(StandIn.idleUntil { grid.childCount == 10 })

        // Status option 3 lists only the voided withdrawal. The short idle lets the spinner's
        // selection run before OK is pressed.
        list.findViewById<Spinner>(R.id.withdrawSearchStatus).setSelection(3)
        StandIn.idleFor(50)
        list.findViewById<View>(R.id.withdrawSearchOk).performClick()
        assertTrue(StandIn.idleUntil { grid.childCount == 1 })
        assertEquals("Void", grid.getChildAt(0).findViewById<TextView>(R.id.withdrawStatus).text.toString())

        wallet.voidWithdrawal(withdrawals[1])
        pullToRefresh(list)
        assertTrue(StandIn.idleUntil { grid.childCount == 2 })
    }

    @Test
    fun withdrawalToASavedAccountOpensItsResult() {
        val user = WalletTests.logIn(500.0)
        // Saves an account under bank option 2. Picking item 2 in withdrawBanks fills the name and
        // number from it.
        wallet.saveAccount(user.id, 2, "Wallet Saved", "99887766")
        val list = Robolectric.buildActivity(Withdraw::class.java).setup().get()
        list.findViewById<View>(R.id.withdrawAdd).performClick()
        val add = Robolectric.buildActivity(WithdrawAdd::class.java, shadowOf(list).nextStartedActivity).setup().get()
        // The form loads the balance first, so the test waits for 500.00 before choosing a bank.
        assertTrue(StandIn.idleUntil { add.findViewById<TextView>(R.id.withdrawBalance).text.toString() == "500.00" })

        add.findViewById<Spinner>(R.id.withdrawBanks).setSelection(2)
        StandIn.idleFor(50)
        assertEquals("Wallet Saved", add.findViewById<EditText>(R.id.withdrawAccountName).text.toString())
        assertEquals("99887766", add.findViewById<EditText>(R.id.withdrawAccountNumber).text.toString())
        add.findViewById<EditText>(R.id.withdrawAmountText).setText("150")
        add.findViewById<View>(R.id.withdrawButton).performClick()
        val toResult = WalletTests.nextStarted(add)

        val withdrawal = wallet.withdrawalsOf(user.id).single()
        assertEquals(150.0, withdrawal.amount, 0.0)
        assertEquals(2, withdrawal.bankOptionId)
        // 500 minus the 150 withdrawn is 350.0. The amount is taken at once, while the withdrawal
        // is still Pending.
        assertEquals(350.0, user.balance, 0.0)
        val result = Robolectric.buildActivity(WithdrawResult::class.java, toResult).setup().get()
        assertTrue(StandIn.idleUntil { result.findViewById<TextView>(R.id.withdrawTotal).text.toString() == "MYR 150.00" })
        assertEquals("Pending", result.findViewById<TextView>(R.id.withdrawResultStatus).text.toString())
    }

    @Test
    fun pendingWithdrawalIsCancelledAfterThePasswordThenDeleted() {
        val user = WalletTests.logIn(500.0)
        val withdrawal = withdrawal(user, 200.0)
        val list = Robolectric.buildActivity(Withdraw::class.java).setup().get()
        val grid = list.findViewById<LinearLayout>(R.id.withdrawGrid)
        assertTrue(StandIn.idleUntil { grid.childCount == 1 })
        grid.getChildAt(0).findViewById<View>(R.id.withdrawViewDetail).performClick()
        val result = Robolectric.buildActivity(WithdrawResult::class.java, shadowOf(list).nextStartedActivity).setup().get()
        val cancelText = result.findViewById<TextView>(R.id.withdrawCancelText)
        // While the withdrawal can be cancelled, the cancel label starts with the cancel text
        // followed by " (".
        assertTrue(StandIn.idleUntil { cancelText.text.startsWith(result.getString(R.string.default_cancel_withdraw) + " (") })
        // A pull reloads the screen. Waiting for the progress bar to hide and the cancel button to
        // show makes sure the reload has finished before confirming.
        pullToRefresh(result)
        val loading = result.findViewById<View>(R.id.withdrawResultWrapperProgressBar)
        assertTrue(StandIn.idleUntil { loading.visibility == View.INVISIBLE && result.findViewById<View>(R.id.withdrawCancel).visibility == View.VISIBLE })

        // The first confirmation voids the withdrawal, and the label turns into the delete text.
        confirmWithPassword(result, user.password)
        assertTrue(StandIn.idleUntil { cancelText.text.toString() == result.getString(R.string.default_delete_withdraw) })
        // No countdown of the two loads goes on over the delete label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(result.getString(R.string.default_delete_withdraw), cancelText.text.toString())
        assertEquals("Void", result.findViewById<TextView>(R.id.withdrawResultStatus).text.toString())
        assertEquals(Wallet.VOID, withdrawal.status)
        // Voiding returns the 200, so the balance is back at 500.0.
        assertEquals(500.0, user.balance, 0.0)

        // The same button now deletes, and the screen goes back to the Withdraw list.
        confirmWithPassword(result, user.password)
        assertEquals(Withdraw::class.java.name, WalletTests.nextStarted(result).component!!.className)
        assertTrue(withdrawal.deleted)
    }

    @Test
    fun aPendingWithdrawalIsVoidedFromItsListRowAfterThePassword() {
        val user = WalletTests.logIn(500.0)
        val withdrawal = withdrawal(user, 200.0)
        val list = Robolectric.buildActivity(Withdraw::class.java).setup().get()
        val grid = list.findViewById<LinearLayout>(R.id.withdrawGrid)
        assertTrue(StandIn.idleUntil { grid.childCount == 1 })
        val action = grid.getChildAt(0).findViewById<Spinner>(R.id.withdrawAction)
        // Item 2 of the row's action spinner must be the void option for voidRow to pick it.
        assertEquals(list.getString(R.string.default_void), action.adapter.getItem(2))
        WalletTests.voidRow(list, action, user.password)
        // keyinPasswordCommission submits the password that voidRow typed in.
        list.findViewById<View>(R.id.keyinPasswordCommission).performClick()

        assertEquals(Withdraw::class.java.name, WalletTests.nextStarted(list).component!!.className)
        assertEquals(Wallet.VOID, withdrawal.status)
        // The balance is back to 500.0 once the 200 has been returned.
        assertEquals(500.0, user.balance, 0.0)
    }

    @Test
    fun amountBelowTheMinimumOrAboveTheBalanceIsRefusedBeforeAnyRequest() {
        val user = WalletTests.logIn(500.0)
        val add = Robolectric.buildActivity(WithdrawAdd::class.java).setup().get()
        assertTrue(StandIn.idleUntil { add.findViewById<TextView>(R.id.withdrawBalance).text.toString() == "500.00" })
        // Bank 1 and an account are filled in, so the amount is the only thing left to refuse.
        add.findViewById<Spinner>(R.id.withdrawBanks).setSelection(1)
        StandIn.idleFor(50)
        add.findViewById<EditText>(R.id.withdrawAccountName).setText("Wallet User")
        add.findViewById<EditText>(R.id.withdrawAccountNumber).setText("12345678")
        val error = add.findViewById<TextView>(R.id.withdrawAmountTextError)

        add.findViewById<EditText>(R.id.withdrawAmountText).setText("50")
        add.findViewById<View>(R.id.withdrawButton).performClick()
        // 50 is below the minimum, which the error shows as MYR 100.
        assertEquals(add.getString(R.string.default_minimum_withdraw) + " MYR 100", error.text.toString())
        add.findViewById<EditText>(R.id.withdrawAmountText).setText("600")
        add.findViewById<View>(R.id.withdrawButton).performClick()
        // 600 is more than the 500 balance.
        assertEquals(add.getString(R.string.default_check_balance), error.text.toString())

        // A 200 pause gives any request time to go out. None must have started, and the balance
        // must be unchanged.
        StandIn.idleFor(200)
        assertNull(shadowOf(add).nextStartedActivity)
        assertTrue(wallet.withdrawalsOf(user.id).isEmpty())
        assertEquals(500.0, user.balance, 0.0)
        add.onBackPressed()
        // Back from the form starts the Withdraw list.
        assertEquals(Withdraw::class.java.name, shadowOf(add).nextStartedActivity.component!!.className)
    }

    @Test
    fun theWithdrawScreensShowTheWarningWhenTheServerAnswersWithAnError() {
        WalletTests.logIn(500.0)
        // The session check and withdraw_add both answer 500. Each screen is built in turn and
        // must show a new lost-connection dialog.
        StandIn.server.failWith("users/check_status.json", 500)
        StandIn.server.failWith("transactions/withdraw_add.json", 500)
        val screens = listOf(Withdraw::class.java, WithdrawAdd::class.java, WithdrawResult::class.java).map { screen ->
            val shown = ShadowAlertDialog.getLatestAlertDialog()
            Robolectric.buildActivity(screen).setup().get().also {
                assertTrue(screen.name, StandIn.idleUntil { ShadowAlertDialog.getLatestAlertDialog().let { d -> d != shown && d.isShowing } })
                assertEquals("Invalid request or lost connection. Please try again or restart applications.",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
            }
        }

        // The form never loaded its banks: the button shows the balance error.
        val add = screens[1]
        add.findViewById<View>(R.id.withdrawButton).performClick()
        assertEquals(add.getString(R.string.default_dont_have_credit_balance), add.findViewById<TextView>(R.id.withdrawBalanceError).text.toString())
    }

    @Test
    fun aVoidTheServerAnswersWithAnErrorShowsAMessageAndKeepsTheWithdrawal() {
        val user = WalletTests.logIn(500.0)
        val withdrawal = withdrawal(user, 200.0)
        // Both void endpoints answer 500, so the void fails on the list row and on the result
        // screen alike.
        StandIn.server.failWith("transactions/withdraw_void.json", 500)
        StandIn.server.failWith("withdraws/void.json", 500)
        val list = Robolectric.buildActivity(Withdraw::class.java).setup().get()
        val grid = list.findViewById<LinearLayout>(R.id.withdrawGrid)
        assertTrue(StandIn.idleUntil { grid.childCount == 1 })
        WalletTests.voidRow(list, grid.getChildAt(0).findViewById(R.id.withdrawAction), user.password)
        list.findViewById<View>(R.id.keyinPasswordCommission).performClick()
        // One toast appears after the list's void, and a second after the result screen's.
        assertTrue(StandIn.idleUntil { ShadowToast.shownToastCount() == 1 })

        grid.getChildAt(0).findViewById<View>(R.id.withdrawViewDetail).performClick()
        val result = Robolectric.buildActivity(WithdrawResult::class.java, shadowOf(list).nextStartedActivity).setup().get()
        val cancelText = result.findViewById<TextView>(R.id.withdrawCancelText)
        assertTrue(StandIn.idleUntil { cancelText.text.startsWith(result.getString(R.string.default_cancel_withdraw) + " (") })
        confirmWithPassword(result, user.password)
        assertTrue(StandIn.idleUntil { ShadowToast.shownToastCount() == 2 })
        assertEquals(Wallet.PENDING, withdrawal.status)
        // 500 minus the 200 still withdrawn is 300.0, since the failed voids returned nothing.
        assertEquals(300.0, user.balance, 0.0)
    }

    private fun withdrawal(user: Users.User, amount: Double): Wallet.Withdrawal {
        val withdrawal = Wallet.Withdrawal()
        withdrawal.bankOptionId = 1
        withdrawal.accountName = user.fullName()
        withdrawal.accountNumber = "12345678"
        withdrawal.amount = amount
        return wallet.withdraw(user, withdrawal)
    }

    /** Yes on the confirmation, then the password in the modal. */
    private fun confirmWithPassword(result: Activity, password: String) {
        result.findViewById<View>(R.id.withdrawCancel).performClick()
        WalletTests.yesThenPassword(result, password)
        // keyinPasswordButton sends the typed password, and that makes the void or delete request
        // go out.
        result.findViewById<View>(R.id.keyinPasswordButton).performClick()
    }

    private fun pullToRefresh(activity: Activity) {
        // The listener sits in SwipeRefreshLayout's private mListener field. Calling onRefresh on
        // it runs the screen's own refresh code.
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }
}
