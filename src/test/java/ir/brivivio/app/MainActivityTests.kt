/*
 * Tests the WebView screen in MainActivity under Robolectric. Each test picks the network state
 * with setOnline, starts the activity, then calls the WebView clients, network callbacks, new
 * intents and the JavaScript bridge directly, checking shadows for loaded URLs, started intents,
 * toasts and visible views. stub.min_version is cleared after each test.
 */
package ir.brivivio.app

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.util.Base64
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ProgressBar
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTests {
    private val site = "https://academy.example"
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun clearStub() {
        System.clearProperty("stub.min_version")
    }

    private fun start(intent: Intent? = null, online: Boolean = true): ActivityController<MainActivity> {
        // Set before setup, because the activity is expected to choose between the page and the
        // no-connection view as it starts.
        setOnline(online)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private val Activity.webView get() = findViewById<WebView>(R.id.webView)
    /**
     * Checks only the view's own visibility, unlike isShown, which also needs every parent visible
     * and the view attached.
     */
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Builds the deep link a payment return arrives on; the query carries status, order and
     * redirect.
     */
    private fun callback(query: String) = Intent(Intent.ACTION_VIEW, Uri.parse("ravanbonehapp://callback?$query"))

    @Test
    fun opensOnlineAndLoadsTheSite() {
        val activity = start().get()
        assertTrue(activity.shown(R.id.webView))
        assertFalse(activity.shown(R.id.noConnectionView))
        assertEquals("$site?src=app", shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun loadingBarFollowsProgressAndPageFinishRunsScripts() {
        val activity = start().get()
        val bar = activity.findViewById<ProgressBar>(R.id.topLoadingBar)
        val web = shadowOf(activity.webView)
        // Progress below 100 shows the bar at that value and 100 hides it; a page start shows it
        // again, and a page finish hides it and runs a script handing window.user_id to the
        // bridge.
        web.webChromeClient.onProgressChanged(activity.webView, 40)
        assertEquals(40, bar.progress)
        assertTrue(bar.isShown)
        web.webChromeClient.onProgressChanged(activity.webView, 100)
        assertFalse(bar.isShown)
        web.webViewClient.onPageStarted(activity.webView, site, null)
        assertTrue(bar.isShown)
        web.webViewClient.onPageFinished(activity.webView, site)
        assertFalse(bar.isShown)
        assertTrue(web.lastEvaluatedJavascript.contains("AndroidApp.saveUserId(window.user_id.toString())"))
    }

    @Test
    fun backGoesBackInHistoryElseLeaves() {
        val activity = start().get()
        // With history the back press only calls goBack, once; with none the next press finishes
        // the activity.
        shadowOf(activity.webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(activity.webView).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun forcedUpdateFromItsOwnCheckOpensForceUpdate() {
        // "2.0" is above the installed 1.0.0: compare stops at the first part, 1 < 2, so
        // VersionServer sends force_update true.
        System.setProperty("stub.min_version", "2.0")
        val activity = start().get()
        // The answer comes later, so the test runs the looper until the start is recorded.
        awaitMain { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(ForceUpdateActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun offlineAtStartShowsNoConnectionAndRetryWaitsForNetwork() {
        val activity = start(online = false).get()
        assertTrue(activity.shown(R.id.noConnectionView))
        assertFalse(activity.shown(R.id.webView))
        // Offline, back is expected to be swallowed, and retry only toasts until setOnline(true),
        // after which it shows the page and reloads it once.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.findViewById<View>(R.id.retryButton).performClick()
        assertEquals("هنوز اتصال به اینترنت برقرار نشده", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.shown(R.id.noConnectionView))
        setOnline(true)
        activity.findViewById<View>(R.id.retryButton).performClick()
        assertTrue(activity.shown(R.id.webView))
        assertFalse(activity.shown(R.id.noConnectionView))
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
    }

    @Test
    fun networkLostThenBackReloadsTheSite() {
        val controller = start()
        val activity = controller.get()
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetwork!!
        val cm = shadowOf(manager)
        activity.webView.loadUrl("$site/courses")
        // Loss is faked by calling every registered callback with the active network; when it
        // returns, the site root is reloaded rather than the courses page opened before, and
        // tearing down must unregister the callbacks.
        cm.networkCallbacks.forEach { it.onLost(network) }
        awaitMain { activity.shown(R.id.noConnectionView) }
        assertFalse(activity.shown(R.id.webView))
        cm.networkCallbacks.forEach { it.onAvailable(network) }
        awaitMain { activity.shown(R.id.webView) }
        assertFalse(activity.shown(R.id.noConnectionView))
        assertEquals("$site?src=app", shadowOf(activity.webView).lastLoadedUrl)
        assertEquals("اتصال به اینترنت برقرار شد ✓", ShadowToast.getTextOfLatestToast())
        controller.pause().stop().destroy()
        assertTrue(cm.networkCallbacks.isEmpty())
    }

    @Test
    fun paymentReturnAtStartLoadsTheRedirect() {
        val activity = start(callback("status=ok&order=5&redirect=" + Uri.encode("$site/orders/5"))).get()
        assertEquals("پرداخت با موفقیت انجام شد ✓", ShadowToast.getTextOfLatestToast())
        // A success status toasts and loads the redirect with _rc and a number appended; \Q…\E
        // takes the site's dots literally and \d+ allows only digits.
        assertTrue(shadowOf(activity.webView).lastLoadedUrl.matches(Regex("\\Q$site/orders/5?_rc=\\E\\d+")))
    }

    @Test
    fun paymentReturnWhileRunningDecodesOrFallsBack() {
        val controller = start()
        val web = shadowOf(controller.get().webView)
        // The redirect may also be URL-safe Base64 without padding; decoded, it already has a
        // query, so _rc follows an ampersand.
        val encoded = Base64.encodeToString("$site/pay/result?id=9&ok=1".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        controller.newIntent(callback("status=failed&redirect=$encoded"))
        assertEquals("پرداخت انجام نشد ✗", ShadowToast.getTextOfLatestToast())
        assertTrue(web.lastLoadedUrl.startsWith("$site/pay/result?id=9&ok=1&_rc="))
        // A redirect off the site is not followed: the root is loaded with pay=n and factor set to
        // the order.
        controller.newIntent(callback("status=failed&order=7&redirect=" + Uri.encode("https://evil.example/x")))
        assertTrue(web.lastLoadedUrl.startsWith("$site/?pay=n&factor=7&_rc="))
        // A status that is neither ok nor failed gets the unknown-status toast and pay=c without a
        // factor.
        controller.newIntent(callback("status=pending"))
        assertEquals("وضعیت تراکنش نامشخص", ShadowToast.getTextOfLatestToast())
        assertTrue(web.lastLoadedUrl.startsWith("$site/?pay=c&_rc="))
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun linksRouteOutsideThroughTheBridgeOrStayInside() {
        UserPreferences(app).saveUserId(42)
        val activity = start().get()
        val web = shadowOf(activity.webView)
        fun route(url: String) = web.webViewClient.shouldOverrideUrlLoading(activity.webView, request(url))
        // Each outside link is expected as a view intent to the site's bridge page, sent with the
        // site as Referer, whose goto parameter holds the target in URL-safe Base64.
        fun openedOutside(): String {
            val sent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, sent.action)
            assertEquals(site, sent.getBundleExtra("com.android.browser.headers")!!.getString("Referer"))
            val bridge = sent.data!!
            assertEquals("$site/payment/app-bridge.php", bridge.toString().substringBefore('?'))
            return String(Base64.decode(bridge.getQueryParameter("goto"), Base64.URL_SAFE))
        }
        // Every outside target gets src=app after ? or &; a host that merely starts with the
        // site's host is still outside, and the site's add-amount-pay page also leaves, with the
        // saved user_id=42 before src.
        assertTrue(route("https://www.zarinpal.com/pg/StartPay/77"))
        assertEquals("https://www.zarinpal.com/pg/StartPay/77?src=app", openedOutside())
        assertTrue(route("https://example.org/page?a=1"))
        assertEquals("https://example.org/page?a=1&src=app", openedOutside())
        assertTrue(route("https://academy.example.evil.org/payment/amount"))
        assertEquals("https://academy.example.evil.org/payment/amount?src=app", openedOutside())
        assertTrue(route("$site/user/payment/add-amount-pay"))
        assertEquals("$site/user/payment/add-amount-pay?user_id=42&src=app", openedOutside())

        // Other payment pages on the site stay inside: the click is consumed and the page reloaded
        // with user_id added, then allowed once the id is there; plain site pages load as they are
        // and start nothing.
        assertTrue(route("$site/payment/amount?x=1"))
        assertEquals("$site/payment/amount?x=1&user_id=42", web.lastLoadedUrl)
        assertFalse(route("$site/payment/amount?x=1&user_id=42"))
        assertFalse(route("$site/courses"))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(route("mailto:info@academy.example"))
    }

    @Test
    fun userBridgeKeepsTheIdAcrossStartsAndSetsCookies() {
        val first = start().get()
        val bridge = shadowOf(first.webView).getJavascriptInterface("AndroidApp") as WebAppInterface
        assertEquals("", bridge.getUserId())
        assertFalse(bridge.isLoggedIn())
        bridge.saveUserId("42")
        // Negative, zero and non-numeric ids are expected to be ignored, so 42 stays.
        listOf("-3", "0", "abc").forEach(bridge::saveUserId)
        assertEquals("42", bridge.getUserId())
        assertTrue(bridge.isLoggedIn())

        val again = start().get()
        // A later start sets user_id and a user_token beginning user_token_42_ as cookies for the
        // site; the assertion prints the cookies if it fails.
        val cookies = CookieManager.getInstance().getCookie(site)
        assertTrue(cookies, cookies.contains("user_id=42") && cookies.contains("user_token=user_token_42_"))
        val bridgeAgain = shadowOf(again.webView).getJavascriptInterface("AndroidApp") as WebAppInterface
        assertEquals("42", bridgeAgain.getUserId())
        bridgeAgain.logout()
        assertEquals("", bridgeAgain.getUserId())
        assertFalse(bridgeAgain.isLoggedIn())
    }

    @Test
    fun fileChooserAsksPermissionAndHandsBackTheChoice() {
        val activity = start().get()
        val chrome = shadowOf(activity.webView).webChromeClient
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        // Starts non-null so the final null proves the callback was called with null; choose
        // resets it to empty before each round.
        var received: Array<Uri>? = emptyArray()
        fun choose(result: Intent?) {
            received = emptyArray()
            chrome.onShowFileChooser(activity.webView, ValueCallback { received = it }, params)
            val picker = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_CHOOSER, picker.action)
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result)
        }
        val a = Uri.parse("content://media/1")
        val b = Uri.parse("content://media/2")
        choose(Intent().setData(a))
        assertArrayEquals(arrayOf(a), received)
        // Without the permission the app asks for READ_MEDIA_IMAGES yet still hands back the
        // single data URI.
        assertArrayEquals(arrayOf(Manifest.permission.READ_MEDIA_IMAGES),
            shadowOf(activity).lastRequestedPermission.requestedPermissions)

        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val asked = shadowOf(activity).lastRequestedPermission
        choose(Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } })
        assertArrayEquals(arrayOf(a, b), received)
        // Once granted, no new request is made, as the same request object stays last, and clip
        // data with two items comes back in order.
        assertTrue(asked === shadowOf(activity).lastRequestedPermission)
        choose(null)
        // A null result intent hands the callback null.
        assertNull(received)
    }
}
