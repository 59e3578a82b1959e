/*
 * Hosts the website in one WebView and decides, for each navigation, whether a link stays in the
 * WebView, goes to another app, or leaves through an external browser via the site's bridge page.
 * onCreate wires things in a fixed order: activity-result launchers, network monitoring, WebView
 * clients and cookies, then either a payment deep link or the normal start page. Meanwhile a
 * background version check may replace the screen with a forced-update activity. Navigation rules
 * share one host check built on CANONICAL_HOST, and payment URLs get the stored user id appended
 * before that decision. After each page finishes, injected scripts adjust the layout and pass a
 * logged-in user id back through the AndroidApp JavaScript interface.
 */
package ir.brivivio.app

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    
    private lateinit var webView: WebView
    private lateinit var topLoadingBar: ProgressBar
    private lateinit var userPrefs: UserPreferences
    /**
     * Its visibility doubles as the offline flag: onBackPressed and the reconnect handler both
     * test whether this view is VISIBLE rather than keeping a separate Boolean.
     */
    private lateinit var noConnectionView: View
    private lateinit var retryButton: Button
    private lateinit var networkMonitor: NetworkMonitor
    /**
     * Set in onShowFileChooser and consumed once by the picker result, which answers it and clears
     * it; null means no chooser request is waiting for an answer.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private lateinit var filePickerLauncher: ActivityResultLauncher<Intent>
    private lateinit var permissionLauncher: ActivityResultLauncher<Array<String>>
    
    /**
     * Base for the start page, the payment fallback URL, the bridge page, the Referer header and
     * the version-check endpoint, so changing it moves all of them together.
     */
    private val WEBSITE_URL = "https://academy.example"
    /** URLهایی که host آن‌ها این دامنه یا زیردامنهٔ آن نیست در مرورگر خارجی باز می‌شوند. */
    private val CANONICAL_HOST = "academy.example"
    private val FILE_PERMISSIONS = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_MEDIA_VIDEO,
        Manifest.permission.READ_MEDIA_AUDIO
    )
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        topLoadingBar = findViewById(R.id.topLoadingBar)
        // Must exist before setupCookies and before any navigation, because setupCookies and
        // appendUserIdToUrl both read the stored user id from it.
        userPrefs = UserPreferences(this)
        noConnectionView = findViewById(R.id.noConnectionView)
        retryButton = findViewById(R.id.retryButton)

        // Setup file picker launcher
        setupFilePicker()

        // Setup permission launcher
        setupPermissions()

        // Has to run before checkConnectionAndLoad and the retry button, which reach
        // networkMonitor through isNetworkAvailable; reading that lateinit field earlier would
        // throw.
        setupNetworkMonitoring()
        setupWebView()
        // Third-party cookie acceptance is set per WebView instance, so this call needs webView
        // already assigned above.
        setupCookies()

        // Handle incoming intents (deep links)
        val handled = handleIntent(intent)

        // Check app version
        checkAppVersion()

        // اگر از طریق deep link هندل نشد، عادی لود کن
        if (!handled) {
            // Skipped when handleIntent already loaded a payment result, so that page is not
            // overwritten by the start page; checkAppVersion only launches a coroutine, so it does
            // not delay this load.
            checkConnectionAndLoad()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A deep link reaching an already running activity goes through the same handler; the
        // Boolean result is ignored, so any other intent leaves the current page as it is.
        intent?.let { handleIntent(it) }
    }

    /**
     * هندل کردن deep link بازگشت از پرداخت.
     * deep link به این شکل میاد:
     *   ravanbonehapp://callback?status=ok&order=123&redirect=base64url...
     *
     * ما نتیجه پرداخت رو نشون میدیم و وب‌سایت رو برای نمایش نتیجه لود می‌کنیم.
     */
    private fun handleIntent(intent: Intent): Boolean {
        // Returns true only for the payment callback link, after a result page has started
        // loading; an intent with no data URI or any other scheme or host returns false.
        val uri = intent.data ?: return false

        if (uri.scheme == "ravanbonehapp" && uri.host == "callback") {
            // Missing query parameters become empty strings, which later select the fallback URL
            // and the "unknown status" branches.
            val status = uri.getQueryParameter("status") ?: ""
            val order = uri.getQueryParameter("order") ?: ""
            val redirect = uri.getQueryParameter("redirect") ?: ""

            Log.d("MainActivity", "Deep link callback: status=$status, order=$order, redirect=$redirect")

            // self-healing: اگر redirect base64 encoded هست، decode کن
            var resultUrl = redirect
            // A redirect not starting with http is treated as URL-safe base64: '-' and '_' are
            // mapped back to '+' and '/' so Base64.DEFAULT can decode it, the reverse of the
            // encoding in buildAppBridgeUrl. The decoded text replaces it only if isOwnSiteUrl
            // accepts it; undecodable input keeps the raw value, which then fails the own-site
            // check below.
            if (resultUrl.isNotEmpty() && !resultUrl.startsWith("http")) {
                try {
                    val b64 = resultUrl.replace("-", "+").replace("_", "/")
                    val decoded = String(Base64.decode(b64, Base64.DEFAULT))
                    if (isOwnSiteUrl(decoded)) {
                        resultUrl = decoded
                    }
                } catch (e: Exception) {
                    // ignore
                }
            }

            // fallback: اگر URL نبود، ساخت خودکار
            if (resultUrl.isEmpty() || !isOwnSiteUrl(resultUrl)) {
                // Reached when there is no redirect or it points off-site. Example: status=ok and
                // order=123 give WEBSITE_URL plus /?pay=y&factor=123; status=failed gives pay=n,
                // any other or missing status gives pay=c, and an empty order drops the factor
                // parameter.
                val payCode = when(status) {
                    "ok" -> "y"
                    "failed" -> "n"
                    else -> "c"
                }
                val factorStr = if (order.isNotEmpty()) "&factor=$order" else ""
                resultUrl = "$WEBSITE_URL/?pay=$payCode$factorStr"
            }

            // Show toast with payment result
            val message = when(status) {
                "ok" -> "پرداخت با موفقیت انجام شد ✓"
                "failed" -> "پرداخت انجام نشد ✗"
                else -> "وضعیت تراکنش نامشخص"
            }
            // The toast follows the same three status branches whether the loaded page came from
            // the redirect or from the fallback.
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()

            // بارگذاری صفحه نتیجه — با cache-bust برای اجبار بازنگری سرور
            Log.d("MainActivity", "Loading target URL: $resultUrl")
            // A millisecond timestamp makes each result URL unique so a cached copy is not shown.
            // It is joined with '&' when the URL already has a query, else '?', e.g. /?pay=y
            // becomes /?pay=y&_rc=<millis>.
            val cacheBust = "_rc=${System.currentTimeMillis()}"
            val finalUrl = if (resultUrl.contains("?")) "$resultUrl&$cacheBust" else "$resultUrl?$cacheBust"
            webView.loadUrl(finalUrl)
            return true
        }

        return false
    }

    /** آیا URL روی دامنهٔ وب‌سایت (یا زیردامنه‌های آن) با http/https است. */
    private fun isOwnSiteUrl(url: String): Boolean {
        // Accepts only http or https URLs whose host is CANONICAL_HOST or ends with a dot followed
        // by it, so a host that merely ends in the same letters without that dot is rejected. URLs
        // carrying user info or any backslash are refused outright, and a parse exception yields
        // false.
        return try {
            val uri = Uri.parse(url)
            val scheme = uri.scheme?.lowercase() ?: return false
            val host = uri.host?.lowercase() ?: return false
            val canonical = CANONICAL_HOST.lowercase()
            (scheme == "https" || scheme == "http") &&
                uri.encodedUserInfo == null &&
                !url.contains('\\') &&
                (host == canonical || host.endsWith(".$canonical"))
        } catch (e: Exception) {
            false
        }
    }
    
    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            // Fixed user agent ending in an app-specific token, which lets the server tell
            // requests from this WebView apart from an ordinary mobile browser.
            userAgentString = "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/118.0.0.0 Mobile Safari/537.36 brivivio"
        }
        
        // Add JavaScript interface to communicate with website
        webView.addJavascriptInterface(WebAppInterface(this), "AndroidApp")
        
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Progress drives the top bar: it is hidden at 100 and shown again for any lower
                // value, so a later load makes it reappear without waiting for onPageStarted.
                topLoadingBar.progress = newProgress
                if (newProgress >= 100) {
                    topLoadingBar.visibility = View.GONE
                } else {
                    if (topLoadingBar.visibility != View.VISIBLE) {
                        topLoadingBar.visibility = View.VISIBLE
                    }
                }
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Keeping the callback in the activity field lets the launcher result answer it
                // later; returning true tells the WebView the app will deliver the chosen files
                // through that callback.
                this@MainActivity.filePathCallback = filePathCallback
                
                // createIntent builds the picker intent from the page's accepted types and
                // multiple-selection flag; it is wrapped in a system chooser.
                val intent = fileChooserParams?.createIntent() ?: return true
                val chooserIntent = Intent.createChooser(intent, "انتخاب فایل")
                checkPermissionsAndLaunchFilePicker(chooserIntent)
                
                return true
            }
        }
        
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Resetting to 0 on every page start keeps the bar from showing the previous
                // page's final value.
                topLoadingBar.progress = 0
                topLoadingBar.visibility = View.VISIBLE
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // A request without a URL falls back to default WebView loading by returning
                // false.
                val url = request?.url?.toString() ?: return false

                // ایمیل و تلفن را وب‌ویو باز نمی‌کند → برنامهٔ مربوط در گوشی
                if (url.startsWith("mailto:") || url.startsWith("tel:")) {
                    try {
                        // mailto and tel links go to whatever app handles ACTION_VIEW; with no
                        // such app the error is only logged, and true is still returned so the
                        // WebView never tries to load them itself.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: ActivityNotFoundException) {
                        Log.e("MainActivity", "No app for $url", e)
                    }
                    return true
                }

                // اضافه کردن user_id به مسیرهای پرداخت
                val urlWithUserId = appendUserIdToUrl(url)

                // درگاه پرداخت، دامنهٔ خارجی یا صفحات پیش از درگاه → مرورگر خارجی
                if (isPaymentGateway(urlWithUserId) ||
                    isExternalLink(urlWithUserId) ||
                    shouldOpenPreGatewayExternally(urlWithUserId)
                ) {
                    // Order matters: user_id is appended first, so the base64 target handed to the
                    // bridge page already carries it; any one of the three checks then sends the
                    // URL out through buildAppBridgeUrl instead of loading it here.
                    val appUrl = buildAppBridgeUrl(urlWithUserId)
                    openInExternalBrowser(appUrl)
                    return true
                }

                // اگر user_id اضافه شد، URL جدید لود شود
                if (urlWithUserId != url) {
                    // Reached only for in-app URLs that gained a user_id; loading the rewritten
                    // URL and returning true cancels the original navigation.
                    view?.loadUrl(urlWithUserId)
                    return true
                }

                // false lets the WebView load the unchanged in-app URL itself.
                return false
            }
            
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                topLoadingBar.visibility = View.GONE
                
                // The three scripts run after every finished page, including redirects and in-app
                // navigations, because each new document discards the DOM changes made to the
                // previous one.
                removeHorizontalScroll()
                hideWebsiteLogo()
                extractUserIdFromWebsite()
            }
        }
    }

    private fun setupFilePicker() {
        // Registered from onCreate, as the Activity Result API needs launchers registered before
        // the activity is started.
        filePickerLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val data: Intent? = result.data
            if (data != null && filePathCallback != null) {
                val results: Array<Uri>? = data.let { intent ->
                    if (intent.clipData != null) {
                        // Multi-select results arrive as ClipData, one URI per item; a single pick
                        // arrives as data; if neither is set the WebView receives an empty array
                        // rather than null.
                        Array(intent.clipData!!.itemCount) { i ->
                            intent.clipData!!.getItemAt(i).uri
                        }
                    } else if (intent.data != null) {
                        arrayOf(intent.data!!)
                    } else {
                        null
                    }
                }
                filePathCallback?.onReceiveValue(results ?: emptyArray())
                filePathCallback = null
            } else {
                // No result Intent, as on cancel, answers the WebView with null; the callback is
                // cleared in both branches so the same one is not answered twice.
                filePathCallback?.onReceiveValue(null)
                filePathCallback = null
            }
        }
    }

    private fun setupPermissions() {
        // The permission result is not acted on; checkPermissionsAndLaunchFilePicker starts the
        // picker without waiting for it.
        permissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions: Map<String, Boolean> ->
            // permissions granted/denied callback
        }
    }

    private fun checkPermissionsAndLaunchFilePicker(intent: Intent) {
        val permissionsNeeded = mutableListOf<String>()
        
        // API 33 and up request only READ_MEDIA_IMAGES, API 23 to 32 request
        // READ_EXTERNAL_STORAGE, and older versions grant permissions at install, so nothing is
        // requested there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) 
                != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.READ_MEDIA_IMAGES)
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) 
                != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }

        if (permissionsNeeded.isNotEmpty()) {
            // The dialog appears only when a permission is missing, and it is launched just before
            // the picker rather than before the picker result.
            permissionLauncher.launch(permissionsNeeded.toTypedArray())
        }
        
        // Launch file picker regardless of permission status
        // User may have already granted permission in system settings
        filePickerLauncher.launch(intent)
    }
    
    /**
     * تشخیص آدرس درگاه پرداخت برای باز شدن در مرورگر خارجی؛
     * مسیر /payment/amount هرگز درگاه حساب نمی‌شود.
     */
    private fun isPaymentGateway(url: String): Boolean {
        val lower = url.lowercase()
        // Plain substring test on the whole lowercased URL, so a keyword in the host, path or
        // query all count; e.g. any URL containing "bank" anywhere matches. /payment/amount is
        // excluded first, so such URLs stay in the app even if a keyword also appears.
        if (lower.contains("/payment/amount")) return false
        val gateways = listOf("gateway","bank","zarinpal","idpay","sadad","mellat","parsian","saman","pay.ir","payir","digipay","payping","vandar.io","jibit.ir","inam.ir")
        return gateways.any { lower.contains(it) }
    }
    
    /**
     * URLهایی که host آن‌ها CANONICAL_HOST (یا زیردامنهٔ آن) یا localhost نیست → مرورگر خارجی.
     * URL بدون host داخل وب‌ویو می‌ماند.
     */
    private fun isExternalLink(url: String): Boolean {
        return try {
            // A URL with no host part is not external. Hosts equal to CANONICAL_HOST, any
            // dot-subdomain of it, or localhost stay in the WebView; every other host returns
            // true, and a parse exception returns false.
            val host = Uri.parse(url).host?.lowercase() ?: return false
            host != CANONICAL_HOST && !host.endsWith(".$CANONICAL_HOST") &&
                host != "localhost"
        } catch (e: Exception) {
            false
        }
    }

    /** بازکردن لینکِ outbound در مرورگر خارجی با Referer به وب‌سایت. */
    private fun openInExternalBrowser(url: String) {
        // EXTRA_REFERRER with an android-app: URI names this package to the receiving app; the
        // headers Bundle under the browser-headers key carries a Referer of WEBSITE_URL for
        // browsers that read that extra.
        val externalIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        externalIntent.putExtra(
            Intent.EXTRA_REFERRER,
            Uri.parse("android-app://$packageName")
        )
        val headers = Bundle()
        headers.putString("Referer", WEBSITE_URL)
        externalIntent.putExtra("com.android.browser.headers", headers)
        startActivity(externalIntent)
    }

    /** ساخت URL صفحهٔ پل وب‌سایت با آدرس مقصد به‌صورت base64. */
    private fun buildAppBridgeUrl(original: String): String {
        // src=app is added before encoding so the target carries it. URL_SAFE swaps '+' and '/'
        // for '-' and '_' and NO_WRAP drops line breaks, so the base64 text can sit in the goto
        // query value; '=' padding is kept.
        val gotoUrl = appendSrcApp(original)
        val b64 = Base64.encodeToString(
            gotoUrl.toByteArray(),
            Base64.NO_WRAP or Base64.URL_SAFE
        )
        return "$WEBSITE_URL/payment/app-bridge.php?goto=$b64"
    }

    /** اضافه‌کردن src=app به URL مقصد. */
    private fun appendSrcApp(url: String): String {
        return try {
            val uri = Uri.parse(url)
            val builder = uri.buildUpon()
            // Adds src=app only when src is absent or empty, extending the encoded query as text
            // so existing escapes survive. Example: query a=1 becomes a=1&src=app, no query
            // becomes src=app; on a parse exception the URL is returned unchanged.
            if (uri.getQueryParameter("src").isNullOrEmpty()) {
                val q = uri.encodedQuery
                builder.encodedQuery(
                    if (q.isNullOrEmpty()) "src=app" else "$q&src=app"
                )
            }
            builder.build().toString()
        } catch (e: Exception) {
            url
        }
    }

    /**
     * قبل از درگاه: صفحات add-amount و پیش از درگاه وب‌سایت باید در مرورگر خارجی باز شوند.
     */
    private fun shouldOpenPreGatewayExternally(url: String): Boolean {
        val lower = url.lowercase()
        // The first test is a substring search for CANONICAL_HOST anywhere in the URL, not a
        // parsed host check; /payment/amount is then excluded as in isPaymentGateway, and any
        // trigger substring makes the result true.
        if (!lower.contains(CANONICAL_HOST, ignoreCase = true)) return false
        if (lower.contains("/payment/amount")) return false
        val triggers = listOf(
            "add-amount",
            "/payment/vandar",
            "/payment/jibit",
            "/payment/inam",
            "/user/payment/add-amount-pay"
        )
        return triggers.any { lower.contains(it) }
    }
    
    /**
     * تنظیم کوکی‌های user_id و token برای وب‌سایت
     */
    private fun setupCookies() {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(webView, true)
        
        // گرفتن user_id از preferences
        val userId = userPrefs.getUserId()
        
        // Cookies are written only for a stored id above zero; a missing, zero or negative id
        // leaves whatever cookies already exist untouched.
        if (userId != null && userId > 0) {
            // تنظیم کوکی user_id و token برای دامنه اصلی وب‌سایت
            setUserCookie(userId)
            Log.d("MainActivity", "User cookies set for user_id=$userId")
        }
    }
    
    /**
     * تنظیم کوکی‌های user_id و token با مدت‌زمان طولانی
     */
    private fun setUserCookie(userId: Int) {
        val cookieManager = CookieManager.getInstance()
        val domain = CANONICAL_HOST
        val url = "https://$domain"
        
        // تنظیم کوکی user_id با max-age بلند
        val maxAge = 43200000L
        
        // max-age is in seconds: 43,200,000 s divided by 86,400 s per day gives 500 days. Both
        // cookies are scoped to CANONICAL_HOST and path / so every subdomain and page receives
        // them.
        val cookieUserId = "user_id=$userId; domain=$domain; path=/; max-age=$maxAge"
        cookieManager.setCookie(url, cookieUserId)
        
        // تولید و تنظیم token جدید
        val token = "user_token_${userId}_${System.currentTimeMillis()}"
        // The token is rebuilt from the user id and the current millisecond time on every call, so
        // each startup with a stored id writes a new value over the old one.
        val cookieToken = "user_token=$token; domain=$domain; path=/; max-age=$maxAge"
        cookieManager.setCookie(url, cookieToken)
        
        // flush writes the cookies to persistent storage at once instead of waiting for the cookie
        // manager's own sync.
        cookieManager.flush()
    }
    
    /**
     * اضافه کردن user_id به URLهای پرداخت وب‌سایت
     */
    private fun appendUserIdToUrl(url: String): String {
        // Three gates in order: a stored id, an own-site URL by isOwnSiteUrl, and a payment path
        // matched case-insensitively anywhere in the URL. Example: with id 42, an own-site
        // /payment/jibit?x=1 becomes /payment/jibit?x=1&user_id=42. Unlike setupCookies, any
        // non-null id, including 0, is appended.
        return try {
            val userId = userPrefs.getUserId()
            if (userId != null) {
                // فقط برای مسیرهای پرداخت داخلی وب‌سایت
                if (!isOwnSiteUrl(url)) return url
                val paymentPaths = listOf(
                    "/payment/vandar",
                    "/payment/jibit",
                    "/payment/inam",
                    "/payment/amount",
                    "/user/payment/add-amount-pay"
                )
                if (paymentPaths.any { path -> url.contains(path, ignoreCase = true) }) {
                    val uri = Uri.parse(url)
                    // اگر user_id قبلاً وجود داشت، تکرار نشود
                    if (uri.getQueryParameter("user_id") != null) {
                        return url
                    }
                    val builder = uri.buildUpon()
                    builder.appendQueryParameter("user_id", userId.toString())
                    val newUrl = builder.build().toString()
                    Log.d("MainActivity", "Added user_id to URL: $url -> $newUrl")
                    return newUrl
                }
            }
            url
        } catch (e: Exception) {
            Log.e("MainActivity", "Error appending user_id to URL", e)
            url
        }
    }
    
    /**
     * Extract user ID from website if user is logged in
     * این متد از JavaScript وب‌سایت user_id رو میگیره
     */
    private fun extractUserIdFromWebsite() {
        // Execute JavaScript to get user ID from website
        webView.evaluateJavascript("""
            javascript:(function() {
                // تلاش برای دریافت user_id از PHP
                if (typeof window.user_id !== 'undefined' && window.user_id) {
                    AndroidApp.saveUserId(window.user_id.toString());
                }
                
                // یا از متغیرهای سراسری دیگر
                if (typeof window.userInfo !== 'undefined' && window.userInfo && window.userInfo.id) {
                    AndroidApp.saveUserId(window.userInfo.id.toString());
                }
            })();
        """.trimIndent(), null)
    }
    
    /**
     * مخفی کردن logo در وب‌سایت
     */
    private fun hideWebsiteLogo() {
        // Each selector hit is hidden only if it is an img or contains one, so broad patterns like
        // [class*="logo"] leave text-only elements visible. A header is hidden entirely only when
        // it holds a logo image, has at most two children, and every child is an img or wraps a
        // logo image.
        val cssJs = """
            javascript:(function() {
                // Hide logo in header/navbar
                var selectors = [
                    'header .logo',
                    'header img[src*="logo"]',
                    '.navbar .logo',
                    '.navbar img[src*="logo"]',
                    '.header-logo',
                    '.site-logo',
                    'header .brand',
                    '.top-bar .logo',
                    'nav .logo',
                    'nav img[src*="logo"]',
                    '.main-header img',
                    'header > img',
                    '.logo-container',
                    '[class*="logo"]',
                    '[id*="logo"]'
                ];
                
                selectors.forEach(function(selector) {
                    var elements = document.querySelectorAll(selector);
                    elements.forEach(function(el) {
                        if (el.tagName === 'IMG' || el.querySelector('img')) {
                            el.style.display = 'none';
                        }
                    });
                });
                
                // Also hide entire header if it only contains logo
                var headers = document.querySelectorAll('header');
                headers.forEach(function(header) {
                    var imgs = header.querySelectorAll('img[src*="logo"]');
                    if (imgs.length > 0 && header.children.length <= 2) {
                        var hasOtherContent = false;
                        for (var i = 0; i < header.children.length; i++) {
                            if (header.children[i].tagName !== 'IMG' && 
                                !header.children[i].querySelector('img[src*="logo"]')) {
                                hasOtherContent = true;
                                break;
                            }
                        }
                        if (!hasOtherContent) {
                            header.style.display = 'none';
                        }
                    }
                });
            })();
        """.trimIndent()
        webView.evaluateJavascript(cssJs, null)
    }
    
    private fun removeHorizontalScroll() {
        // Appends a new style element on every page finish; !important overrides the page's own
        // overflow and width rules, and documentElement is the target when the page has no head.
        val js = """
            javascript:(function() {
                var style = document.createElement('style');
                style.textContent = 'html, body { overflow-x: hidden !important; max-width: 100vw !important; }';
                (document.head || document.documentElement).appendChild(style);
            })();
        """.trimIndent()
        webView.evaluateJavascript(js, null)
    }
    
    override fun onBackPressed() {
        // While the offline screen is shown, back is consumed and does nothing, so the activity
        // stays open behind it.
        val isOffline = noConnectionView.visibility == View.VISIBLE
        if (isOffline) {
            return // Do not exit app when offline
        }

        // Otherwise back walks the WebView history first and only closes the activity when there
        // is none left.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
    
    private fun setupNetworkMonitoring() {
        networkMonitor = NetworkMonitor(this)

        // Observe network state changes
        networkMonitor.observe(this) { isConnected ->
            if (isConnected) {
                // Connection restored
                if (noConnectionView.visibility == View.VISIBLE) {
                    // Runs only when the offline screen was showing, so a connection change during
                    // normal browsing does not reload anything. The start page is loaded fresh
                    // instead of reloading, whereas a lost connection always switches to the
                    // offline screen.
                    noConnectionView.visibility = View.GONE
                    webView.visibility = View.VISIBLE
                    webView.loadUrl("$WEBSITE_URL?src=app")
                    Toast.makeText(
                        this@MainActivity,
                        "اتصال به اینترنت برقرار شد ✓",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } else {
                // Connection lost
                showNoConnectionScreen()
            }
        }

        // Retry button
        retryButton.setOnClickListener {
            // Retry reloads whatever page the WebView last held, but only when networkMonitor
            // reports a connection; otherwise a toast is shown and the offline screen stays.
            if (isNetworkAvailable()) {
                noConnectionView.visibility = View.GONE
                webView.visibility = View.VISIBLE
                webView.reload()
            } else {
                Toast.makeText(
                    this@MainActivity,
                    "هنوز اتصال به اینترنت برقرار نشده",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * در صورت وجود اتصال سایت لود می‌شود، وگرنه صفحهٔ عدم اتصال نمایش داده می‌شود.
     */
    private fun checkConnectionAndLoad() {
        if (isNetworkAvailable()) {
            webView.loadUrl("$WEBSITE_URL?src=app")
        } else {
            showNoConnectionScreen()
        }
    }
    
    private fun showNoConnectionScreen() {
        // Swaps the WebView for the offline view and also hides the loading bar so it does not
        // stay on top of that view.
        webView.visibility = View.GONE
        noConnectionView.visibility = View.VISIBLE
        topLoadingBar.visibility = View.GONE
    }
    
    private fun isNetworkAvailable(): Boolean {
        return networkMonitor.isNetworkAvailable()
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Stops the monitoring started in setupNetworkMonitoring so no callbacks reach this
        // destroyed activity.
        networkMonitor.stopMonitoring()
    }
    
    /**
     * Check app version and open the force update screen if required
     */
    private fun checkAppVersion() {
        // Runs in lifecycleScope, so it is cancelled when the activity is destroyed; the network
        // request runs on Dispatchers.IO while the result is handled back on the main thread.
        lifecycleScope.launch {
            try {
                val versionInfo = withContext(Dispatchers.IO) {
                    fetchVersionInfo()
                }
                
                if (versionInfo.forceUpdate) {
                    // Show force update activity immediately
                    val intent = Intent(this@MainActivity, ForceUpdateActivity::class.java)
                    // finish() removes this activity, so pressing back on the update screen does
                    // not return to the website.
                    startActivity(intent)
                    finish()
                }
            } catch (e: Exception) {
                // Any failure is only logged and the already loading website stays usable.
                Log.e("MainActivity", "Error checking app version", e)
                // Continue loading normally if version check fails
            }
        }
    }
    
    /**
     * Carries only the force flag; every failure path in fetchVersionInfo and parseVersionResponse
     * returns false, so errors never force an update.
     */
    data class VersionCheckResult(
        val forceUpdate: Boolean
    )
    
    private fun fetchVersionInfo(): VersionCheckResult {
        val currentVersion = try {
            // The installed versionName goes into the check query; if the lookup throws, 1.0.0 is
            // sent instead.
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: Exception) {
            "1.0.0"
        }
        
        var connection: HttpURLConnection? = null
        return try {
            val url = URL("$WEBSITE_URL/api/app-version/check?version=$currentVersion")
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            // 5 s connect and 5 s read limits keep an unresponsive server from holding the IO
            // thread for long.
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            
            // Only HTTP 200 is parsed; any other status code is treated as no forced update.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                // use closes the reader, and with it the response stream, once the whole body has
                // been read as text.
                val response = reader.use { it.readText() }
                
                parseVersionResponse(response)
            } else {
                VersionCheckResult(false)
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "Error fetching version info", e)
            VersionCheckResult(false)
        } finally {
            // Runs after success, a non-200 status or an exception, releasing the connection in
            // every case.
            connection?.disconnect()
        }
    }
    
    private fun parseVersionResponse(jsonString: String): VersionCheckResult {
        return try {
            val json = JSONObject(jsonString)
            
            VersionCheckResult(
                forceUpdate = json.optBoolean("force_update", false)
            )
        } catch (e: Exception) {
            Log.e("MainActivity", "Error parsing version response", e)
            VersionCheckResult(false)
        }
    }
}
