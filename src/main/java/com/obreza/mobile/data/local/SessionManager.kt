package com.obreza.mobile.data.local

import android.content.Context
import android.content.SharedPreferences
import android.webkit.CookieManager
import androidx.core.content.edit
import com.obreza.mobile.util.AppConstants

/**
 * Manages session persistence using SharedPreferences.
 *
 * Responsibilities:
 * - Store/retrieve login state
 * - Persist session across app restarts
 * - Manage cookies through CookieManager
 */
class SessionManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val PREFS_NAME = "obreza_session"
        private const val KEY_IS_LOGGED_IN = "is_logged_in"
    }

    /**
     * Check if user is currently logged in.
     */
    fun isLoggedIn(): Boolean = prefs.getBoolean(KEY_IS_LOGGED_IN, false)

    /**
     * Mark user as logged in and persist cookies.
     */
    fun markLoggedIn() {
        prefs.edit { putBoolean(KEY_IS_LOGGED_IN, true) }
        persistCookies()
    }

    /**
     * Mark user as logged out.
     */
    fun markLoggedOut() {
        // Only clears the flag; WebView cookies stay until clearSession.
        prefs.edit { putBoolean(KEY_IS_LOGGED_IN, false) }
    }

    /**
     * Clear all session data and WebView cookies.
     */
    fun clearSession() {
        // Removes every key, so isLoggedIn reads false afterwards.
        prefs.edit { clear() }
        CookieManager.getInstance().apply {
            // A null callback means there is no notice when removal ends; flush then persists the
            // empty store.
            removeAllCookies(null)
            flush()
        }
    }

    /**
     * Get start URL based on login status.
     * If logged in with valid cookies, go to home. Otherwise, login.
     */
    fun getStartUrl(loginUrl: String, homeUrl: String): String =
        if (isLoggedIn() && hasValidCookies()) homeUrl else loginUrl

    private fun hasValidCookies(): Boolean {
        // Checks the cookies of the portal the app loads.
        val cookie = CookieManager.getInstance().getCookie(AppConstants.appConfig.baseUrl)
        // Null (no cookies stored) and blank both count as no session.
        return !cookie.isNullOrBlank()
    }

    /**
     * Flush cookies to persistent storage.
     */
    fun persistCookies() {
        CookieManager.getInstance().flush()
    }
}
