/*
 * Test helpers that play the platform's part around the app: network state, WebView page events,
 * permission answers and the main looper. Robolectric's main looper is paused, so most helpers end
 * with idle() to run what they queued. waitUntil mixes idling with real sleeps for work done on
 * other threads. startMain first reports a connected network, so MainActivity starts online.
 */
package com.obreza.mobile

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.webkit.WebView
import com.obreza.mobile.presentation.main.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView

/** What the Android host does around the app under Robolectric: network, page events, answers. */
object Host {
    /**
     * The cast holds only while the manifest's application class is ObrezaApplication.
     */
    val app: ObrezaApplication get() = RuntimeEnvironment.getApplication() as ObrezaApplication

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The active network gains or loses validated internet, and the registered callbacks hear it. */
    fun setConnected(connected: Boolean) {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        // The !! throws when the shadow ConnectivityManager reports no active network.
        val network = manager.activeNetwork!!
        // Each call builds a fresh capabilities object, so when disconnected it carries none at
        // all, not even INTERNET.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (connected) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(manager).setNetworkCapabilities(network, capabilities)
        // Registered callbacks are called directly with the new capabilities, and idle() then runs
        // whatever they posted.
        shadowOf(manager).networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities) }
        idle()
    }

    fun startMain(): ActivityController<MainActivity> {
        setConnected(true)
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
    }

    fun webView(activity: Activity): WebView = activity.findViewById(R.id.web_view)

    fun shadowWeb(activity: Activity): ShadowWebView = shadowOf(webView(activity))

    fun finishPage(activity: Activity, url: String) {
        val view = webView(activity)
        // Calls the app's own WebViewClient, because the shadow WebView does not load pages or
        // raise page events itself.
        shadowOf(view).webViewClient.onPageFinished(view, url)
        idle()
    }

    /** Answers the activity's last runtime-permission request as the user would, through the system's result. */
    fun answerPermissions(activity: Activity, granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        val names = request.requestedPermissions
        // Granting on the application makes later permission checks agree with the answer given
        // here.
        if (granted) shadowOf(app).grantPermissions(*names)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result })
        // Delivers the result under the platform's internal requestPermissions key, so the
        // activity's registered permission callback receives it.
        shadowOf(activity).internalCallDispatchActivityResult(
            "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data
        )
        idle()
    }

    /** Idles the main looper until the condition holds, for work done on other threads. */
    fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        // Fails with "timed out" after timeoutMs (15 s by default). Each round runs the main
        // looper and then sleeps 50 ms, so background threads can progress.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            Thread.sleep(50)
        }
    }
}
