package com.example.fourdliveresults

import android.content.Context
import android.os.Looper
import java.lang.reflect.Proxy
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.storage.SharedPrefManager
import com.example.fourdliveresults.standin.StandInServer
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import okhttp3.OkHttpClient
import retrofit2.Retrofit

/** The server stand-in, started once for the JVM, and the app pointed at it through base_url. */
object StandIn {
    val server: StandInServer by lazy {
        StandInServer.start().also { System.setProperty("base_url", it.baseUrl()) }
    }

    /**
     * Starts what a test of a screen needs: the stand-in, Picasso's provider, and SharedPrefManager
     * bound to this test's application (it keeps the first context it is given, and screens left
     * open by an earlier test still call it from their timers).
     */
    fun start(): StandInServer {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val prefs = ReflectionHelpers.callConstructor(SharedPrefManager::class.java,
            ClassParameter.from(Context::class.java, RuntimeEnvironment.getApplication()))
        ReflectionHelpers.setStaticField(SharedPrefManager::class.java, "mInstance", prefs)
        return server
    }

    /**
     * Ends what a test of a screen leaves running: the app's calls still in flight are cancelled,
     * and their callbacks handed to the main looper, which Robolectric empties after the test. A
     * late reply would otherwise reach the next test's screens and preferences.
     */
    fun stop() {
        val retrofit = ReflectionHelpers.getField<Retrofit>(Proxy.getInvocationHandler(RetrofitClient.getInstance().api), "this\$0")
        val dispatcher = (retrofit.callFactory() as OkHttpClient).dispatcher()
        dispatcher.cancelAll()
        val end = System.currentTimeMillis() + 10_000
        while (dispatcher.runningCallsCount() > 0 && System.currentTimeMillis() < end) Thread.sleep(10)
    }

    /** Signs in through the app's own call and stores the session, as Login does on success. */
    fun logIn(username: String = "demo", password: String = "demo123") {
        start()
        val reply = RetrofitClient.getInstance().api.userLogin(username, password, "android", "passkey", "2.0", "en")
            .execute().body()!!.data
        SharedPrefManager.getInstance(RuntimeEnvironment.getApplication()).saveUser(reply.data, reply.token)
    }

    /** Runs the paused main looper until the condition holds (replies arrive on it), at most 10 s. */
    fun idleUntil(condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return true
            Thread.sleep(10)
        }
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
}
