/*
 * Exposes an AuthBridge to page JavaScript under a fixed interface name and runs a script that
 * watches localStorage for a JWT and reports token, login and logout changes through the bridge. A
 * window flag stops repeated injection from installing the watcher twice. The script checks again
 * after history pushState, replaceState and popstate, so client-side route changes are noticed
 * without a page reload.
 */
package com.obreza.mobile.fcm.token

import android.webkit.WebView

/**
 * Attaches JavaScript bridge + login/logout watcher that survives SPA navigation.
 */
internal object AuthWatcherInjector {

	const val JS_INTERFACE_NAME = "ObrezaAuth"

	/**
	 * The page counts as logged in when a token is present and the path does not start with
	 * /login. Only changes are reported, and logout clears lastToken so the same token is sent
	 * again at the next login. Checks run 500 ms after navigation and 800 ms after install, and
	 * any error is passed to onBridgeError.
	 */
	private const val WATCHER_SCRIPT = """
        (function() {
            if (window.__obrezaAuthWatcherInstalled) return;
            window.__obrezaAuthWatcherInstalled = true;

            var JWT_REGEX = /eyJ[A-Za-z0-9_-]+\.eyJ[A-Za-z0-9_-]+\.[A-Za-z0-9_-]+/;

            function findTokenInStorage() {
                var keys = ['obreza-access-token', 'obreza-refresh-token'];
                for (var i = 0; i < keys.length; i++) {
                    var value = window.localStorage.getItem(keys[i]);
                    if (!value) continue;
                    if (value.indexOf('eyJ') === 0) return value;
                    var match = String(value).match(JWT_REGEX);
                    if (match) return match[0];
                }
                return null;
            }

            function currentPath() {
                return window.location.pathname || '/';
            }

            function isLoginPath(path) {
                return path.indexOf('/login') === 0;
            }

            var lastToken = null;
            var wasLoggedIn = false;

            function reportAuthState() {
                try {
                    var path = currentPath();
                    var token = findTokenInStorage();
                    var isLoggedIn = !!(token && !isLoginPath(path));

                    if (token && token !== lastToken) {
                        lastToken = token;
                        ObrezaAuth.onAuthToken(token);
                    }

                    if (isLoggedIn && !wasLoggedIn) {
                        wasLoggedIn = true;
                        ObrezaAuth.onLoginDetected(path);
                    } else if (!isLoggedIn && wasLoggedIn) {
                        wasLoggedIn = false;
                        lastToken = null;
                        ObrezaAuth.onLogoutDetected(path);
                    }
                } catch (e) {
                    try { ObrezaAuth.onBridgeError(String(e)); } catch (ignored) {}
                }
            }

            function hookHistory() {
                function wrap(original) {
                    return function() {
                        var result = original.apply(this, arguments);
                        setTimeout(reportAuthState, 500);
                        return result;
                    };
                }
                history.pushState = wrap(history.pushState);
                history.replaceState = wrap(history.replaceState);
                window.addEventListener('popstate', function() {
                    setTimeout(reportAuthState, 500);
                });
            }

            hookHistory();
            setTimeout(reportAuthState, 800);
        })();
    """

	fun attachToWebView(webView: WebView, authBridge: AuthBridge) {
		// Removing first means a new AuthBridge replaces any bridge already registered under this
		// name instead of sitting beside it.
		webView.removeJavascriptInterface(JS_INTERFACE_NAME)
		webView.addJavascriptInterface(authBridge, JS_INTERFACE_NAME)
	}

	fun inject(webView: WebView) {
		// The script calls ObrezaAuth directly, so the bridge must be attached before this
		// page loaded; otherwise every call fails inside the catch.
		webView.evaluateJavascript(WATCHER_SCRIPT, null)
	}
}
