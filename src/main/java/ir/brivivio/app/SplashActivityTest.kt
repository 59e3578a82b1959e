package ir.brivivio.app

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

/**
 * Test Activity for Force Update
 * Use this to test force update screen without changing main flow
 */
class SplashActivityTest : AppCompatActivity() {
    
    private val SPLASH_DELAY = 2000L
    private val handler = Handler(Looper.getMainLooper())
    
    /**
     * Uses the same splash setup as SplashActivity but skips the server check and always opens
     * ForceUpdateActivity after SPLASH_DELAY.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // تنظیم پس‌زمینه تا وایت با اس کرین مطابقت داشته باشد
        window.setBackgroundDrawableResource(android.R.color.white)
        
        // نصب splash screen API قبل از super.onCreate
        val splashScreen = installSplashScreen()
        
        // installSplashScreen and the white background must come before super.onCreate, as in
        // SplashActivity.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        
        // اطمینان از اینکه splash screen به صورت نرم از بین می‌رود
        window.decorView.post {
            splashScreen.setKeepOnScreenCondition { false }
        }
        
        Log.d("SplashActivityTest", "Testing force update...")
        Toast.makeText(this, "تست آپدیت اجباری...", Toast.LENGTH_SHORT).show()
        
        // The post is removed in onDestroy, so closing this activity during the 2 s wait opens nothing.
        handler.postDelayed({
            Log.d("SplashActivityTest", "Going to ForceUpdateActivity for test")
            val intent = Intent(this, ForceUpdateActivity::class.java)
            // انتقال بدون انیمیشن برای حفظ splash screen
            startActivity(intent)
            overridePendingTransition(0, 0)
            finish()
            overridePendingTransition(0, 0)
        }, SPLASH_DELAY)
    }
    
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
