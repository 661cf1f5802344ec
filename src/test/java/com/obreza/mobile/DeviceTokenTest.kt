/*
 * Drives device-token registration end to end against a separate server process whose stdout lines
 * (listening, POST, DELETE, holds [...]) are collected into output. Tests feed a token through
 * ObrezaFirebaseMessagingService.onNewToken and bring about login or logout through finished page
 * loads, the page's JavaScript answer or the AuthBridge interface. They then wait on the server's
 * lines and on the pending token in SharedPreferences. The expected bearer shows which JWT the app
 * used: the page's answer, the bridge's token, or the access_token cookie.
 */
package com.obreza.mobile

import android.content.Context
import android.webkit.CookieManager
import com.obreza.mobile.fcm.ObrezaFirebaseMessagingService
import com.obreza.mobile.fcm.token.AuthBridge
import com.obreza.mobile.fcm.token.AuthWatcherInjector
import com.obreza.mobile.fcm.token.DeviceIdProvider
import com.obreza.mobile.fcm.token.DeviceTokenLogger
import com.obreza.mobile.fcm.token.DeviceTokenRegistrar
import com.obreza.mobile.util.AppConstants
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.Collections
import kotlin.concurrent.thread

/** Device-token registration against the API stand-in (stubs/server), run as its own process. */
@RunWith(RobolectricTestRunner::class)
class DeviceTokenTest {

    private val config = AppConstants.appConfig
    /**
     * JUnit makes a new instance per test, so each test gets its own service and runs the init
     * block again.
     */
    private val service = Robolectric.buildService(ObrezaFirebaseMessagingService::class.java).create().get()
    /**
     * The reader thread appends and the test thread reads, hence the synchronized list. held()
     * also locks it while searching.
     */
    private val output: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private var server: Process? = null

    init {
        // Each test starts logged out, as a new process would (the registrar is a process-wide object).
        DeviceTokenRegistrar::class.java.getDeclaredField("isUserLoggedIn").apply { isAccessible = true }.setBoolean(null, false)
        // The API's own session cookie, as the portal leaves it in the WebView.
        CookieManager.getInstance().setCookie("https://portal.service-app.example", "access_token=$COOKIE_JWT")
    }

    private fun startServer() {
        // The java launcher is given the server source, the trust store path and its password, all
        // taken from system properties.
        val process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path,
            System.getProperty("stub.server.source"),
            System.getProperty("javax.net.ssl.trustStore"),
            System.getProperty("javax.net.ssl.trustStorePassword"),
        ).redirectErrorStream(true).start()
        server = process
        thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine { output += it } }
        // Blocks until the server prints listening, so no request is sent before it runs.
        Host.waitUntil { output.any { it.startsWith("listening") } }
    }

    @After
    fun stopServer() {
        // waitFor makes sure the process has exited before the next test starts another one.
        server?.run { destroy(); waitFor() }
    }

    /**
     * Returns the last holds line, or an empty string when none has been printed yet.
     */
    private fun held() = synchronized(output) { output.lastOrNull { it.startsWith("holds ") }.orEmpty() }

    /**
     * The device id comes from the provider the app itself uses, so it matches the persisted id.
     */
    private fun registration(token: String, bearer: String) =
        "holds [{token=$token, platform=ANDROID, deviceId=${DeviceIdProvider.getDeviceId(Host.app)}, bearer=$bearer}]"

    /** The stand-in holds a registration and the app has recorded its success. */
    private fun waitForRegistration() = Host.waitUntil { held().isNotEmpty() && pendingToken() == null }

    private fun pendingToken() = Host.app.getSharedPreferences("obreza_device_token", Context.MODE_PRIVATE)
        .getString("pending_fcm_token", null)

    @Test
    fun pageLoginRegistersThePendingTokenOnceAndTheLoginPageDeletesIt() {
        startServer()
        // The token arrives before any login, so the app keeps it as pending.
        service.onNewToken("fcm-token-1")
        val activity = Host.startMain().get()
        Host.finishPage(activity, config.baseUrl + "/dashboard")
        // Answers the page's evaluateJavascript call with a JSON-quoted string, as WebView returns
        // values, which supplies PAGE_JWT.
        Host.shadowWeb(activity).lastEvaluatedJavascriptCallback.onReceiveValue("\"$PAGE_JWT\"")
        waitForRegistration()
        assertEquals(registration("fcm-token-1", PAGE_JWT), held())

        // Sending the same token again after a success must not add a second POST, which the count
        // of POST lines checks.
        service.onNewToken("fcm-token-1")
        Host.waitUntil { pendingToken() == null }
        assertEquals(1, output.count { it.startsWith("POST") })

        // Finishing on the login URL is treated as logout and makes the app send DELETE.
        Host.finishPage(activity, config.loginUrl)
        Host.waitUntil { output.any { it.startsWith("DELETE") } }
        assertEquals("holds []", held())
    }

    @Test
    fun aFailedRegistrationStaysPendingAndIsSentWhenTheConnectionReturns() {
        service.onNewToken("fcm-token-2")
        Host.app.sessionManager.markLoggedIn()
        val activity = Host.startMain().get()
        // The login comes from the stored session flag, with no server running yet. The page
        // answers null, so the bearer must come from the access_token cookie set in init.
        Host.shadowWeb(activity).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        Host.waitUntil { ShadowLog.getLogsForTag(DeviceTokenLogger.TAG).any { it.msg == "Register Failed" } }
        assertEquals("fcm-token-2", pendingToken())

        startServer()
        // Losing and then regaining validated internet reaches the app's network callbacks, after
        // which the pending token is sent.
        Host.setConnected(false)
        Host.setConnected(true)
        waitForRegistration()
        assertEquals(registration("fcm-token-2", COOKIE_JWT), held())
    }

    @Test
    fun authBridgeTokenAndLoginRegisterAndItsLogoutUnregisters() {
        startServer()
        service.onNewToken("fcm-token-3")
        val activity = Host.startMain().get()
        val bridge = Host.shadowWeb(activity).getJavascriptInterface(AuthWatcherInjector.JS_INTERFACE_NAME) as AuthBridge
        // The bridge supplies the JWT and reports the login. The page's later null answer leaves
        // the bridge's token as the bearer.
        bridge.onAuthToken(BRIDGE_JWT)
        bridge.onLoginDetected("/dashboard")
        Host.idle()
        Host.shadowWeb(activity).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        waitForRegistration()
        assertEquals(registration("fcm-token-3", BRIDGE_JWT), held())

        // The JWT was known from the page's storage alone.
        CookieManager.getInstance().removeAllCookies(null)
        // Logout through the bridge still sends DELETE after every cookie has been removed.
        bridge.onLogoutDetected("/login")
        Host.waitUntil { output.any { it.startsWith("DELETE") } }
        assertEquals("holds []", held())
    }

    private companion object {
        /**
         * Fixed token strings, compared only as text against what the server reports.
         */
        const val PAGE_JWT = "eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiJwYWdlIn0.cGFnZQ"
        const val BRIDGE_JWT = "eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiJicmlkZ2UifQ.YnJpZGdl"
        const val COOKIE_JWT = "eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiJjb29raWUifQ.Y29va2ll"
    }
}
