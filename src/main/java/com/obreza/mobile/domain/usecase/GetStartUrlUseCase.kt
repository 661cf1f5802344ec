/*
 * Returns the start URL that SessionRepository.getStartUrl derives from the login and home URLs,
 * adding no logic of its own.
 */
package com.obreza.mobile.domain.usecase

import com.obreza.mobile.domain.repository.SessionRepository

class GetStartUrlUseCase(
    private val sessionRepository: SessionRepository
) {

    operator fun invoke(loginUrl: String, homeUrl: String): String {
        return sessionRepository.getStartUrl(loginUrl, homeUrl)
    }
}
