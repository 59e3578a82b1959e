/*
 * Exposes UserPreferences to page JavaScript through a WebView bridge, passing ids as strings in
 * both directions. Methods marked @JavascriptInterface are called on a WebView background thread,
 * not the UI thread.
 */
package ir.brivivio.app

import android.content.Context
import android.webkit.JavascriptInterface

class WebAppInterface(private val context: Context) {
    
    private val userPrefs = UserPreferences(context)
    
    @JavascriptInterface
    fun saveUserId(userId: String) {
        try {
            // "12" is saved as 12, while "abc", "0" and "-5" are only logged and change nothing.
            val id = userId.toIntOrNull()
            if (id != null && id > 0) {
                userPrefs.saveUserId(id)
                android.util.Log.d("WebAppInterface", "User ID saved: $id")
            } else {
                android.util.Log.w("WebAppInterface", "Invalid user ID: $userId")
            }
        } catch (e: Exception) {
            android.util.Log.e("WebAppInterface", "Error saving user ID", e)
        }
    }
    
    @JavascriptInterface
    fun getUserId(): String {
        // Returns an empty string when there is no valid login, since the bridge hands JavaScript
        // a string.
        return userPrefs.getUserId()?.toString() ?: ""
    }
    
    @JavascriptInterface
    fun isLoggedIn(): Boolean {
        return userPrefs.isLoggedIn()
    }
    
    @JavascriptInterface
    fun logout() {
        userPrefs.logout()
        android.util.Log.d("WebAppInterface", "User logged out")
    }
}
