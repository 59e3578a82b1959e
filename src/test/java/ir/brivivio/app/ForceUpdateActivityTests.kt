/*
 * Checks the forced-update screen: each test sets stub.* system properties, which VersionServer
 * reads on every request, opens ForceUpdateActivity, waits until the answer shows, then clicks
 * update and inspects the view intent it starts. clearStub removes the properties after every test
 * so one test's answer does not leak into the next.
 */
package ir.brivivio.app

import android.content.Intent
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ForceUpdateActivityTests {
    /**
     * The message expected when the server sends none; openAndUpdate also treats any other message
     * text as a sign that the answer arrived.
     */
    private val defaultMessage = "برای ادامه استفاده از اپلیکیشن، لطفاً آن را آپدیت کنید."

    @After
    fun clearStub() {
        listOf("stub.latest_version", "stub.message", "stub.download_link").forEach(System::clearProperty)
    }

    private fun ForceUpdateActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Opens the screen, waits for the server's answer, presses update and returns what it opened. */
    private fun openAndUpdate(check: (ForceUpdateActivity) -> Unit = {}): Intent {
        val activity = Robolectric.buildActivity(ForceUpdateActivity::class.java).setup().get()
        // Either sign suffices: with no message the new version text still fills (1.0.0 by
        // default), while a failed fetch appends an error to the message.
        awaitMain { activity.text(R.id.newVersionText).isNotEmpty() || activity.text(R.id.messageText) != defaultMessage }
        check(activity)
        activity.findViewById<TextView>(R.id.updateButton).performClick()
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun showsVersionsAndMessageAndOpensAbsoluteLink() {
        System.setProperty("stub.latest_version", "1.4.0")
        System.setProperty("stub.message", "نسخه ۱.۴ آماده است")
        System.setProperty("stub.download_link", "https://cdn.example/app-1.4.apk")
        val opened = openAndUpdate {
            assertEquals("نسخه فعلی: 1.0.0", it.text(R.id.currentVersionText))
            assertEquals("نسخه جدید: 1.4.0", it.text(R.id.newVersionText))
            assertEquals("نسخه ۱.۴ آماده است", it.text(R.id.messageText))
        }
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://cdn.example/app-1.4.apk", opened.dataString)
    }

    @Test
    fun relativeLinkOpensUnderTheUpdateSite() {
        System.setProperty("stub.download_link", "files/app.apk")
        // A link with no scheme is expected to resolve against the update site's root.
        assertEquals("https://updates.example/files/app.apk", openAndUpdate().dataString)
    }

    @Test
    fun noLinkOrMessageKeepsDefaultAndOpensDownloadPage() {
        val opened = openAndUpdate { assertEquals(defaultMessage, it.text(R.id.messageText)) }
        assertEquals("https://updates.example/app/download", opened.dataString)
    }

    @Test
    fun failedFetchShowsErrorAndFallsBackToDownloadPage() {
        val app = RuntimeEnvironment.getApplication()
        // "beta" fails VersionServer's dotted-number check, so it answers 400, which the screen
        // appends to the default message after a newline.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "beta"
        val opened = openAndUpdate {
            assertEquals("$defaultMessage\nخطا در دریافت اطلاعات: HTTP Error: 400", it.text(R.id.messageText))
        }
        assertEquals("https://updates.example/app/download", opened.dataString)
    }

    @Test
    fun backDoesNotLeave() {
        val activity = Robolectric.buildActivity(ForceUpdateActivity::class.java).setup().get()
        // Back is expected to be swallowed: the screen stays open with its update button visible.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        assertTrue(activity.findViewById<TextView>(R.id.updateButton).isShown)
    }
}
