/*
 * Saves downloads into the public Downloads folder in two ways: downloadFile hands a URL to the
 * system DownloadManager with cookies, user agent and referer attached, while saveBytesToDownloads
 * writes bytes already in memory, through MediaStore on Android 10 and later or straight to the
 * folder before that. Both report their outcome only through short toasts, not through return
 * values or exceptions. resolveCookie picks the Cookie header from the WebView cookie store and
 * widens to the app's base URL only for URLs DomainValidator accepts.
 */
package com.obreza.mobile.download

import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.widget.Toast
import com.obreza.mobile.R
import com.obreza.mobile.util.AppConstants
import com.obreza.mobile.util.DomainValidator
import java.io.File
import java.io.FileOutputStream

class FileDownloadManager(
    private val context: Context
) {

    /**
     * Looked up once when the manager is created and reused for every enqueue.
     */
    private val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    fun downloadFile(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
        referer: String? = null
    ) {
        // blob: and data: URLs cannot be fetched by DownloadManager.
        if (url.startsWith("blob:", ignoreCase = true) || url.startsWith("data:", ignoreCase = true)) {
            Toast.makeText(context, R.string.download_error, Toast.LENGTH_SHORT).show()
            return
        }
        // Invalid URLs are refused before Uri.parse and the request builder see them.
        if (!URLUtil.isValidUrl(url)) {
            Toast.makeText(context, R.string.download_error, Toast.LENGTH_SHORT).show()
            return
        }

        // The guessed name serves both as the notification title and as the file name in
        // Downloads.
        val fileName = resolveFileName(url, contentDisposition, mimeType)
        val downloadUri = Uri.parse(url)

        val request = DownloadManager.Request(downloadUri).apply {
            setTitle(fileName)
            setDescription(context.getString(R.string.downloading_file))
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            setAllowedOverMetered(true)
            setAllowedOverRoaming(true)
            if (!mimeType.isNullOrBlank()) {
                setMimeType(mimeType)
            }
            // DownloadManager sends its request apart from the WebView, so session cookies are
            // copied in as a header, and only when resolveCookie finds a non-blank value.
            resolveCookie(url)?.takeIf { it.isNotBlank() }?.let { cookie ->
                addRequestHeader("Cookie", cookie)
            }
            if (!userAgent.isNullOrBlank()) {
                addRequestHeader("User-Agent", userAgent)
            }
            // Without a referer from the caller the app's base URL is sent, so every request
            // carries one.
            if (!referer.isNullOrBlank()) {
                addRequestHeader("Referer", referer)
            } else {
                addRequestHeader("Referer", AppConstants.appConfig.baseUrl)
            }
        }

        try {
            // Any exception from enqueue becomes the error toast; the success toast only means the
            // download was queued.
            downloadManager.enqueue(request)
            Toast.makeText(context, R.string.download_started, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(context, R.string.download_error, Toast.LENGTH_SHORT).show()
        }
    }

    fun saveBytesToDownloads(bytes: ByteArray, fileName: String, mimeType: String) {
        try {
            // IS_PENDING set to 1 keeps the new entry hidden from other apps while the bytes are
            // written, and it is reset to 0 once the stream is closed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                }

                val resolver = context.contentResolver
                // A null URI or a null stream is turned into an exception so it reaches the same
                // catch and error toast.
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: throw IllegalStateException("Cannot create download file")

                resolver.openOutputStream(uri)?.use { stream ->
                    stream.write(bytes)
                } ?: throw IllegalStateException("Cannot open output stream")

                // values is cleared so the update changes only IS_PENDING and leaves name, type
                // and path as inserted.
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            } else {
                @Suppress("DEPRECATION")
                val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                downloadsDir.mkdirs()
                // Collisions are resolved by numbering: if report.pdf exists the loop tries report
                // (1).pdf, then report (2).pdf; a name without a dot has no extension to keep, so
                // notes becomes notes (1).
                val baseName = fileName.substringBeforeLast('.')
                var outputFile = File(downloadsDir, fileName)
                var copy = 1
                while (outputFile.exists()) {
                    outputFile = File(downloadsDir, "$baseName (${copy++})${fileName.removePrefix(baseName)}")
                }
                FileOutputStream(outputFile).use { stream ->
                    stream.write(bytes)
                }
            }

            Toast.makeText(context, R.string.download_started, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(context, R.string.download_error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * guessFileName draws on the Content-Disposition header, the URL and the MIME type; a blank
     * result falls back to obreza_ followed by the current time in milliseconds.
     */
    private fun resolveFileName(url: String, contentDisposition: String?, mimeType: String?): String {
        val guessed = URLUtil.guessFileName(url, contentDisposition, mimeType)
        return guessed.ifBlank { "obreza_${System.currentTimeMillis()}" }
    }

    // Tries cookies for the URL, its origin, then, for the app's own domain only, its base URL and host.
    private fun resolveCookie(url: String): String? {
        val cookieManager = CookieManager.getInstance()
        val uri = Uri.parse(url)
        // With no host to match, the base URL's cookies are returned directly, before the domain
        // check below.
        val host = uri.host ?: return cookieManager.getCookie(AppConstants.appConfig.baseUrl)

        val ownDomain = DomainValidator.canDownloadFrom(url, AppConstants.appConfig.allowedHost)
        // All four lookups run before the list is built; takeIf drops the base-URL cookies for
        // URLs DomainValidator rejects and listOfNotNull drops missing ones, so such URLs get only
        // cookies stored for their own URL or origin.
        val candidates = listOfNotNull(
            cookieManager.getCookie(url),
            uri.scheme?.let { scheme -> cookieManager.getCookie("$scheme://$host") },
            cookieManager.getCookie(AppConstants.appConfig.baseUrl).takeIf { ownDomain },
            cookieManager.getCookie("https://${AppConstants.appConfig.allowedHost}").takeIf { ownDomain }
        )

        // List order sets precedence, exact URL before origin before base URL; null is returned
        // when every candidate is missing or blank.
        return candidates.firstOrNull { it.isNotBlank() }
    }
}
