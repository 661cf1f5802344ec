/*
 * Steers navigation inside the panel's WebView. Each link is tried first as a blob download, then
 * as an external app link, then as a file download from a permitted host. Otherwise it stays in
 * the WebView only if it is on the allowed host over https. After each page finishes, the client
 * injects the blob download hook and the auth watcher into it, and it reports page start, page
 * finish and blocked URLs to callbacks.
 */
package com.obreza.mobile.webview

import android.annotation.SuppressLint
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.obreza.mobile.R
import com.obreza.mobile.download.BlobDownloadHandler
import com.obreza.mobile.download.FileDownloadManager
import com.obreza.mobile.fcm.token.AuthWatcherInjector
import com.obreza.mobile.util.DomainValidator
import com.obreza.mobile.util.LinkHandler

class ObrezaWebViewClient(
    private val allowedHost: String,
    private val downloadManager: FileDownloadManager,
    private val blobDownloadHandler: BlobDownloadHandler,
    private val onPageStarted: (String) -> Unit,
    private val onPageFinished: (String) -> Unit,
    private val onExternalLink: (String) -> Boolean,
    private val onBlockedUrl: (String) -> Unit
) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        url?.let { onPageFinished(it) }
        // Inject blob download hook + auth watcher on every finished page load
        view?.let {
            blobDownloadHandler.injectDownloadHook(it)
            AuthWatcherInjector.inject(it)
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
        super.onPageStarted(view, url, favicon)
        url?.let { onPageStarted(it) }
    }

    @SuppressLint("WebViewClientOnReceivedSslError")
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        // Without a context no dialog can be shown, so the load is cancelled at once.
        val ctx = view?.context
        if (ctx == null) {
            handler?.cancel()
            return
        }

        val msgId = when (error?.primaryError) {
            SslError.SSL_UNTRUSTED -> R.string.ssl_untrusted
            SslError.SSL_EXPIRED -> R.string.ssl_expired
            SslError.SSL_IDMISMATCH -> R.string.ssl_idmismatch
            SslError.SSL_NOTYETVALID -> R.string.ssl_notyetvalid
            else -> R.string.ssl_unknown
        }

        // The dialog has only a cancel button and cannot be dismissed any other way, so the SSL
        // error always ends in handler.cancel and the page is not loaded.
        MaterialAlertDialogBuilder(ctx).apply {
            setTitle(R.string.ssl_warning_title)
            setMessage(ctx.getString(msgId))
            setNegativeButton(R.string.ssl_cancel) { dialog, _ -> handler?.cancel() }
            setCancelable(false)
        }.create().show()
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()

        // Give the blob download handler the first chance to take the URL
        if (blobDownloadHandler.handleUrl(view, url)) return true

        // Any recognised external link type is handed off here. The callback's return value
        // decides whether the WebView drops the navigation.
        LinkHandler.getExternalIntentAction(url)?.let {
            return onExternalLink(url)
        }

        // For example, a PDF link on a subdomain of the allowed host passes both checks and goes
        // to the download manager. The header values are read from the request map, so they are
        // null when the request carries no such header.
        if (LinkHandler.shouldHandleAsDownload(url) && DomainValidator.canDownloadFrom(url, allowedHost)) {
            downloadManager.downloadFile(
                url = url,
                userAgent = view.settings.userAgentString,
                contentDisposition = request.requestHeaders["Content-Disposition"],
                mimeType = request.requestHeaders["Content-Type"],
                referer = view.url
            )
            return true
        }

        // Any remaining URL that is off the allowed host, including plain http on it, is reported
        // through onBlockedUrl and kept out of the WebView by returning true.
        if (!DomainValidator.isAllowedUrl(url, allowedHost)) {
            if (DomainValidator.isObrezaDomain(url) && LinkHandler.shouldHandleAsDownload(url)) {
                downloadManager.downloadFile(
                    url = url,
                    userAgent = view.settings.userAgentString,
                    contentDisposition = request.requestHeaders["Content-Disposition"],
                    mimeType = request.requestHeaders["Content-Type"],
                    referer = view.url
                )
                return true
            }
            onBlockedUrl(url)
            return true
        }

        // Returning false lets the WebView load the allowed URL itself.
        return false
    }
}
