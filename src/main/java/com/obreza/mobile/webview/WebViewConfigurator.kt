package com.obreza.mobile.webview

import android.annotation.SuppressLint
import android.webkit.WebView

/**
 * The WebView settings the app needs: JavaScript for the injected scripts and the ObrezaAuth and
 * ObrezaAndroid bridges, DOM storage for the tokens those scripts read, and geolocation for the
 * page's location prompts.
 */
object WebViewConfigurator {

    @SuppressLint("SetJavaScriptEnabled")
    fun configure(webView: WebView) {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            setGeolocationEnabled(true)
        }
    }
}
