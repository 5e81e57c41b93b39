package com.example.fourdliveresults

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.fourdliveresults.standin.Users
import com.example.fourdliveresults.standin.Wallet
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import me.dm7.barcodescanner.core.BarcodeScannerView
import me.dm7.barcodescanner.zxing.ZXingScannerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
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
class TransferTest {

    /**
     * This is a getter rather than a stored value, so it is only looked up while a test runs,
     * after StandIn.start in startServer.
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
    fun transferListShowsTheBalanceAndItsEmptyMessageUntilThereAreTransfers() {
        val sender = WalletTests.logIn(250.0)
        val dashboard = Robolectric.buildActivity(Dashboard::class.java).setup().get()
        dashboard.findViewById<View>(R.id.notificationView).performClick()
        val list = Robolectric.buildActivity(Transfer::class.java, shadowOf(dashboard).nextStartedActivity).setup().get()
        val balance = list.findViewById<TextView>(R.id.transferBalance)
        val empty = list.findViewById<View>(R.id.msgEmpty)

        assertTrue(StandIn.idleUntil { balance.text.toString() == "250.00" && empty.visibility == View.VISIBLE })
        send(sender, WalletTests.addUser(0.0), 20.0)
        // SwipeRefreshLayout keeps its listener in the private mListener field. Calling onRefresh
        // on it acts like a pull without simulating the gesture.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (refresh.get(list.findViewById(R.id.swipe_container)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        val grid = list.findViewById<LinearLayout>(R.id.transferGrid)
        assertTrue(StandIn.idleUntil { grid.childCount == 1 && balance.text.toString() == "230.00" })
        // Once a row is shown, the empty message must be GONE.
        assertEquals(View.GONE, empty.visibility)
    }

    @Test
    fun sendToAPhoneThenShareAndCancelTheReceipt() {
        val sender = WalletTests.logIn(100.0)
        val receiver = WalletTests.addUser(0.0)
        val list = Robolectric.buildActivity(Transfer::class.java).setup().get()
        list.findViewById<View>(R.id.transferSend).performClick()
        val send = Robolectric.buildActivity(TransferSend::class.java, shadowOf(list).nextStartedActivity).setup().get()

        send.findViewById<View>(R.id.transferSendWrapperAmount).performClick()
        // The second item of the first preset row is the 20 amount. The amount button copies it
        // into transferSendAmountText.
        send.findViewById<LinearLayout>(R.id.transferSendAmountOption).getChildAt(0)
            .findViewById<LinearLayout>(R.id.topUpAmountItem).getChildAt(1)
            .findViewById<View>(R.id.topUpAmountItemNominal).performClick()
        send.findViewById<View>(R.id.transferSendAmountButton).performClick()
        assertEquals("20", send.findViewById<TextView>(R.id.transferSendAmountText).text.toString())
        send.findViewById<EditText>(R.id.profilePhone).setText(receiver.phone)
        send.findViewById<EditText>(R.id.transferSendRemark).setText("Lunch")
        // Send first opens the password box. The transfer is only made after the password is
        // submitted.
        send.findViewById<View>(R.id.transferSendButton).performClick()
        assertEquals(View.VISIBLE, send.findViewById<View>(R.id.transferSendInputPassword).visibility)
        send.findViewById<EditText>(R.id.transferSendInputPasswordText).setText(sender.password)
        send.findViewById<View>(R.id.transferSendInputPasswordButton).performClick()
        val toReceipt = WalletTests.nextStarted(send)

        val transfer = wallet.transfersOf(sender.id).single()
        assertEquals(transfer.id.toString(), toReceipt.getStringExtra("Transfer.id"))
        assertEquals(receiver.phone, transfer.phone)
        assertEquals("Lunch", transfer.remark)
        // 100 minus the 20 sent leaves 80.0 at once, even though the transfer has not been claimed
        // yet.
        assertEquals(80.0, sender.balance, 0.0)
        val receipt = Robolectric.buildActivity(TransferSendReceipt::class.java, toReceipt).setup().get()
        assertTrue(StandIn.idleUntil {
            receipt.findViewById<TextView>(R.id.transferSendReceiptTotal).text.toString() == "MYR 20.00"
        })
        receipt.findViewById<View>(R.id.transferSendReceiptShare).performClick()
        // The share goes through a chooser, so the text intent sits inside EXTRA_INTENT, and its
        // text must contain the transfer code.
        val shared = shadowOf(receipt).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains(transfer.code))

        receipt.findViewById<View>(R.id.transferSendReceiptCancel).performClick()
        // Cancel asks for confirmation first. Yes voids the transfer, and the status label then
        // reads Void.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val status = receipt.findViewById<TextView>(R.id.transferSendReceiptStatus)
        assertTrue(StandIn.idleUntil { status.text.toString() == "Void" })
        assertEquals(Wallet.VOID, transfer.status)
        // Voiding returns the 20, so the sender is back at 100.0.
        assertEquals(100.0, sender.balance, 0.0)
    }

    @Test
    fun receiveAScannedCodeAndTheScannerGoesOn() {
        val sender = WalletTests.addUser(100.0)
        val receiver = WalletTests.logIn(10.0)
        val transfer = send(sender, receiver, 20.0)
        val list = Robolectric.buildActivity(Transfer::class.java).setup().get()
        list.findViewById<View>(R.id.transferReceive).performClick()
        val receive = Robolectric.buildActivity(TransferReceive::class.java, shadowOf(list).nextStartedActivity).setup().get()
        // Without camera permission the screen asks for it. The result is fed back by hand as
        // granted, with request code 100, and that adds the scanner view to the camera frame.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(receive).nextStartedActivity.action)
        receive.onRequestPermissionsResult(100, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val camera = receive.findViewById<FrameLayout>(R.id.frame_layout_camera)
        assertEquals(1, camera.childCount)

        // As the scanner view does with a decoded frame: it drops its handler, then hands over the result.
        val scanner = camera.getChildAt(0) as ZXingScannerView
        scanner.setResultHandler(null)
        receive.handleResult(Result(transfer.code, null, null, BarcodeFormat.QR_CODE))
        // After handling the code, the activity must again be the scanner's result handler, so the
        // scanner keeps reporting later codes.
        val handler = ZXingScannerView::class.java.getDeclaredField("mResultHandler").apply { isAccessible = true }
        assertSame(receive, handler.get(scanner))
        assertTrue(StandIn.idleUntil {
            receive.findViewById<TextView>(R.id.transferReceiveAmount).text.toString() == "MYR 20.00"
        })
        // The detail section becomes visible once the code's transfer has been found.
        assertEquals(View.VISIBLE, receive.findViewById<View>(R.id.transferReceiveDetail).visibility)

        // Submit claims the transfer and opens its receipt.
        receive.findViewById<View>(R.id.transferReceiveSubmit).performClick()
        val toReceipt = WalletTests.nextStarted(receive)
        assertEquals(TransferSendReceipt::class.java.name, toReceipt.component!!.className)
        assertEquals(transfer.id.toString(), toReceipt.getStringExtra("Transfer.id"))
        assertEquals(Wallet.SUCCESS, transfer.status)
        // The receiver has 10 + 20 = 30.0. The sender stays at 100 - 20 = 80.0, so claiming takes
        // nothing more from the sender.
        assertEquals(30.0, receiver.balance, 0.0)
        assertEquals(80.0, sender.balance, 0.0)
    }

    @Test
    fun theSharedLinkOfATransferOpensTheReceiveScreenOnIt() {
        val sender = WalletTests.addUser(100.0)
        val transfer = send(sender, WalletTests.logIn(10.0), 20.0)
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(StandIn.server.url("transfers/receive?mlsid=" + transfer.code)))
        assertEquals(listOf(TransferReceive::class.java.name),
            RuntimeEnvironment.getApplication().packageManager.queryIntentActivities(link, 0).map { it.activityInfo.name })
        val receive = Robolectric.buildActivity(TransferReceive::class.java, link).setup().get()
        // The code from the link's mlsid parameter goes into the code box and is looked up without
        // a tap on search.
        assertEquals(transfer.code, receive.findViewById<EditText>(R.id.transferReceiveCode).text.toString())
        assertTrue(StandIn.idleUntil {
            receive.findViewById<TextView>(R.id.transferReceiveAmount).text.toString() == "MYR 20.00"
        })
    }

    @Test
    fun sendWithoutAnAmountIsRefusedBeforeAnyRequest() {
        val sender = WalletTests.logIn(100.0)
        val send = Robolectric.buildActivity(TransferSend::class.java).setup().get()
        send.findViewById<EditText>(R.id.profilePhone).setText(WalletTests.addUser(0.0).phone)
        send.findViewById<View>(R.id.transferSendButton).performClick()

        assertEquals(View.GONE, send.findViewById<View>(R.id.transferSendInputPassword).visibility)
        assertTrue(wallet.transfersOf(sender.id).isEmpty())
    }

    @Test
    fun aTransferCodeThatDoesNotExistShowsTheServersMessage() {
        WalletTests.logIn(0.0)
        val receive = Robolectric.buildActivity(TransferReceive::class.java).setup().get()
        // The toast text comes from the server's reply and names the code that was searched for.
        receive.findViewById<EditText>(R.id.transferReceiveCode).setText("TNOPE")
        receive.findViewById<View>(R.id.transferReceiveSearch).performClick()

        assertTrue(StandIn.idleUntil { ShadowToast.getTextOfLatestToast() == "Transfer code TNOPE does not exist." })
        assertEquals(View.GONE, receive.findViewById<View>(R.id.transferReceiveDetail).visibility)
    }

    @Test
    fun aSearchWithTheDefaultFiltersAfterLoadMoreShowsTheFirstPageAgain() {
        val sender = WalletTests.logIn(1000.0)
        val receiver = WalletTests.addUser(0.0)
        // There are twelve transfers. The first page shows 10 rows and Load more brings the grid
        // to 12. OK with untouched filters must start again from page one, which is 10 rows.
        repeat(12) { send(sender, receiver, 10.0) }
        val list = Robolectric.buildActivity(Transfer::class.java).setup().get()
        val grid = list.findViewById<LinearLayout>(R.id.transferGrid)
        assertTrue(StandIn.idleUntil { grid.childCount == 10 })
        list.findViewById<View>(R.id.transferLoadMore).performClick()
        assertTrue(StandIn.idleUntil { grid.childCount == 12 })

        list.findViewById<View>(R.id.transferSearchOk).performClick()
        assertTrue(StandIn.idleUntil { grid.childCount == 10 })
    }

    @Test
    fun theCameraStartsAgainWhenTheScreenResumes() {
        WalletTests.logIn(10.0)
        // Camera permission is granted up front, so setup adds the scanner straight away without a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val controller = Robolectric.buildActivity(TransferReceive::class.java).setup()
        val scanner = controller.get().findViewById<FrameLayout>(R.id.frame_layout_camera).getChildAt(0)
        // mCameraWrapper is the scanner's private camera handle. It must be null after pause and
        // set again once resume starts the camera.
        val camera = BarcodeScannerView::class.java.getDeclaredField("mCameraWrapper").apply { isAccessible = true }
        assertTrue(StandIn.idleUntil { camera.get(scanner) != null })

        controller.pause()
        assertNull(camera.get(scanner))
        controller.resume()
        assertTrue(StandIn.idleUntil { camera.get(scanner) != null })
    }

    @Test
    fun theTransferScreensShowTheWarningWhenTheSessionCheckFails() {
        WalletTests.logIn(100.0)
        // Only the session check fails, with 500. Each of the three screens must show a new,
        // visible dialog with the lost-connection message.
        StandIn.server.failWith("users/check_status.json", 500)
        for (screen in listOf(Transfer::class.java, TransferSend::class.java, TransferReceive::class.java)) {
            // Noting the latest dialog first means each screen has to raise a dialog of its own.
            val shown = ShadowAlertDialog.getLatestAlertDialog()
            Robolectric.buildActivity(screen).setup()
            assertTrue(screen.name, StandIn.idleUntil { ShadowAlertDialog.getLatestAlertDialog().let { d -> d != shown && d.isShowing } })
            assertEquals("Invalid request or lost connection. Please try again or restart applications.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        }
        // The receipt has no such warning: it ends its wait and stays, as on a failed call.
        val receipt = Robolectric.buildActivity(TransferSendReceipt::class.java).setup().get()
        // The receipt is built without a Transfer.id extra. The wait ends when its progress
        // wrapper is no longer VISIBLE.
        val loading = receipt.findViewById<View>(R.id.transferSendReceiptWrapperProgressBar)
        assertTrue(StandIn.idleUntil { loading.visibility != View.VISIBLE })
        assertFalse(receipt.isFinishing)
    }

    @Test
    fun aVoidTheServerAnswersWithAnErrorShowsAMessageAndKeepsTheTransfer() {
        val sender = WalletTests.logIn(100.0)
        val transfer = send(sender, WalletTests.addUser(0.0), 20.0)
        // The void endpoint answers 500. Both the list row and the receipt try it, and each
        // attempt must add one toast.
        StandIn.server.failWith("transactions/transfer_void.json", 500)
        val list = Robolectric.buildActivity(Transfer::class.java).setup().get()
        val grid = list.findViewById<LinearLayout>(R.id.transferGrid)
        assertTrue(StandIn.idleUntil { grid.childCount == 1 })
        // This picks the row's third action, taps Yes, and enters the sender's password.
        // modalConfirmVoidButton then sends the void.
        WalletTests.voidRow(list, grid.getChildAt(0).findViewById(R.id.transferAction), sender.password)
        list.findViewById<View>(R.id.modalConfirmVoidButton).performClick()
        assertTrue(StandIn.idleUntil { ShadowToast.shownToastCount() == 1 })

        grid.getChildAt(0).findViewById<View>(R.id.transferViewDetail).performClick()
        val receipt = Robolectric.buildActivity(TransferSendReceipt::class.java, shadowOf(list).nextStartedActivity).setup().get()
        assertTrue(StandIn.idleUntil { receipt.findViewById<TextView>(R.id.transferSendReceiptTotal).text.toString() == "MYR 20.00" })
        receipt.findViewById<View>(R.id.transferSendReceiptCancel).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(StandIn.idleUntil { ShadowToast.shownToastCount() == 2 })
        // After two refused voids the transfer is still PENDING, and the sender keeps 80.0 because
        // the 20 was never returned.
        assertEquals(Wallet.PENDING, transfer.status)
        assertEquals(80.0, sender.balance, 0.0)
    }

    private fun send(sender: Users.User, receiver: Users.User, amount: Double): Wallet.Transfer {
        val transfer = Wallet.Transfer()
        transfer.phone = receiver.phone
        transfer.amount = amount
        return wallet.send(sender, transfer)
    }
}
