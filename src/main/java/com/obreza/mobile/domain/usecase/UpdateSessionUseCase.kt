/*
 * Maps navigation events onto SessionRepository: an authenticated page marks the session logged in
 * and persists cookies, while a login page or a logout marks it logged out.
 */
package com.obreza.mobile.domain.usecase

import com.obreza.mobile.domain.repository.SessionRepository

class UpdateSessionUseCase(
    private val sessionRepository: SessionRepository
) {

    fun onAuthenticatedPageVisited() {
        sessionRepository.markLoggedIn()
        sessionRepository.persistCookies()
    }

    fun onLoginPageVisited() {
        sessionRepository.markLoggedOut()
    }

    fun onLogout() {
        sessionRepository.markLoggedOut()
    }
}
