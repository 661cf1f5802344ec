/*
 * Checks three start-up facts: what the Application sets up when it is created, the splash timing,
 * and which URL MainActivity loads first. The splash test advances the main looper in two steps,
 * pinning the delay between 1400 and 1500 ms. The URL test also recreates the activity and checks
 * that the new WebView loads nothing.
 */
package com.obreza.mobile

import android.app.NotificationManager
import android.webkit.CookieManager
import com.google.firebase.FirebaseApp
import com.obreza.mobile.fcm.NotificationHelper
import com.obreza.mobile.presentation.main.MainActivity
import com.obreza.mobile.presentation.splash.SplashActivity
import com.obreza.mobile.util.AppConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The app's start, the splash and the start URL. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun applicationStartsFirebaseCookiesAndChannels() {
        val app = Host.app
        // No activity runs in this test, so creating the Application alone must set the singleton,
        // start Firebase and enable cookies.
        assertSame(app, ObrezaApplication.instance)
        assertTrue(FirebaseApp.getApps(app).isNotEmpty())
        assertTrue(CookieManager.getInstance().acceptCookie())
        val notifications = app.getSystemService(NotificationManager::class.java)
        assertNotNull(notifications.getNotificationChannel(NotificationHelper.CHANNEL_ORDERS))
        assertNotNull(notifications.getNotificationChannel(NotificationHelper.CHANNEL_GENERAL))
    }

    @Test
    fun launcherSplashStartsMainAfterItsDelayAndFinishes() {
        val launch = Host.app.packageManager.getLaunchIntentForPackage(Host.app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()

        // The splash is still up at 1400 ms and gone 100 ms later, so its delay lies in the range
        // above 1400 ms and up to 1500 ms.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1400))
        assertFalse(splash.isFinishing)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun startUrlIsLoginUnlessASessionWithPortalCookiesExists() {
        val config = AppConstants.appConfig
        // With no stored session, the first activity loads the login URL.
        assertEquals(config.loginUrl, Host.shadowWeb(Host.startMain().get()).lastLoadedUrl)

        // With both the session flag and a portal cookie set, a newly started activity loads the
        // home URL.
        Host.app.sessionManager.markLoggedIn()
        CookieManager.getInstance().setCookie(config.baseUrl, "session=abc")
        assertEquals(config.homeUrl, Host.shadowWeb(Host.startMain().get()).lastLoadedUrl)

        // Recreation, as on rotation: the old WebView is destroyed, the new one restores instead of loading.
        val main = Host.startMain()
        val old = Host.shadowWeb(main.get())
        // recreate destroys the old activity, and with it the WebView, and builds a new one from
        // the saved instance state.
        main.recreate()
        assertTrue(old.wasDestroyCalled())
        // A null lastLoadedUrl shows the recreated WebView never called loadUrl.
        assertEquals(null, Host.shadowWeb(main.get()).lastLoadedUrl)
    }
}
