/*
 * Connects WebView browser-chrome events to the app. Geolocation and media capture requests from
 * pages go through PermissionManager, load progress is forwarded to a callback, and file input
 * requests are passed to the host with their accept types and capture flag. A page permission
 * request is answered only when PermissionManager reports a result, so the WebView waits until the
 * user decides.
 */
package com.obreza.mobile.webview

import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.obreza.mobile.domain.model.AppPermission
import com.obreza.mobile.permission.PermissionManager
import com.obreza.mobile.util.AppConstants

class ObrezaWebChromeClient(
    private val permissionManager: PermissionManager,
    private val onProgressChanged: (Int) -> Unit,
    private val onShowFileChooser: (ValueCallback<Array<Uri>>, Array<String>, Boolean) -> Unit
) : WebChromeClient() {

    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback?
    ) {
        // The third argument, false, tells WebView not to remember the decision, so the origin is
        // asked again the next time it requests location.
        permissionManager.requestPermission(AppPermission.LOCATION) { granted ->
            callback?.invoke(origin, granted, false)
        }
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        if (request == null) return

        val permissions = mutableListOf<AppPermission>()
        for (resource in request.resources) {
            val perms = when (resource) {
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> listOf(AppPermission.CAMERA)
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> listOf(AppPermission.CAMERA)
                else -> emptyList()
            }
            permissions += perms
        }

        val uniquePermissions = permissions.distinct()
        // A request for resources that map to no app permission is denied at once, because there
        // is nothing to ask the user for.
        if (uniquePermissions.isEmpty()) {
            request.deny()
            return
        }

        permissionManager.requestPermissions(uniquePermissions) { granted ->
            if (granted) request.grant(request.resources) else request.deny()
        }
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        onProgressChanged(newProgress)
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        if (filePathCallback == null) return false

        // Blank accept entries are dropped, and only null params or null acceptTypes fall back to
        // any type. If every entry is blank, the array is empty rather than the fallback.
        val acceptTypes = fileChooserParams?.acceptTypes
            ?.filter { it.isNotBlank() }
            ?.toTypedArray()
            ?: arrayOf(AppConstants.MIME_ALL)

        val isCaptureEnabled = fileChooserParams?.isCaptureEnabled ?: false

        onShowFileChooser(filePathCallback, acceptTypes, isCaptureEnabled)
        return true
    }
}
