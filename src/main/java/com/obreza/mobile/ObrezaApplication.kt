/*
 * Sets up process-wide state when the app starts: it publishes itself as a static instance,
 * creates the shared SessionManager, initializes Firebase before the device-token registrar, then
 * enables WebView cookie storage and creates the notification channel. Both instance and
 * sessionManager are lateinit, so reading either before onCreate runs throws.
 */
package com.obreza.mobile

import android.app.Application
import android.webkit.CookieManager
import com.obreza.mobile.data.local.SessionManager
import com.obreza.mobile.fcm.FirebaseInitializer
import com.obreza.mobile.fcm.NotificationHelper
import com.obreza.mobile.fcm.token.DeviceTokenLogger
import com.obreza.mobile.fcm.token.DeviceTokenRegistrar

/**
 * Application class for Obreza.
 *
 * Initializes:
 * - DeviceTokenLogger
 * - SessionManager
 * - Firebase
 * - DeviceTokenRegistrar
 * - WebView cookies
 * - Notification channel
 */
class ObrezaApplication : Application() {

    lateinit var sessionManager: SessionManager
        private set

    override fun onCreate() {
        super.onCreate()
        // Assigned before every other step, so code those steps call can already read instance.
        instance = this

        DeviceTokenLogger.log("APPLICATION STARTED")

        sessionManager = SessionManager(this)

        FirebaseInitializer.ensureInitialized(this)

        DeviceTokenRegistrar.initialize(this)

        initializeWebViewCookies()
        NotificationHelper.createNotificationChannel(this)
    }

    private fun initializeWebViewCookies() {
        // Enable cookie persistence for session management
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            flush()
        }
    }

    companion object {
        lateinit var instance: ObrezaApplication
            private set
    }
}
