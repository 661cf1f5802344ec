/*
 * Adapts SessionManager to SessionRepository by forwarding each call unchanged. clearSession is
 * not part of the interface, so this class does not expose it.
 */
package com.obreza.mobile.data.repository

import com.obreza.mobile.data.local.SessionManager
import com.obreza.mobile.domain.repository.SessionRepository

/**
 * Implementation of SessionRepository interface.
 * Wraps SessionManager.
 */
class SessionRepositoryImpl(
    private val sessionManager: SessionManager
) : SessionRepository {

    override fun isLoggedIn(): Boolean = sessionManager.isLoggedIn()

    override fun markLoggedIn() = sessionManager.markLoggedIn()

    override fun markLoggedOut() = sessionManager.markLoggedOut()

    /**
     * Returns homeUrl only when the login flag is set and cookies exist for the base URL.
     */
    override fun getStartUrl(loginUrl: String, homeUrl: String): String =
        sessionManager.getStartUrl(loginUrl, homeUrl)

    override fun persistCookies() = sessionManager.persistCookies()
}
