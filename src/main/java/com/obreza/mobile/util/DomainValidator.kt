/*
 * Decides from a URL's parsed host, scheme and path whether it belongs to the panel, should leave
 * the app, or may be downloaded. Each check parses the URL on its own with Uri.parse, and every
 * check except isExternalScheme turns any exception into false.
 */
package com.obreza.mobile.util

import android.net.Uri

object DomainValidator {

    fun isAllowedUrl(url: String, allowedHost: String): Boolean {
        return try {
            val uri = Uri.parse(url)
            val host = uri.host ?: return false
            val scheme = uri.scheme?.lowercase()
            if (scheme != "https") return false
            // Matches the exact host or any subdomain of it. The leading dot means a host that
            // only ends with the same letters, with no dot boundary, does not match. Hosts are
            // compared as parsed, without lowercasing, unlike isObrezaDomain.
            host == allowedHost || host.endsWith(".$allowedHost")
        } catch (e: Exception) {
            false
        }
    }

    fun isExternalScheme(url: String): Boolean {
        val scheme = Uri.parse(url).scheme?.lowercase()
        return scheme in EXTERNAL_SCHEMES
    }

    fun isLoginPath(url: String, loginPath: String): Boolean {
        return try {
            val path = Uri.parse(url).path
            path?.startsWith(loginPath) == true
        } catch (e: Exception) {
            false
        }
    }

    fun isObrezaDomain(url: String): Boolean {
        return try {
            val host = Uri.parse(url).host?.lowercase()
            host == ROOT_DOMAIN || host?.endsWith(".$ROOT_DOMAIN") == true
        } catch (e: Exception) {
            false
        }
    }

    fun canDownloadFrom(url: String, allowedHost: String): Boolean {
        return isAllowedUrl(url, allowedHost) || isObrezaDomain(url)
    }

    private const val ROOT_DOMAIN = "serviceportal.example"

    private val EXTERNAL_SCHEMES = setOf(
        "tel", "mailto", "geo", "whatsapp", "tg", "telegram",
        "vnd.youtube", "market", "intent"
    )
}
