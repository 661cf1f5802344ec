/*
 * Receives calls from page JavaScript and forwards auth events: a non-blank token is cached and
 * handed to the registrar, login and logout go to the registrar, and script errors are logged.
 */
package com.obreza.mobile.fcm.token

import android.content.Context
import android.webkit.JavascriptInterface

/**
 * JavaScript interface injected into the WebView for auth context detection.
 */
internal class AuthBridge(private val appContext: Context) {

	@JavascriptInterface
	fun onAuthToken(token: String?) {
		// Null or blank tokens stop here, before reaching the cache or the registrar.
		if (token.isNullOrBlank()) {
			return
		}
		AuthTokenProvider.cacheBearerToken(token)
		DeviceTokenRegistrar.onAuthTokenAvailable(appContext, token)
	}

	@JavascriptInterface
	fun onLoginDetected(path: String?) {
		DeviceTokenRegistrar.onLoginDetected(appContext, null, path)
	}

	@JavascriptInterface
	fun onLogoutDetected(path: String?) {
		DeviceTokenRegistrar.onLogoutDetected(appContext)
	}

	@JavascriptInterface
	fun onBridgeError(message: String?) {
		DeviceTokenLogger.warn("Auth bridge JS error: ${message.orEmpty()}")
	}
}
