/*
 * Stores the signed-in user's id and name in a private SharedPreferences file, and setting an id
 * also raises the logged-in flag. Every write uses apply, so it is visible in memory at once and
 * written to disk in the background.
 */
package ir.brivivio.app

import android.content.Context
import android.content.SharedPreferences

class UserPreferences(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    
    companion object {
        private const val PREF_NAME = "brivivio_user_prefs"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USER_NAME = "user_name"
        private const val KEY_IS_LOGGED_IN = "is_logged_in"
    }
    
    fun saveUserId(userId: Int) {
        prefs.edit().apply {
            putInt(KEY_USER_ID, userId)
            putBoolean(KEY_IS_LOGGED_IN, true)
            apply()
        }
    }
    
    fun getUserId(): Int? {
        return if (isLoggedIn()) {
            val id = prefs.getInt(KEY_USER_ID, -1)
            // The -1 default makes a missing key return null, and a stored 0 or negative id is
            // also treated as absent.
            if (id > 0) id else null
        } else {
            null
        }
    }
    
    fun saveUserName(name: String) {
        prefs.edit().putString(KEY_USER_NAME, name).apply()
    }
    
    fun getUserName(): String? {
        return prefs.getString(KEY_USER_NAME, null)
    }
    
    fun isLoggedIn(): Boolean {
        return prefs.getBoolean(KEY_IS_LOGGED_IN, false)
    }
    
    fun logout() {
        // Clears every key, including the name and the flag, so getUserId returns null afterward.
        prefs.edit().clear().apply()
    }
}
