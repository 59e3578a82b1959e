/*
 * Tests the two splash screens by starting one, running the main looper until it starts another
 * activity, and checking the target, the looper time that took and the last toast. The outcome
 * follows VersionServer's answer, shaped by stub.min_version and the installed version name, and
 * the property is cleared after each test.
 */
package ir.brivivio.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTests {
    @After
    fun clearStub() {
        System.clearProperty("stub.min_version")
    }

    /** Starts [type], then returns the activity it hands over to and how long that took. */
    private fun handOver(type: Class<out Activity>): Pair<Intent, Long> {
        val activity = Robolectric.buildActivity(type).setup().get()
        // uptimeMillis is the looper clock that awaitMain moves 100 ms a step, so the wait is
        // measured in looper time, not wall time.
        val start = SystemClock.uptimeMillis()
        awaitMain { shadowOf(activity).peekNextStartedActivity() != null }
        assertTrue(activity.isFinishing)
        return shadowOf(activity).nextStartedActivity to SystemClock.uptimeMillis() - start
    }

    @Test
    fun noForcedUpdateLeadsToMainAfterTheDelay() {
        val (next, waited) = handOver(SplashActivity::class.java)
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(waited >= 2000)
    }

    @Test
    fun forcedUpdateLeadsToForceUpdateActivity() {
        // Against the installed 1.0.0, compare reaches the third part, 0 < 1, so force_update is
        // true.
        System.setProperty("stub.min_version", "1.0.1")
        val (next, _) = handOver(SplashActivity::class.java)
        assertEquals(ForceUpdateActivity::class.java.name, next.component!!.className)
    }

    @Test
    fun serverErrorShowsToastThenMain() {
        val app = RuntimeEnvironment.getApplication()
        // "beta" makes VersionServer answer 400; the error is toasted and the splash still moves
        // on to main.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "beta"
        val (next, _) = handOver(SplashActivity::class.java)
        assertEquals("خطا: HTTP Error: 400", ShadowToast.getTextOfLatestToast())
        assertEquals(MainActivity::class.java.name, next.component!!.className)
    }

    @Test
    fun testSplashToastsThenForceUpdate() {
        // SplashActivityTest is a separate activity, expected to toast and reach
        // ForceUpdateActivity after the same delay with no property set.
        val (next, waited) = handOver(SplashActivityTest::class.java)
        assertEquals("تست آپدیت اجباری...", ShadowToast.getTextOfLatestToast())
        assertEquals(ForceUpdateActivity::class.java.name, next.component!!.className)
        assertTrue(waited >= 2000)
    }

    /** Leaving while the check runs, or during the delay after it, opens nothing and shows no error. */
    @Test
    fun leavingTheSplashOpensNothing() {
        val whileChecking = Robolectric.buildActivity(SplashActivity::class.java).create()
        whileChecking.destroy()
        // Thirty real 100 ms sleeps give an answer time to arrive after the destroy, and three
        // more looper seconds pass the delay; neither may toast or start anything.
        repeat(30) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(ShadowToast.getLatestToast())
        assertNull(shadowOf(whileChecking.get()).nextStartedActivity)

        val afterCheck = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Waits for the log line written when the answer arrives, then leaves during the delay
        // that follows it.
        awaitMain { ShadowLog.getLogsForTag("SplashActivity").any { it.msg.startsWith("Version info received") } }
        afterCheck.get().onBackPressed()
        assertTrue(afterCheck.get().isFinishing)
        afterCheck.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(shadowOf(afterCheck.get()).nextStartedActivity)
    }
}
