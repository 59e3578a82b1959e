/*
 * Runs a blocking screen that shows the installed version, asks the server for version details and
 * opens a download page when the button is tapped. onCreate binds the views, shows the local
 * version, then starts a coroutine that fetches JSON on the IO dispatcher and applies it on the
 * main thread. The shared downloadLink field is the only state linking the network result to the
 * button: it stays empty until updateUI runs, so a tap before then (or after a failed fetch) goes
 * to the fallback page.
 */
package ir.brivivio.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * صفحه اجباری آپدیت
 */
class ForceUpdateActivity : AppCompatActivity() {

    /**
     * Lateinit views are assigned in initViews, so they must not be touched before it runs in
     * onCreate.
     */
    private lateinit var titleText: TextView
    private lateinit var messageText: TextView
    private lateinit var currentVersionText: TextView
    private lateinit var newVersionText: TextView
    private lateinit var updateButton: Button




    
    /**
     * Written only by updateUI; read by openDownloadLink when the button is tapped.
     */
    private var downloadLink: String = ""
    
    // آدرس سایت را اینجا تنظیم کنید
    private val WEBSITE_URL = "https://updates.example" // آدرس سایت خود را اینجا قرار دهید

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_force_update)

        // initViews must come first because showCurrentVersion and the fetch callbacks write into
        // the lateinit views.
        initViews()
        showCurrentVersion()
        fetchVersionInfo()
    }

    private fun initViews() {
        titleText = findViewById(R.id.titleText)
        messageText = findViewById(R.id.messageText)
        currentVersionText = findViewById(R.id.currentVersionText)
        newVersionText = findViewById(R.id.newVersionText)
        updateButton = findViewById(R.id.updateButton)


        updateButton.setOnClickListener {
            openDownloadLink()
        }
    }



    private fun showCurrentVersion() {
        // If the package lookup throws, the screen shows "1.0.0" instead.
        val currentVersion = try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: Exception) {
            "1.0.0"
        }
        currentVersionText.text = "نسخه فعلی: $currentVersion"
    }

    private fun fetchVersionInfo() {
        // استفاده از Coroutine برای درخواست در background thread
        lifecycleScope.launch {
            try {
                // The blocking HTTP call runs on the IO dispatcher, and the result comes back here
                // on the main thread, so updateUI can touch views directly.
                val versionInfo = withContext(Dispatchers.IO) {
                    fetchVersionFromServer()
                }
                updateUI(versionInfo)
            } catch (e: Exception) {
                // Any failure (network error, non-200 status, bad JSON) replaces the message with
                // the default update text plus the exception message, and downloadLink stays
                // empty.
                messageText.text = "برای ادامه استفاده از اپلیکیشن، لطفاً آن را آپدیت کنید.\nخطا در دریافت اطلاعات: ${e.message}"
                Log.e("ForceUpdateActivity", "Error fetching version info", e)
            }
        }
    }

    /**
     * Holds the server reply, one field per JSON key, with defaults for missing keys filled in by
     * parseVersionResponse.
     */
    data class VersionInfo(
        val success: Boolean,
        val minVersion: String,
        val latestVersion: String,
        val forceUpdate: Boolean,
        val needsUpdate: Boolean,
        val downloadLink: String,
        val message: String
    )

    private fun fetchVersionFromServer(): VersionInfo {
        val endpoint = "/api/app-version/check"
        val url = URL("$WEBSITE_URL$endpoint")
        val conn = url.openConnection() as HttpURLConnection
        var conn2: HttpURLConnection? = null
        return try {
            conn.requestMethod = "GET"
            conn.connectTimeout = 10000
            conn.readTimeout = 10000

            // خواندن نسخه فعلی برای ارسال به سرور
            val currentVersion = try {
                packageManager.getPackageInfo(packageName, 0).versionName
            } catch (e: Exception) { "1.0.0" }

            // درخواست دوم با پارامتر version
            val urlWithVersion = URL("$WEBSITE_URL$endpoint?version=$currentVersion")
            // The request that is actually sent carries the installed version as a query
            // parameter; for version 2.3.1 the URL ends in /api/app-version/check?version=2.3.1.
            conn2 = urlWithVersion.openConnection() as HttpURLConnection
            conn2.requestMethod = "GET"
            conn2.connectTimeout = 10000
            conn2.readTimeout = 10000

            // Reading responseCode performs the request; any status other than 200 becomes an
            // exception for fetchVersionInfo to catch.
            val code = conn2.responseCode
            if (code == HttpURLConnection.HTTP_OK) {
                val reader = BufferedReader(InputStreamReader(conn2.inputStream))
                val response = reader.use { it.readText() }
                parseVersionResponse(response)
            } else {
                throw Exception("HTTP Error: $code")
            }
        } finally {
            conn.disconnect()
            // conn2 is nullable because an exception before it is opened leaves it unset.
            conn2?.disconnect()
        }
    }

    private fun parseVersionResponse(jsonString: String): VersionInfo {
        // Throws JSONException if the body is not a JSON object, which fetchVersionInfo catches.
        val json = JSONObject(jsonString)

        // Missing keys fall back to defaults, so an empty object {} gives success false, both
        // versions "1.0.0", forceUpdate and needsUpdate false, and an empty link and message.
        return VersionInfo(
            success = json.optBoolean("success", false),
            minVersion = json.optString("min_version", "1.0.0"),
            latestVersion = json.optString("latest_version", "1.0.0"),
            forceUpdate = json.optBoolean("force_update", false),
            needsUpdate = json.optBoolean("needs_update", false),
            downloadLink = json.optString("download_link", ""),
            message = json.optString("message", "") // پیام دلخواه از سرور
        )
    }

    private fun updateUI(versionInfo: VersionInfo) {
        // نمایش فقط نسخه جدید
        newVersionText.text = "نسخه جدید: ${versionInfo.latestVersion}"
        
        // اگر پیام سرور خالی نبود، به جای پیام پیش‌فرض نمایش داده می‌شود
        if (versionInfo.message.isNotEmpty()) {
            // An empty server message leaves the current text unchanged.
            messageText.text = versionInfo.message
        }
        
        // ذخیره لینک دانلود برای استفاده بعدی
        downloadLink = versionInfo.downloadLink
        
        Log.d("ForceUpdateActivity", "Download link received: $downloadLink")
    }

    private fun openDownloadLink() {
        Log.d("ForceUpdateActivity", "openDownloadLink called with: $downloadLink")
        
        // An empty link skips straight to the fallback download page.
        if (downloadLink.isNotEmpty()) {
            try {
                val url = if (downloadLink.startsWith("http://") || downloadLink.startsWith("https://")) {
                    Log.d("ForceUpdateActivity", "لینک کامل است: $downloadLink")
                    downloadLink
                } else {
                    // اگر لینک نسبی است، با آدرس سایت ترکیب کنید
                    val fullUrl = "$WEBSITE_URL/$downloadLink"
                    Log.d("ForceUpdateActivity", "لینک نسبی بود، تبدیل شد به: $fullUrl")
                    fullUrl
                }
                
                Log.d("ForceUpdateActivity", "باز کردن URL: $url")
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
            } catch (e: Exception) {
                Log.e("ForceUpdateActivity", "خطا در باز کردن لینک: ${e.message}", e)
                // در صورت خطا، از لینک جایگزین استفاده کنید
                val fallbackUrl = "$WEBSITE_URL/app/download"
                Log.d("ForceUpdateActivity", "استفاده از لینک جایگزین: $fallbackUrl")
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl))
                startActivity(intent)
            }
        } else {
            // اگر لینک دانلود وجود ندارد، به صفحه دانلود سایت بروید
            val fallbackUrl = "$WEBSITE_URL/app/download"
            Log.d("ForceUpdateActivity", "لینک خالی بود، استفاده از: $fallbackUrl")
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl))
            startActivity(intent)
        }
    }

    // جلوگیری از بازگشت
    override fun onBackPressed() {
        // هیچ کاری انجام نمی‌شود تا کاربر نتواند بازگردد
    }
}
