/*
 * Keeps this device's push token registered with the backend while the WebView session is logged
 * in, and deletes it on logout. Navigation, auth-token and new-FCM-token events set a volatile
 * logged-in flag and call scheduleRegister. scheduleRegister debounces by cancelling the previous
 * job and waiting one second, then runs registerInternal under a shared mutex. unregisterInternal
 * takes the same mutex, so register and delete calls from this object never overlap.
 * SharedPreferences hold a pending token for later retry, plus the last registered token and
 * device ID, which let an unchanged registration be skipped.
 */
package com.obreza.mobile.fcm.token

import android.content.Context
import android.content.SharedPreferences
import android.webkit.WebView
import androidx.core.content.edit
import com.google.firebase.messaging.FirebaseMessaging
import com.obreza.mobile.ObrezaApplication
import com.obreza.mobile.fcm.FirebaseInitializer
import com.obreza.mobile.util.AppConstants
import com.obreza.mobile.util.DomainValidator
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Orchestrates register/unregister based on WebView session state.
 */
object DeviceTokenRegistrar {

    /**
     * The SupervisorJob stops one failed register or unregister coroutine from cancelling the
     * scope and every later launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val apiClient = DeviceTokenApiClient()
    private val registerMutex = Mutex()
    /**
     * Only the newest scheduled registration is kept, because each scheduleRegister call cancels
     * this job before replacing it.
     */
    private var registerJob: Job? = null

    private const val PREFS_NAME = "obreza_device_token"
    private const val KEY_PENDING_TOKEN = "pending_fcm_token"
    private const val KEY_LAST_REGISTERED = "last_registered_fcm_token"
    private const val KEY_LAST_DEVICE_ID = "last_device_id"

    /**
     * Volatile so a write made on one thread is seen by calls and coroutines running on another.
     */
    @Volatile
    private var isUserLoggedIn = false

    fun bindWebView(webView: WebView) {
        WebViewJwtExtractor.bindWebView(webView)
    }

    fun initialize(context: Context) {
        FirebaseInitializer.ensureInitialized(context.applicationContext)
    }

    /**
     * The token is cached in every case, but registration is scheduled only for an active session.
     * A token that arrives before login waits for onLoginDetected.
     */
    fun onAuthTokenAvailable(context: Context, token: String) {
        AuthTokenProvider.cacheBearerToken(token)
        if (isUserLoggedIn) {
            scheduleRegister(context.applicationContext)
        }
    }

    fun onLoginDetected(context: Context, webView: WebView? = null, path: String? = null) {
        // Repeated login signals are ignored while the flag is set, so JWT extraction and
        // scheduling happen once per session.
        if (isUserLoggedIn) return
        isUserLoggedIn = true
        val pathSuffix = path?.let { " ($it)" }.orEmpty()
        DeviceTokenLogger.log("LOGIN DETECTED$pathSuffix")
        WebViewJwtExtractor.extractAndCache(webView) {
            scheduleRegister(context.applicationContext)
        }
    }

    fun onLogoutDetected(context: Context) {
        if (!isUserLoggedIn) return
        isUserLoggedIn = false
        registerJob?.cancel()
        // The JWT is read before the cache is cleared, so the delete request still has
        // credentials.
        val jwt = AuthTokenProvider.getBearerToken()
        AuthTokenProvider.clearCachedBearerToken()
        scope.launch {
            registerMutex.withLock {
                unregisterInternal(context, jwt)
            }
        }
    }

    fun onNewFcmToken(context: Context, token: String) {
        // The token is saved as pending first so it survives a logged-out state or a failed
        // registration. It is then passed as forcedToken so registerInternal uses it instead of
        // fetching.
        savePendingToken(context.applicationContext, token)
        if (isUserLoggedIn) {
            scheduleRegister(context.applicationContext, token)
        }
    }

    fun retryPendingRegistration(context: Context) {
        if (!isUserLoggedIn) return
        scheduleRegister(context.applicationContext)
    }

    fun registerIfLoggedIn(context: Context) {
        val appContext = context.applicationContext
        // Does nothing unless the context is the application class.
        val app = appContext as? ObrezaApplication ?: return
        if (app.sessionManager.isLoggedIn()) {
            onLoginDetected(appContext, null, "existing-session")
        }
    }

    /**
     * A URL on the allowed host at the login path logs out. Any other allowed-host URL logs in
     * only while logged out. URLs on other hosts do nothing.
     */
    fun handlePageNavigation(context: Context, url: String, webView: WebView? = null) {
        val config = AppConstants.appConfig
        when {
            // A login-path URL on the allowed host counts as logout and is checked first, so it
            // never triggers a login.
            DomainValidator.isAllowedUrl(url, config.allowedHost) &&
                DomainValidator.isLoginPath(url, config.loginPath) -> {
                onLogoutDetected(context.applicationContext)
            }
            DomainValidator.isAllowedUrl(url, config.allowedHost) &&
                !DomainValidator.isLoginPath(url, config.loginPath) &&
                !isUserLoggedIn -> {
                onLoginDetected(context.applicationContext, webView, url)
            }
        }
    }

