package com.example.fourdliveresults

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.View
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.Timer
import java.util.TimerTask
import org.robolectric.RuntimeEnvironment
import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.storage.SharedPrefManager
import com.example.fourdliveresults.standin.StandInServer
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import okhttp3.OkHttpClient
import retrofit2.Retrofit

/** The server stand-in, started once for the JVM, and the app pointed at it through base_url and img_url. */
object StandIn {
    val server: StandInServer by lazy {
        StandInServer.start().also {
            System.setProperty("base_url", it.baseUrl())
            System.setProperty("img_url", it.url("img/view/general/fullsize"))
        }
    }

    /**
     * Starts what a test of a screen needs: the stand-in, Picasso's provider, and SharedPrefManager
     * bound to this test's application (it keeps the first context it is given, and screens left
     * open by an earlier test still call it from their timers).
     */
    fun start(): StandInServer {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // Called on every start, because each Robolectric test gets a new application. Replacing
        // the static instance stops getInstance from handing back one bound to an earlier test's
        // context.
        val prefs = ReflectionHelpers.callConstructor(SharedPrefManager::class.java,
            ClassParameter.from(Context::class.java, RuntimeEnvironment.getApplication()))
        ReflectionHelpers.setStaticField(SharedPrefManager::class.java, "mInstance", prefs)
        return server
    }

    /**
     * Ends what a test of a screen leaves running: the app's calls still in flight are cancelled,
     * and their callbacks handed to the main looper, which Robolectric empties after the test. A
     * late reply would otherwise reach the next test's screens and preferences. HTTP errors a test
     * set on the stand-in are cleared.
     */
    fun stop() {
        server.clearErrors()
        // The api object is a proxy whose invocation handler keeps its Retrofit in the
        // outer-instance field this$0. That Retrofit leads to the OkHttp client and the dispatcher
        // the app's calls run on.
        val retrofit = ReflectionHelpers.getField<Retrofit>(Proxy.getInvocationHandler(RetrofitClient.getInstance().api), "this\$0")
        val dispatcher = (retrofit.callFactory() as OkHttpClient).dispatcher()
        // Cancelled calls still run their failure callbacks. Waiting for the running count to
        // reach zero gets those callbacks posted before Robolectric drains the looper, bounded at
        // 10 s so a stuck call cannot hang the suite.
        dispatcher.cancelAll()
        val end = System.currentTimeMillis() + 10_000
        while (dispatcher.runningCallsCount() > 0 && System.currentTimeMillis() < end) Thread.sleep(10)
    }

    /** Signs in through the app's own call and stores the session, as Login does on success. */
    fun logIn(username: String = "demo", password: String = "demo123") {
        start()
        // The trailing fixed arguments match what Login sends. Any reply without a body fails here
        // with a NullPointerException instead of storing an empty session.
        val reply = RetrofitClient.getInstance().api.userLogin(username, password, "android", "passkey", "2.0", "en")
            .execute().body()!!.data
        SharedPrefManager.getInstance(RuntimeEnvironment.getApplication()).saveUser(reply.data, reply.token)
    }

    /** Runs the paused main looper until the condition holds (replies arrive on it), at most 10 s. */
    fun idleUntil(condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            // The main looper is paused, so replies posted to it run only when it is advanced. The
            // sleep gives OkHttp's threads time to post them.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return true
            Thread.sleep(10)
        }
        // A timeout returns false rather than throwing, so the caller's assertTrue reports the
        // failure.
        return false
    }

    /** Runs the main looper for a while, for replies the test can't name a condition for. */
    fun idleFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /** Robolectric runs no SMS service: an idle one lets SmsManager split a text; its shadow keeps what is sent. */
    fun idleSmsService() {
        // Hidden platform interface, so it can only be loaded by name.
        val sms = Class.forName("com.android.internal.telephony.ISms")
        val binder = Binder()
        // Every call answers with zero, false or null, and asBinder with a plain Binder, which is
        // enough for the SmsManager lookup to succeed.
        val service = Proxy.newProxyInstance(sms.classLoader, arrayOf(sms)) { _, method, _ ->
            when (method.returnType) {
                IBinder::class.java -> binder
                Int::class.javaPrimitiveType -> 0
                Boolean::class.javaPrimitiveType -> false
                else -> null
            }
        }
        ShadowServiceManager.addBinderService("isms", sms.asSubclass(IInterface::class.java), service as IInterface)
    }

    /** Taps the screen's contact button and picks this number in a contacts app that answers the app's pick. */
    fun pickContact(activity: Activity, button: Int, number: String) {
        val pick = Intent(Intent.ACTION_PICK).setType(Phone.CONTENT_TYPE)
        // Without a resolvable activity for the pick intent, the screen would have nothing to
        // start.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(pick,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "contacts"; name = "Picker" } })
        // Any query under this authority returns one row holding the given number, whatever the
        // URI or selection.
        ShadowContentResolver.registerProviderInternal("com.android.contacts", object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
                MatrixCursor(arrayOf(Phone.NUMBER)).apply { addRow(arrayOf(number)) }
            override fun getType(uri: Uri) = Phone.CONTENT_ITEM_TYPE
            override fun insert(uri: Uri, values: ContentValues?) = null
            override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        })
        activity.findViewById<View>(button).performClick()
        // Answers the pick the button just started, as the contacts app would on success.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://com.android.contacts/data/1")))
    }

    /** Answers the screen's own last permission request, which must be for this permission and code, as a user who allows it. */
    fun allow(activity: Activity, permission: String, requestCode: Int) {
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(requestCode, request.requestCode)
        assertArrayEquals(arrayOf(permission), request.requestedPermissions)
        shadowOf(activity.application).grantPermissions(permission)
        activity.onRequestPermissionsResult(requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
    }

    /** Whether the timer was cancelled: a cancelled Timer refuses a task; a live one takes it, and the task is dropped. */
    fun cancelled(timer: Timer): Boolean = try {
        // Scheduled an hour out and cancelled at once, so the probe never runs. On a cancelled
        // Timer, schedule throws IllegalStateException instead.
        val probe = object : TimerTask() { override fun run() {} }
        timer.schedule(probe, 3_600_000)
        probe.cancel()
        false
    } catch (e: IllegalStateException) {
        true
    }
}
