/*
 * Runs the app's real start path under Robolectric, prints what a user would see and saves a
 * screenshot. It takes the launcher activity from the package manager instead of naming it. It
 * then lets the splash delay pass, builds whatever activity the splash started, and reports the
 * URL given to the WebView and whether the web view or the offline view is visible. The decor view
 * is drawn into a bitmap, which relies on the NATIVE graphics mode for real pixels.
 */
package com.obreza.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.webkit.CookieManager
import com.obreza.mobile.util.AppConstants
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The README's start (./start): the app started as Android starts it, from the launcher intent, with
 * Robolectric as the host. Not part of the test run; -Dstart.loggedIn=true starts with a stored session.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val app = Host.app
        // String?.toBoolean() is false for a missing property. When true, the session flag and a
        // cookie on the portal's base URL are both stored.
        if (System.getProperty("start.loggedIn").toBoolean()) {
            app.sessionManager.markLoggedIn()
            CookieManager.getInstance().setCookie(AppConstants.appConfig.baseUrl, "session=stored")
        }
        Host.setConnected(true)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(android.app.Activity::class.java), launch).setup().get()
        println("shown: ${splash.javaClass.simpleName}")

        // Advances 1500 ms of looper time, the point by which AppStartTest expects the splash to
        // have started MainActivity.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        val next = shadowOf(splash).nextStartedActivity
        val main = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(android.app.Activity::class.java), next).setup().get()
        Host.idle()
        println("shown: ${main.javaClass.simpleName} (splash finishing: ${splash.isFinishing})")
        println("WebView asked to load: ${Host.shadowWeb(main).lastLoadedUrl}")
        val web = main.findViewById<View>(R.id.swipe_refresh).visibility == View.VISIBLE
        val offline = main.findViewById<View>(R.id.offline_layout).visibility == View.VISIBLE
        println("web content visible: $web, offline screen visible: $offline")

        val root = main.window.decorView
        // The bitmap is sized to the decor view as laid out after setup and idle.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and mkdirs creates target/start when it
        // is missing.
        val png = File("target/start/main-screen.png").absoluteFile.apply { parentFile.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $png")
    }
}
