/*
 * Robolectric tests that start the main activity and drive its WebView clients, swipe layout,
 * connectivity and back dispatcher through the Host helpers. They then check the session flag, the
 * WebView settings, the progress bar, the offline screen and the exit dialog. JUnit builds a fresh
 * instance for each test method, so the fields below give every test its own activity, shadow
 * WebView and views, and counters such as reloadInvocations start at zero. Tests call Host.idle()
 * to run posted main-looper work before they assert on views.
 */
package com.obreza.mobile

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.obreza.mobile.download.BlobDownloadHandler
import com.obreza.mobile.fcm.token.AuthBridge
import com.obreza.mobile.fcm.token.AuthWatcherInjector
import com.obreza.mobile.presentation.main.MainActivity
import com.obreza.mobile.util.AppConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Session tracking, WebView set-up, loading UI, offline screen and back. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    private val config = AppConstants.appConfig
    /**
     * Built at construction, so the activity is already set up before any test body runs, and
     * offline and swipe are looked up from it.
     */
    private val activity: MainActivity = Host.startMain().get()
    private val web = Host.shadowWeb(activity)
    private val offline: View = activity.findViewById(R.id.offline_layout)
    private val swipe: SwipeRefreshLayout = activity.findViewById(R.id.swipe_refresh)

    @Test
    fun finishedPagesMarkTheSessionLoggedOutOnLoginAndLoggedInOnTheAllowedHost() {
        val session = Host.app.sessionManager
        // A finished page on the base URL's host logs the session in, the login URL logs it out
        // again, and a page on another host leaves it logged out.
        Host.finishPage(activity, config.baseUrl + "/dashboard")
        assertTrue(session.isLoggedIn())
        Host.finishPage(activity, config.loginUrl)
        assertFalse(session.isLoggedIn())
        Host.finishPage(activity, "https://elsewhere.example/dashboard")
        assertFalse(session.isLoggedIn())
    }

    @Test
    fun webViewHasScriptsStorageGeolocationBridgesAndInjectsAfterEachPage() {
        val settings = Host.webView(activity).settings
        assertTrue(settings.javaScriptEnabled)
        assertTrue(settings.domStorageEnabled)
        // The cast reaches Robolectric's fake settings, because geolocationEnabled can only be
        // read there.
        assertTrue((settings as org.robolectric.fakes.RoboWebSettings).geolocationEnabled)
        assertTrue(web.getJavascriptInterface(AuthWatcherInjector.JS_INTERFACE_NAME) is AuthBridge)
        assertTrue(web.getJavascriptInterface(BlobDownloadHandler.JS_INTERFACE_NAME) is BlobDownloadHandler.AndroidBridge)

        // The page is on a host outside the allowed one and the watcher script is still evaluated,
        // so injection does not depend on the host.
        Host.finishPage(activity, "https://elsewhere.example/")
        assertTrue(web.lastEvaluatedJavascript.contains("__obrezaAuthWatcherInstalled"))
    }

    @Test
    fun progressBarFollowsProgressAndRefreshReloadsUntilTheLoadEnds() {
        val bar: LinearProgressIndicator = activity.findViewById(R.id.progress_bar)
        val view = Host.webView(activity)
        // Progress 40 shows the bar at 40 and progress 100 hides it; the idle calls let posted UI
        // updates land before the checks.
        web.webChromeClient.onProgressChanged(view, 40)
        Host.idle()
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(40, bar.progress)
        web.webChromeClient.onProgressChanged(view, 100)
        Host.idle()
        assertEquals(View.GONE, bar.visibility)

        // The host's pull gesture: the layout shows its spinner and calls its listener.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        // The spinner is switched on before onRefresh, as the gesture would do it. After the
        // reload it must stay on until finishPage ends the load, and only then turn off with the
        // bar hidden.
        swipe.isRefreshing = true
        listener.onRefresh()
        Host.idle()
        assertEquals(1, web.reloadInvocations)
        assertTrue(swipe.isRefreshing)
        Host.finishPage(activity, config.homeUrl)
        assertFalse(swipe.isRefreshing)
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun offlineScreenReplacesContentAndReconnectingReloadsOnce() {
        val retry: View = activity.findViewById(R.id.retry_button)
        // Losing connectivity swaps the swipe layout for the offline layout with no idle step.
        // Pressing retry while still offline must not reload.
        Host.setConnected(false)
        assertEquals(View.VISIBLE, offline.visibility)
        assertEquals(View.GONE, swipe.visibility)
        retry.performClick()
        Host.idle()
        assertEquals(0, web.reloadInvocations)
        assertEquals(View.VISIBLE, offline.visibility)

        // The first reconnect restores the content and reloads once. A second connected report,
        // with no loss in between, adds no further reload.
        Host.setConnected(true)
        assertEquals(View.GONE, offline.visibility)
        assertEquals(View.VISIBLE, swipe.visibility)
        assertEquals(1, web.reloadInvocations)
        Host.setConnected(true)
        assertEquals(1, web.reloadInvocations)
    }

    @Test
    fun backGoesBackInHistoryElseAsksToExit() {
        // With history available, back calls goBack instead of showing a dialog.
        web.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)

        // Without history, back opens an AlertDialog. Its negative button keeps the activity, and
        // a second back answered with the positive button finishes it.
        web.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Host.idle()
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backWhileOfflineFinishes() {
        // While offline, back finishes at once even though history exists: there is no goBack and
        // no dialog.
        web.setCanGoBack(true)
        Host.setConnected(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(0, web.goBackInvocations)
        assertTrue(activity.isFinishing)
    }
}
