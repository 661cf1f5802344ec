/*
 * Pulls a bearer token out of a WebView page's local and session storage and passes it to
 * AuthTokenProvider. A WebView can be bound ahead of time and is held weakly. extractAndCache runs
 * on the main thread, evaluates the script, unwraps the JSON-encoded result and caches the token,
 * or null, before calling the completion callback. The callback runs on every path, including when
 * no WebView is available.
 */
package com.obreza.mobile.fcm.token

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import java.lang.ref.WeakReference

object WebViewJwtExtractor {

    /**
     * Held weakly so the bound WebView can still be garbage collected. It is used only when
     * extractAndCache is given no view.
     */
    private var webViewRef: WeakReference<WebView>? = null
    /**
     * WebView must be used from the main thread, so all extraction work is posted here.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Searches local and session storage of the page for a JWT and returns it, or null.
    private const val EXTRACTION_SCRIPT = """
        (function() {
            var JWT_REGEX = /eyJ[A-Za-z0-9_-]+\.eyJ[A-Za-z0-9_-]+\.[A-Za-z0-9_-]+/;

            function normalize(value) {
                if (!value) return null;
                var token = String(value).replace(/^Bearer\s+/i, '').replace(/^"/, '').replace(/"$/, '');
                if (token.indexOf('eyJ') === 0) return token;
                var match = token.match(JWT_REGEX);
                if (match) return match[0];
                try {
                    var parsed = JSON.parse(value);
                    if (parsed && parsed.access_token) return parsed.access_token;
                    if (parsed && parsed.accessToken) return parsed.accessToken;
                    if (parsed && parsed.token) return parsed.token;
                    match = JSON.stringify(parsed).match(JWT_REGEX);
                    if (match) return match[0];
                } catch (e) {}
                return null;
            }

            var storageKeys = [
                'obreza-access-token',
                'obreza-refresh-token'
            ];
            var storages = [window.localStorage, window.sessionStorage];

            for (var s = 0; s < storages.length; s++) {
                var storage = storages[s];
                if (!storage) continue;
                for (var j = 0; j < storageKeys.length; j++) {
                    var candidate = normalize(storage.getItem(storageKeys[j]));
                    if (candidate) return candidate;
                }
            }
            return null;
        })();
    """

    /**
     * A later call replaces the earlier binding.
     */
    fun bindWebView(webView: WebView) {
        webViewRef = WeakReference(webView)
    }

    fun extractAndCache(webView: WebView?, onComplete: () -> Unit) {
        mainHandler.post {
            val view = webView ?: webViewRef?.get()
            // With no passed or bound view, nothing is cached and onComplete still runs.
            if (view == null) {
                onComplete()
                return@post
            }

            // The script checks localStorage before sessionStorage, and each key in listed order,
            // returning the first value that normalize accepts.
            view.evaluateJavascript(EXTRACTION_SCRIPT) { rawResult ->
                val token = parseJsString(rawResult)
                // A null token is passed to the cache as well, so a failed lookup still reaches
                // AuthTokenProvider.
                AuthTokenProvider.cacheBearerToken(token)
                onComplete()
            }
        }
    }

    // Unwraps the JSON-encoded string returned by evaluateJavascript.
    private fun parseJsString(rawResult: String?): String? {
        // evaluateJavascript reports a JavaScript null as the text null, which is treated like an
        // empty result.
        if (rawResult.isNullOrBlank() || rawResult == "null") return null

        var decoded = rawResult.trim()
        // Example: the raw result "eyJa.eyJb.c" with surrounding quotes becomes eyJa.eyJb.c once
        // the two quote characters are cut off.
        if (decoded.length >= 2 && decoded.startsWith("\"") && decoded.endsWith("\"")) {
            decoded = decoded.substring(1, decoded.length - 1)
        }
        decoded = decoded
            .replace("\\\"", "\"")
            .replace("\\\\", "\\")

        // Anything not starting with eyJ is rejected, so stray storage values never reach the
        // cache.
        return if (decoded.startsWith("eyJ")) decoded else null
    }
}
