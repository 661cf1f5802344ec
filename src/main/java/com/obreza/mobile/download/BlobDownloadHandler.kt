/*
 * Saves files that a WebView page exposes as blob: or data: URLs, which a system download request
 * cannot fetch. A script injected into the page intercepts link clicks and window.open calls for
 * such URLs and passes them to a JavaScript interface registered under JS_INTERFACE_NAME.
 * handleUrl then decodes data: URLs in Kotlin, or has the page read a blob: URL into base64 and
 * call back. The bytes are written through FileDownloadManager.saveBytesToDownloads, and each
 * failure path here ends in an error toast posted to the main thread. attachToWebView has to
 * register the bridge before the hook or the blob callbacks can reach Kotlin.
 */
package com.obreza.mobile.download

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import com.obreza.mobile.R

class BlobDownloadHandler(
    private val context: Context,
    private val fileDownloadManager: FileDownloadManager
) {

    /**
     * Bridge callbacks arrive on a WebView background thread, so WebView calls and toasts are
     * posted through this handler on the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Registers AndroidBridge under JS_INTERFACE_NAME; the hook script and the blob callbacks
     * reach Kotlin only when this was called on the same WebView.
     */
    fun attachToWebView(webView: WebView) {
        webView.addJavascriptInterface(AndroidBridge(webView), JS_INTERFACE_NAME)
    }

    /**
     * The script sets a window flag, so repeated calls on the same page install nothing more,
     * while a freshly loaded page has a new window and needs the hook injected again.
     */
    fun injectDownloadHook(webView: WebView) {
        webView.evaluateJavascript(DOWNLOAD_HOOK_SCRIPT, null)
    }

    /**
     * Returns true when the URL was taken over as a blob: or data: download, with the prefix
     * matched case-insensitively, and false for any other URL, which it leaves to the caller.
     */
    fun handleUrl(webView: WebView, url: String, fileName: String = DEFAULT_FILE_NAME): Boolean {
        return when {
            url.startsWith("blob:", ignoreCase = true) -> {
                downloadBlob(webView, url, fileName)
                true
            }
            url.startsWith("data:", ignoreCase = true) -> {
                downloadDataUrl(url, fileName)
                true
            }
            else -> false
        }
    }

    // Blob URLs are only readable inside the page, so the page fetches the blob and hands it back as base64.
    fun downloadBlob(webView: WebView, blobUrl: String, defaultFileName: String = DEFAULT_FILE_NAME) {
        // The blob URL and the sanitized file name are embedded in single-quoted JavaScript
        // strings, so backslashes are doubled first and quotes escaped after; the reverse order
        // would double the backslash added before each quote. readAsDataURL yields a data: URL, so
        // the part after the first comma is the base64 payload, and a blob without a type is
        // reported as application/pdf.
        val script = """
            (function() {
                try {
                    fetch('${blobUrl.replace("\\", "\\\\").replace("'", "\\'")}')
                        .then(function(response) { return response.blob(); })
                        .then(function(blob) {
                            var reader = new FileReader();
                            reader.onloadend = function() {
                                var result = reader.result || '';
                                var base64 = result.indexOf(',') >= 0 ? result.split(',')[1] : result;
                                ${JS_INTERFACE_NAME}.onBlobReady(base64, '${sanitizeFileName(defaultFileName).replace("\\", "\\\\").replace("'", "\\'")}', blob.type || 'application/pdf');
                            };
                            reader.onerror = function() {
                                ${JS_INTERFACE_NAME}.onBlobError('read failed');
                            };
                            reader.readAsDataURL(blob);
                        })
                        .catch(function(error) {
                            ${JS_INTERFACE_NAME}.onBlobError(error && error.message ? error.message : 'fetch failed');
                        });
                } catch (error) {
                    ${JS_INTERFACE_NAME}.onBlobError(error && error.message ? error.message : 'error');
                }
            })();
            """.trimIndent()

        // The result callback is null because the outcome comes back asynchronously through
        // onBlobReady or onBlobError.
        webView.evaluateJavascript(script, null)
    }

    fun downloadDataUrl(dataUrl: String, defaultFileName: String = DEFAULT_FILE_NAME) {
        try {
            // A data: URL with no comma has no payload separator and is rejected with the error
            // toast.
            val commaIndex = dataUrl.indexOf(',')
            if (commaIndex == -1) {
                showError()
                return
            }

            val header = dataUrl.substring(0, commaIndex)
            val payload = dataUrl.substring(commaIndex + 1)
            // For example, data:text/plain,hello%20world gives header data:text/plain, MIME type
            // text/plain and, lacking base64, the UTF-8 bytes of hello world after
            // percent-decoding; data:;base64,... has a blank type and falls back to
            // application/pdf.
            val mimeType = header.substringAfter("data:").substringBefore(";").ifBlank { "application/pdf" }
            val bytes = if (header.contains("base64", ignoreCase = true)) {
                Base64.decode(payload, Base64.DEFAULT)
            } else {
                Uri.decode(payload).toByteArray(Charsets.UTF_8)
            }

            fileDownloadManager.saveBytesToDownloads(bytes, sanitizeFileName(defaultFileName), mimeType)
        } catch (e: Exception) {
            // Malformed base64 or any other parsing exception ends in the same error toast;
            // saveBytesToDownloads reports its own failures.
            showError()
        }
    }

    /**
     * Blank names fall back to DEFAULT_FILE_NAME, and each of the characters \ / : * ? " < > |
     * becomes an underscore, so a/b:c.pdf becomes a_b_c.pdf.
     */
    private fun sanitizeFileName(fileName: String): String {
        val normalized = fileName.trim().ifBlank { DEFAULT_FILE_NAME }
        return normalized.replace(Regex("[\\\\/:*?\"<>|]"), "_")
    }

    private fun showError() {
        mainHandler.post {
            Toast.makeText(context, R.string.download_error, Toast.LENGTH_SHORT).show()
        }
    }

    inner class AndroidBridge(
        private val webView: WebView
    ) {
        @JavascriptInterface
        fun onBlobReady(base64: String, fileName: String, mimeType: String) {
            // Decoding and saving run on the main thread; a bad base64 string throws into the
            // error toast, and a blank type falls back to application/pdf.
            mainHandler.post {
                try {
                    val bytes = Base64.decode(base64, Base64.DEFAULT)
                    fileDownloadManager.saveBytesToDownloads(
                        bytes,
                        sanitizeFileName(fileName),
                        mimeType.ifBlank { "application/pdf" }
                    )
                } catch (e: Exception) {
                    showError()
                }
            }
        }

        @JavascriptInterface
        fun onBlobError(message: String) {
            // The page's message is not shown; every blob failure gives the same generic toast.
            showError()
        }

        @JavascriptInterface
        fun handleLinkDownload(url: String, fileName: String) {
            // handleUrl may call evaluateJavascript, which must run on the WebView's thread, so
            // the call is posted to the main looper.
            mainHandler.post {
                handleUrl(webView, url, fileName)
            }
        }
    }

    /**
     * The hook script listens for clicks in the capture phase so it sees them before page
     * handlers, climbs from the clicked node to the nearest anchor and prefers its download name;
     * its prefix test is case-sensitive, unlike handleUrl, and intercepted window.open calls
     * return null instead of a window.
     */
    companion object {
        /**
         * Used both when registering the bridge and inside every injected script, so the window
         * property the scripts call matches the registered interface.
         */
        const val JS_INTERFACE_NAME = "ObrezaAndroid"
        /**
         * Used when the page gives no download name and by sanitizeFileName for blank names.
         */
        private const val DEFAULT_FILE_NAME = "invoice.pdf"

        // Routes clicks on blob:/data: links and window.open calls with such URLs to the JS bridge.
        private val DOWNLOAD_HOOK_SCRIPT = """
            (function() {
                if (window.__obrezaDownloadHookInstalled) return;
                window.__obrezaDownloadHookInstalled = true;

                function handleSpecialUrl(url, fileName) {
                    if (!url) return false;
                    if (url.indexOf('blob:') === 0 || url.indexOf('data:') === 0) {
                        if (window.${JS_INTERFACE_NAME} && window.${JS_INTERFACE_NAME}.handleLinkDownload) {
                            window.${JS_INTERFACE_NAME}.handleLinkDownload(url, fileName || '$DEFAULT_FILE_NAME');
                            return true;
                        }
                    }
                    return false;
                }

                document.addEventListener('click', function(event) {
                    var node = event.target;
                    while (node && node.tagName !== 'A') {
                        node = node.parentElement;
                    }
                    if (!node || !node.href) return;
                    var fileName = node.download || node.getAttribute('download') || '$DEFAULT_FILE_NAME';
                    if (handleSpecialUrl(node.href, fileName)) {
                        event.preventDefault();
                        event.stopPropagation();
                    }
                }, true);

                var originalOpen = window.open;
                window.open = function(url, name, specs) {
                    if (handleSpecialUrl(url, '$DEFAULT_FILE_NAME')) {
                        return null;
                    }
                    return originalOpen.call(window, url, name, specs);
                };
            })();
        """.trimIndent()
    }
}
