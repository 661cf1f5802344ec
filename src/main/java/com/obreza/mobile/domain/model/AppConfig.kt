/*
 * loginUrl joins baseUrl and loginPath directly with no separator added, and homeUrl is baseUrl
 * itself.
 */
package com.obreza.mobile.domain.model

data class AppConfig(
    val baseUrl: String,
    val loginPath: String,
    val allowedHost: String
) {
    val loginUrl: String
        get() = baseUrl + loginPath

    val homeUrl: String
        get() = baseUrl
}
