/*
 * Runs the app as a text session inside one Robolectric test: a first intent is built from system
 * properties and its activity started, then a loop of 100 ms steps advances real time and the main
 * looper together. Each step starts the activities the app launched within its own package, tears
 * down finishing ones, and prints the top screen's visible views when they change, plus any new
 * toast.
 */
package ir.brivivio.app

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * The start: runs the app on Robolectric, its host here, and prints what each screen shows.
 * Not a test (the plain test command skips it); see README for the command and its options:
 * -Dapp.activity=NAME (default: the manifest's launcher), -Dapp.data=URI, -Dapp.seconds=N,
 * -Dapp.offline=true.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        setOnline(System.getProperty("app.offline") != "true")
        val name = System.getProperty("app.activity").orEmpty()
        val data = System.getProperty("app.data")?.let(Uri::parse)
        val intent = when {
            // A simple class name is looked up in this package (MainActivity gives
            // ir.brivivio.app.MainActivity); an unknown name makes Class.forName throw.
            name.isNotEmpty() -> Intent(app, Class.forName("ir.brivivio.app.$name")).setData(data)
            data != null -> Intent(Intent.ACTION_VIEW, data).setPackage(app.packageName)
            else -> app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        }
        val running = mutableListOf(start(intent, app.packageManager.resolveActivity(intent, 0)!!.activityInfo))
        var lastScreen = ""
        var toasts = 0
        // 8 seconds by default means 80 steps; the real sleep lets other threads run while idleFor
        // moves the looper clock by the same 100 ms.
        repeat(System.getProperty("app.seconds", "8").toInt() * 10) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // generateSequence stops at the first null, so this drains, in order, every start
            // recorded since the last step.
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { next ->
                val info = app.packageManager.resolveActivity(next, 0)?.activityInfo
                if (info != null && info.packageName == app.packageName) {
                    running += start(next, info)
                } else {
                    println("  intent sent outside the app: ${next.action} ${next.data ?: ""}")
                }
            }
            // filter builds a separate list first, so removing from running inside forEach does
            // not disturb the iteration.
            running.filter { it.get().isFinishing }.forEach { it.pause().stop().destroy(); running.remove(it) }
            val screen = running.lastOrNull()?.get()?.let(::describe) ?: "(no activity: the app has closed)"
            if (screen != lastScreen) println(screen)
            lastScreen = screen
            if (ShadowToast.shownToastCount() > toasts) println("  toast: ${ShadowToast.getTextOfLatestToast()}")
            toasts = ShadowToast.shownToastCount()
        }
    }

    private fun start(intent: Intent, info: ActivityInfo): ActivityController<out Activity> {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info.name) as Class<Activity>
        // An explicit component makes Robolectric build that class; setup runs it through to
        // resumed and visible.
        return Robolectric.buildActivity(type, Intent(intent).setClassName(info.packageName, info.name)).setup()
    }

    private fun describe(activity: Activity): String {
        val lines = mutableListOf("screen: ${activity.javaClass.simpleName}")
        fun walk(view: View) {
            if (!view.isShown) return
            // Button and WebView are tested before their supertypes TextView and ViewGroup, so a
            // WebView prints its last URL without walking its children; a hidden view skips its
            // whole subtree.
            when (view) {
                is Button -> lines += "  [button: ${view.text}]"
                is TextView -> if (view.text.isNotEmpty()) lines += "  ${view.text}"
                is WebView -> lines += "  WebView: ${shadowOf(view).lastLoadedUrl}"
                is ViewGroup -> (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
            }
        }
        walk(activity.window.decorView)
        return lines.joinToString("\n")
    }
}
