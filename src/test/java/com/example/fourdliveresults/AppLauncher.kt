package com.example.fourdliveresults

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.time.Duration
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * "Starts" the app on Robolectric, without a device, against the server stand-in, and shows
 * what a user would see:
 *
 *   mvn -q test -Dtest=AppLauncher
 *   mvn -q test -Dtest=AppLauncher -Dlaunch.activity=Login -Dlaunch.type=editTextEmail=demo,editTextPassword=demo123 -Dlaunch.click=buttonLogin
 *
 * Prints the view tree and writes target/screenshots/launch-<Activity>.png.
 * Not picked up by a plain `mvn test` (the name does not end in Test).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {

    @Test
    fun launch() {
        StandIn.start()
        val name = System.getProperty("launch.activity", "MainActivity")
        val cls = Class.forName("com.example.fourdliveresults.$name").asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(cls).setup().get()
        // Lets the first screen's background calls come back before any input is typed.
        idle(4000)

        // Entries without '=' are skipped. limit = 2 keeps later '=' signs in the text, e.g.
        // "a=b=c" sets view a to "b=c".
        System.getProperty("launch.type")?.split(',')?.filter { it.contains('=') }?.forEach {
            val (id, text) = it.split('=', limit = 2)
            activity.findViewById<EditText>(idOf(activity, id)).setText(text)
        }
        // Blank names are skipped. The looper is idled after each click so each click's work
        // finishes before the next.
        System.getProperty("launch.click")?.split(',')?.filter { it.isNotBlank() }?.forEach {
            activity.findViewById<View>(idOf(activity, it)).performClick()
            idle(4000)
        }

        println(tree(activity.window.decorView, ""))
        val root = activity.window.decorView
        // The decor view must already be laid out; a zero width or height makes createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/screenshots/launch-$name.png")
        out.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }

    private fun idOf(activity: Activity, name: String): Int =
        activity.resources.getIdentifier(name, "id", activity.packageName).also {
            // getIdentifier returns 0 when no id has that name.
            require(it != 0) { "no view id named '$name'" }
        }

    /** Runs the paused main looper for a while (lets background work post back). */
    private fun idle(millis: Long) {
        // Real sleeps let background threads post their results while the main looper is run in 10
        // ms steps.
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    private fun tree(v: View, indent: String): String {
        // Views that are gone or invisible are left out, along with their whole subtree.
        if (v.visibility != View.VISIBLE) return ""
        // Ids of 0 or below, and generated ids with no resource name, print no "#name".
        val id = if (v.id > 0) runCatching { "#" + v.resources.getResourceEntryName(v.id) }.getOrDefault("") else ""
        val text = (v as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        val sb = StringBuilder("$indent${v.javaClass.simpleName}$id$text [${v.width}x${v.height}]\n")
        if (v is ViewGroup) for (i in 0 until v.childCount) sb.append(tree(v.getChildAt(i), "$indent  "))
        return sb.toString()
    }

    companion object {
        /** Same launch from a plain main(): mvn -q test-compile exec:java -Dexec.mainClass=... */
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            // The exit code is 0 only if the test passed, so a script can check it.
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
