/*
 * Shows the splash layout, asks a server endpoint about the installed version name, and after a
 * fixed delay opens ForceUpdateActivity when the reply's force_update flag is true, or
 * MainActivity otherwise. The check runs in a lifecycleScope coroutine. It reads the version on
 * the main thread, then calls fetchVersionFromServer on the IO dispatcher, which uses
 * parseVersionResponse to build a VersionInfo. Navigation is posted through one shared main-looper
 * handler, and onDestroy removes its pending callbacks. Any failure other than cancellation shows
 * a toast and falls back to MainActivity after the same delay.
 */
package ir.brivivio.app

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SplashActivity : AppCompatActivity() {
    
    /**
     * Delay in milliseconds, counted from when the check finishes on both the success and error
     * paths, so the total splash time is network time plus 2 s.
     */
    private val SPLASH_DELAY = 2000L
    private val WEBSITE_URL = "https://portal.example"
    private var checkCompleted = false
    /**
     * Bound to the main looper so the posted navigation runs on the UI thread; every post goes
     * through this one handler so onDestroy can drop them all with a single call.
     */
    private val handler = Handler(Looper.getMainLooper())
    
    override fun onCreate(savedInstanceState: Bundle?) {
        android.util.Log.d("SplashActivity", "========================================")
        android.util.Log.d("SplashActivity", "SplashActivity onCreate شروع شد")
        android.util.Log.d("SplashActivity", "========================================")
        
        // تنظیم پس‌زمینه تا وایت با اس کرین مطابقت داشته باشد
        window.setBackgroundDrawableResource(android.R.color.white)
        
        // نصب splash screen API قبل از super.onCreate
        val splashScreen = installSplashScreen()
        
        super.onCreate(savedInstanceState)
        
        setContentView(R.layout.activity_splash)
        
        // اطمینان از اینکه splash screen به صورت نرم از بین می‌رود
        window.decorView.post {
            // Set inside a post so it runs after the view is attached; returning false lets the
            // system splash leave at its first check instead of being held until navigation.
            splashScreen.setKeepOnScreenCondition { false }
        }
        
        android.util.Log.d("SplashActivity", "Content view set شده، حالا شروع چک آپدیت")
        
        // Called after setContentView so the splash layout is already shown while the request is
        // in flight.
        checkForUpdates()
    }
    
    override fun onDestroy() {
        // A null token removes every pending callback, so a destroyed splash never starts the next
        // activity or calls finish 2 s later.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
    
    private fun checkForUpdates() {
        // Tied to lifecycleScope, so the coroutine is cancelled if the activity is destroyed
        // before the check returns; the delayed posts below are removed in onDestroy.
        lifecycleScope.launch {
            try {
                val currentVersion = getCurrentVersion()
                android.util.Log.d("SplashActivity", "Current version: $currentVersion")
                
                // Network I/O is not allowed on the main thread; the coroutine suspends here and
                // resumes on the main thread with the result.
                val versionInfo = withContext(Dispatchers.IO) {
                    fetchVersionFromServer(currentVersion)
                }
                
                android.util.Log.d("SplashActivity", "Version info received: forceUpdate=${versionInfo.forceUpdate}, needsUpdate=${versionInfo.needsUpdate}")
                
                // با یک تاخیر کوتاه، به مرحله بعدی برو
                handler.postDelayed({
                    // Only forceUpdate chooses the route; needsUpdate is just logged.
                    if (versionInfo.forceUpdate) {
                        android.util.Log.d("SplashActivity", "Going to ForceUpdateActivity")
                        goToForceUpdate(versionInfo)
                    } else {
                        android.util.Log.d("SplashActivity", "Going to MainActivity")
                        goToMain()
                    }
                }, SPLASH_DELAY)
                
            } catch (e: CancellationException) {
                // Rethrown so that cancellation when the activity is destroyed is not handled as
                // an error, which would show a toast and post navigation.
                throw e
            } catch (e: Exception) {
                // Reached on a non-200 status, a connect or read timeout, or a reply that is not a
                // JSON object.
                android.util.Log.e("SplashActivity", "Error checking for updates", e)
                // نمایش خطا روی صفحه
                android.widget.Toast.makeText(this@SplashActivity, "خطا: ${e.message}", android.widget.Toast.LENGTH_LONG).show()
                
                // در صورت خطا، به صورت عادی به MainActivity برو
                handler.postDelayed({
                    goToMain()
                }, SPLASH_DELAY)
            }
        }
    }
    
    private fun getCurrentVersion(): String {
        return try {
            // versionName may be null, and lookup may throw; both cases report "1.0.0".
            packageManager.getPackageInfo(packageName, 0).versionName ?: "1.0.0"
        } catch (e: Exception) {
            "1.0.0"
        }
    }
    
    private fun fetchVersionFromServer(currentVersion: String): VersionInfo {
        // For installed version 2.3.1 the query part becomes version=2.3.1, inserted as is.
        val urlString = "$WEBSITE_URL/api/app-version/check?version=$currentVersion"
        
        android.util.Log.d("SplashActivity", "=== در حال ارسال درخواست به سرور ===")
        android.util.Log.d("SplashActivity", "URL: $urlString")
        
        val url = URL(urlString)
        val connection = url.openConnection() as HttpURLConnection
        
        try {
            connection.requestMethod = "GET"
            // Each limit is 10 s, so a slow server can take about 20 s to fail, and the 2 s delay
            // comes after that.
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            
            android.util.Log.d("SplashActivity", "در حال اتصال به سرور...")
            // Reading responseCode is what sends the request; a connection failure throws here and
            // goes to the catch below.
            val responseCode = connection.responseCode
            android.util.Log.d("SplashActivity", "Response Code: $responseCode")
            
            // Only 200 counts as success; any other code throws, which sends the user to
            // MainActivity.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                // use closes the reader and its stream even if readText throws.
                val response = reader.use { it.readText() }
                android.util.Log.d("SplashActivity", "=== پاسخ خام از سرور ===")
                android.util.Log.d("SplashActivity", response)
                android.util.Log.d("SplashActivity", "=== پایان پاسخ خام ===")
                
                val versionInfo = parseVersionResponse(response)
                android.util.Log.d("SplashActivity", "=== مقادیر پارس شده ===")
                android.util.Log.d("SplashActivity", "success: ${versionInfo.success}")
                android.util.Log.d("SplashActivity", "minVersion: ${versionInfo.minVersion}")
                android.util.Log.d("SplashActivity", "latestVersion: ${versionInfo.latestVersion}")
                android.util.Log.d("SplashActivity", "forceUpdate: ${versionInfo.forceUpdate}")
                android.util.Log.d("SplashActivity", "needsUpdate: ${versionInfo.needsUpdate}")
                android.util.Log.d("SplashActivity", "downloadLink: ${versionInfo.downloadLink}")
                android.util.Log.d("SplashActivity", "message: ${versionInfo.message}")
                android.util.Log.d("SplashActivity", "=== پایان مقادیر پارس شده ===")
                
                return versionInfo
            } else {
                android.util.Log.e("SplashActivity", "❌ HTTP Error: $responseCode")
                throw Exception("HTTP Error: $responseCode")
            }
        } catch (e: Exception) {
            android.util.Log.e("SplashActivity", "❌ Exception in fetchVersionFromServer", e)
            // Rethrown after logging so the caller's catch handles it; the finally block still
            // runs.
            throw e
        } finally {
            // Runs on the success, HTTP-error and exception paths alike.
            connection.disconnect()
        }
    }
    
    private fun parseVersionResponse(jsonString: String): VersionInfo {
        // The constructor throws if the text is not a JSON object; the opt calls fill in defaults
        // for missing keys, so {"force_update":true} gives forceUpdate true, minVersion "1.0.0"
        // and an empty downloadLink.
        val json = JSONObject(jsonString)
        return VersionInfo(
            success = json.optBoolean("success", false),
            minVersion = json.optString("min_version", "1.0.0"),
            latestVersion = json.optString("latest_version", "1.0.0"),
            forceUpdate = json.optBoolean("force_update", false),
            needsUpdate = json.optBoolean("needs_update", false),
            downloadLink = json.optString("download_link", ""),
            message = json.optString("message", "")
        )
    }
    
    private fun goToForceUpdate(versionInfo: VersionInfo) {
        val intent = Intent(this, ForceUpdateActivity::class.java)
        // انتقال بدون انیمیشن برای حفظ splash screen
        startActivity(intent)
        // Called both after startActivity and after finish, so both the enter and the exit
        // animations are suppressed.
        overridePendingTransition(0, 0)
        // Removes the splash from the back stack, so Back on the next screen does not return here.
        finish()
        overridePendingTransition(0, 0)
    }
    
    private fun goToMain() {
        val intent = Intent(this, MainActivity::class.java)
        // انتقال بدون انیمیشن برای حفظ splash screen
        startActivity(intent)
        overridePendingTransition(0, 0)
        finish()
        overridePendingTransition(0, 0)
    }
    
    /**
     * Holds the parsed reply; in this file only forceUpdate affects control flow, and the other
     * fields are only logged.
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
}
