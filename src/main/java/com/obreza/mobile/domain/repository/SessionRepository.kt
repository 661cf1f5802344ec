package com.obreza.mobile.domain.repository

/**
 * Repository interface for session management operations.
 */
interface SessionRepository {
    /**
     * Checks if user is logged in.
     * @return true if user session is valid
     */
    fun isLoggedIn(): Boolean

    /**
     * Marks user as logged in.
     */
    fun markLoggedIn()

    /**
     * Marks user as logged out.
     */
    fun markLoggedOut()

    /**
     * Gets the appropriate start URL based on session state.
     * @param loginUrl The login page URL
     * @param homeUrl The home page URL
     * @return homeUrl if logged in with valid cookies, loginUrl otherwise
     */
    fun getStartUrl(loginUrl: String, homeUrl: String): String

    /**
     * Flushes cookies to persistent storage.
     */
    fun persistCookies()
}
