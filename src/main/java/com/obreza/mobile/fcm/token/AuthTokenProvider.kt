/*
 * Finds a bearer token for device-token calls by trying three sources in order: a value cached
 * from the page bridge, then a cookie whose name matches a known token name, then any JWT-shaped
 * text in the URL-decoded cookie string. The cache is volatile because it may be written and read
 * on different threads.
 */
package com.obreza.mobile.fcm.token

import android.webkit.CookieManager
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/**
 * Safely reads the technician JWT required for device-token API calls.
 */
internal object AuthTokenProvider {

	private val JWT_COOKIE_NAMES = setOf(
		"access_token",
		"accessToken",
		"token",
		"jwt",
		"Authorization",
		"authorization",
		"auth_token",
		"authToken",
	)

	/**
	 * Matches a compact JWT: three base64url segments separated by dots, with the first two
	 * beginning "eyJ".
	 */
	private val JWT_PATTERN = Regex("""eyJ[A-Za-z0-9_-]+\.eyJ[A-Za-z0-9_-]+\.[A-Za-z0-9_-]+""")

	@Volatile
	private var cachedBearerToken: String? = null

	private fun decode(value: String): String {
		return try {
			URLDecoder.decode(value, StandardCharsets.UTF_8.name())
		} catch (_: Exception) {
			value
		}
	}

	private fun parseCookiePairs(rawCookies: String): List<Pair<String, String>> {
		return rawCookies.split(";").mapNotNull { segment ->
			val trimmed = segment.trim()
			val separatorIndex = trimmed.indexOf('=')
			// Segments with no '=' or with an empty name (index 0) are skipped; only the first '='
			// splits, so a value may itself contain '='.
			if (separatorIndex <= 0) {
				null
			} else {
				Pair(
					trimmed.substring(0, separatorIndex).trim(),
					trimmed.substring(separatorIndex + 1).trim(),
				)
			}
		}
	}

	fun cacheBearerToken(token: String?) {
		// Strips a leading "Bearer " so the cache holds the bare token; a blank result leaves the
		// previous cached value in place.
		val normalized = token?.removePrefix("Bearer ")?.trim()
		if (!normalized.isNullOrBlank()) {
			cachedBearerToken = normalized
		}
	}

	fun clearCachedBearerToken() {
		cachedBearerToken = null
	}

	fun getBearerToken(): String? {
		cachedBearerToken?.takeIf { it.isNotBlank() }?.let { return it }

		val cookie = CookieManager.getInstance().getCookie("https://portal.service-app.example")
			?: return null

		parseCookiePairs(cookie).forEach { pair ->
			if (JWT_COOKIE_NAMES.any { pair.first.equals(it, ignoreCase = true) }) {
				val decoded = decode(pair.second).removePrefix("Bearer ").trim()
				if (decoded.isNotBlank()) {
					return decoded
				}
			}
		}

		val decodedCookie = decode(cookie)
		return JWT_PATTERN.find(decodedCookie)?.value
	}
}
