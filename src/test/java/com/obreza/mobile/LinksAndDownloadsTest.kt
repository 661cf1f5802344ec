/*
 * Checks how MainActivity's WebView clients handle navigation, downloads, blob: and data: saves
 * and SSL errors by calling their callbacks directly. Field initializers build a fresh activity
 * per test, which starts on the login URL. navigate returns shouldOverrideUrlLoading's answer:
 * false means the WebView loads the URL itself, while true means the app handled or refused it.
 * Saved files are checked through the content resolver's recorded inserts and the output streams
 * registered for their URIs.
 */
package com.obreza.mobile

import android.app.DownloadManager
import android.content.ContentUris
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.obreza.mobile.download.BlobDownloadHandler
import com.obreza.mobile.util.AppConstants
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

/** External links, URL rules, downloads, blob:/data: saves and SSL errors. */
@RunWith(RobolectricTestRunner::class)
class LinksAndDownloadsTest {

    private val config = AppConstants.appConfig
    /**
     * JUnit makes a new instance per test, so each test starts with its own connected
     * MainActivity.
     */
    private val activity = Host.startMain().get()
    private val view = Host.webView(activity)
    private val web = Host.shadowWeb(activity)
    private val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))

    /**
     * Imitates a tapped link: a main-frame GET with a user gesture that is not a redirect.
     */
    private fun navigate(url: String) = web.webViewClient.shouldOverrideUrlLoading(view, object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }).also { Host.idle() }

    private fun toast(id: Int) = ShadowToast.showedToast(activity.getString(id))

    @Test
    fun externalLinksOpenInOtherAppsOrToastWhenNoneCan() {
        // With checkActivities on, startActivity throws ActivityNotFoundException when no app
        // resolves the intent, so the first tel: link finds none.
        shadowOf(Host.app).checkActivities(true)
        assertTrue(navigate("tel:+15550100"))
        assertTrue(toast(R.string.external_link_not_found))

        val phone = Intent(Intent.ACTION_VIEW, Uri.parse("tel:+15550100"))
        // A resolver for the same ACTION_VIEW intent lets the second attempt start the phone app.
        shadowOf(Host.app.packageManager).addResolveInfoForIntent(phone, ResolveInfo())
        assertTrue(navigate("tel:+15550100"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("tel:+15550100", started.dataString)
        // The WebView itself never left the login page.
        assertEquals(config.loginUrl, web.lastLoadedUrl)
    }

    @Test
    fun allowedHostLoadsInsideServiceDownloadsAreEnqueuedOtherHostsAreBlocked() {
        // Portal pages return false and load inside the WebView, and no download is queued.
        assertFalse(navigate(config.baseUrl + "/orders"))
        assertFalse(navigate(config.baseUrl + "/invoices"))
        assertEquals(0, downloads.requestCount)

        // A PDF on this other host goes to DownloadManager, titled with the last path segment.
        assertTrue(navigate("https://files.serviceportal.example/reports/march.pdf"))
        assertEquals(1, downloads.requestCount)
        assertEquals("march.pdf", shadowOf(downloads.getRequest(0)).title)

        // Any other host is refused: nothing is queued, download_failed is toasted and the WebView
        // does not navigate.
        assertTrue(navigate("https://tracker.example/page"))
        assertEquals(1, downloads.requestCount)
        assertTrue(toast(R.string.download_failed))
        assertEquals(config.loginUrl, web.lastLoadedUrl)
    }

    @Test
    fun downloadListenerEnqueuesWithHeaderNameCookieAndReferer() {
        val url = config.baseUrl + "/api/export/42"
        CookieManager.getInstance().setCookie(url, "session=abc")
        // The filename in Content-Disposition is used as the title instead of the URL's last
        // segment "42".
        web.downloadListener.onDownloadStart(url, "TestAgent", "attachment; filename=\"report.csv\"", "text/csv", 10)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("report.csv", request.title)
        assertEquals(url, request.uri.toString())
        assertEquals("text/csv", request.mimeType)
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertEquals("session=abc", headers["Cookie"])
        assertEquals("TestAgent", headers["User-Agent"])
        // Referer is the page the WebView is showing, here the login URL.
        assertEquals(config.loginUrl, headers["Referer"])
        assertTrue(toast(R.string.download_started))

        // An unparsable URL is refused before anything is queued, and download_error is toasted.
        web.downloadListener.onDownloadStart("not a url", "TestAgent", null, null, 0)
        assertEquals(1, downloads.requestCount)
        assertEquals(activity.getString(R.string.download_error), ShadowToast.getTextOfLatestToast())

        // A foreign host gets its own cookies only, never the portal's session.
        web.downloadListener.onDownloadStart("https://cdn.example/a.pdf", "TestAgent", null, "application/pdf", 10)
        assertFalse(shadowOf(downloads.getRequest(1)).requestHeaders.any { it.first == "Cookie" })
    }

    @Test
    fun dataAndBlobUrlsAreSavedToDownloadsUnderSanitizedNames() {
        val resolver = shadowOf(activity.contentResolver)
        // Content URIs with ids 1 to 3 are bound to byte buffers. setNextDatabaseIdForInserts(1)
        // makes the three inserts get exactly these ids, so each save's bytes land in saved[0],
        // saved[1] and saved[2] in order.
        val saved = (1..3).map { id ->
            ByteArrayOutputStream().also {
                resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id.toLong()), it)
            }
        }
        resolver.setNextDatabaseIdForInserts(1)
        val bridge = web.getJavascriptInterface(BlobDownloadHandler.JS_INTERFACE_NAME) as BlobDownloadHandler.AndroidBridge

        // A base64 data: URL, where each ':' and '?' in the name becomes '_'.
        bridge.handleLinkDownload("data:text/plain;base64,SGVsbG8=", "a:b?.txt")
        Host.idle()
        // A non-base64 data: URL whose percent-escapes are decoded before saving.
        bridge.handleLinkDownload("data:text/csv,x%2Cy%0A1%2C2", "table.csv")
        Host.idle()
        // A blob: URL is not saved at once. The app evaluates a page fetch, and the data comes
        // back through onBlobReady, called here by hand as base64 with name and MIME type.
        bridge.handleLinkDownload("blob:${config.baseUrl}/1234", "invoice 7.pdf")
        Host.idle()
        assertTrue(web.lastEvaluatedJavascript.contains("fetch('blob:${config.baseUrl}/1234')"))
        bridge.onBlobReady("JVBERi0=", "invoice 7.pdf", "application/pdf")
        Host.idle()

        val inserts = resolver.insertStatements.map { it.contentValues }
        // Spaces stay in names: "invoice 7.pdf" is kept as given.
        assertEquals(listOf("a_b_.txt", "table.csv", "invoice 7.pdf"), inserts.map { it.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) })
        assertEquals(listOf("text/plain", "text/csv", "application/pdf"), inserts.map { it.getAsString(MediaStore.MediaColumns.MIME_TYPE) })
        assertEquals("Hello", saved[0].toString())
        assertEquals("x,y\n1,2", saved[1].toString())
        assertArrayEquals("%PDF-".toByteArray(), saved[2].toByteArray())

        // A fetch failure reported by the page ends in the download_error toast.
        bridge.onBlobError("fetch failed")
        Host.idle()
        assertEquals(activity.getString(R.string.download_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sslErrorsShowTheirMessageAndCancelOnlyCancels() {
        val certificate = SslCertificate("portal", "issuer", "2020-01-01", "2030-01-01")
        val messages = mapOf(
            SslError.SSL_UNTRUSTED to R.string.ssl_untrusted,
            SslError.SSL_EXPIRED to R.string.ssl_expired,
            SslError.SSL_IDMISMATCH to R.string.ssl_idmismatch,
            SslError.SSL_NOTYETVALID to R.string.ssl_notyetvalid,
            SslError.SSL_INVALID to R.string.ssl_unknown,
        )
        for ((type, message) in messages) {
            var cancelled = false
            val handler = object : SslErrorHandler() {
                override fun cancel() { cancelled = true }
                // proceed throws, so the test fails if any error type lets the load continue.
                override fun proceed() = throw AssertionError("must not proceed")
            }
            web.webViewClient.onReceivedSslError(view, handler, SslError(type, certificate, config.baseUrl))
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals(activity.getString(message), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
            // The negative button must call cancel on the handler for every error type.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            Host.idle()
            assertTrue(cancelled)
        }
    }
}