    /**
     * Calls within one second collapse into the last one. For example, calls at 0 s and 0.5 s
     * produce a single registration at about 1.5 s, using the second call's forcedToken.
     */
    private fun scheduleRegister(context: Context, forcedToken: String? = null) {
        registerJob?.cancel()
        registerJob = scope.launch {
            delay(1000)
            registerMutex.withLock {
                registerInternal(context, forcedToken)
            }
        }
    }

    private suspend fun registerInternal(context: Context, forcedToken: String?) {
        FirebaseInitializer.ensureInitialized(context)
        val jwt = AuthTokenProvider.getBearerToken()
        // Without a bearer token nothing is sent, and any pending token stays stored for a later
        // retry.
        if (jwt.isNullOrBlank()) return
        // The token comes from the forced token first, then a fresh fetch, then the stored pending
        // token. If all three are null, the call ends.
        val firebaseToken = forcedToken
            ?: fetchFcmToken(context)
            ?: getPendingToken(context)
            ?: return
        val deviceId = DeviceIdProvider.getDeviceId(context)

        // When both values match the last successful registration, the request is skipped and the
        // pending token is dropped, since nothing is left to send.
        if (firebaseToken == getLastRegisteredToken(context) &&
            deviceId == getLastDeviceId(context)
        ) {
            clearPendingToken(context)
            return
        }

        DeviceTokenLogger.log("REGISTER DEVICE TOKEN")
        val result = apiClient.registerOrUpdateToken(jwt, firebaseToken, deviceId)
        if (result.success) {
            saveLastRegistered(context, firebaseToken, deviceId)
            clearPendingToken(context)
            DeviceTokenLogger.log("Register Success")
        } else if (result.httpStatus != 401 && result.httpStatus != 403) {
            savePendingToken(context, firebaseToken)
        }
    }

    private suspend fun unregisterInternal(context: Context, jwt: String?) {
        // If the fetch fails, the last registered token is used for the delete request.
        val firebaseToken = fetchFcmToken(context) ?: getLastRegisteredToken(context)
        val deviceId = DeviceIdProvider.getDeviceId(context)

        // Local records are cleared before the credential check, so they are removed even when no
        // delete request is sent.
        clearPendingToken(context)
        clearLastRegistered(context)

        if (jwt.isNullOrBlank() || firebaseToken.isNullOrBlank()) return

        apiClient.deleteToken(jwt, firebaseToken, deviceId)
    }

    /**
     * Fetches the current FCM token, or null if the fetch fails.
     */
    private suspend fun fetchFcmToken(context: Context): String? {
        FirebaseInitializer.ensureInitialized(context)
        // The isActive checks avoid resuming a continuation that was cancelled, for example by
        // registerJob.cancel during the fetch.
        return suspendCancellableCoroutine { continuation ->
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token ->
                    if (continuation.isActive) continuation.resume(token)
                }
                .addOnFailureListener {
                    if (continuation.isActive) continuation.resume(null)
                }
        }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun savePendingToken(context: Context, token: String) {
        // Blank tokens are never stored, so getPendingToken returns only a non-blank value or
        // null.
        if (token.isBlank()) return
        prefs(context).edit { putString(KEY_PENDING_TOKEN, token) }
    }

    private fun getPendingToken(context: Context): String? =
        prefs(context).getString(KEY_PENDING_TOKEN, null)

    private fun clearPendingToken(context: Context) {
        prefs(context).edit { remove(KEY_PENDING_TOKEN) }
    }

    /**
     * Token and device ID are written in one edit, so the skip check in registerInternal compares
     * a pair from the same registration.
     */
    private fun saveLastRegistered(context: Context, token: String, deviceId: String) {
        prefs(context).edit {
            putString(KEY_LAST_REGISTERED, token)
            putString(KEY_LAST_DEVICE_ID, deviceId)
        }
    }

    private fun getLastRegisteredToken(context: Context): String? =
        prefs(context).getString(KEY_LAST_REGISTERED, null)

    private fun getLastDeviceId(context: Context): String? =
        prefs(context).getString(KEY_LAST_DEVICE_ID, null)

    private fun clearLastRegistered(context: Context) {
        prefs(context).edit {
            remove(KEY_LAST_REGISTERED)
            remove(KEY_LAST_DEVICE_ID)
        }
    }
}
