/*
 * Plain checks of the app's rule helpers, with no activity: which URLs are on the allowed host,
 * how external links are classed, where the bearer token is read from, what counts as the orders
 * page and the size limit on uploads. Only the token test touches shared state, the cookie store
 * and the token cache, and it clears the cache at the end.
 */
package com.obreza.mobile

import android.net.Uri
import android.webkit.CookieManager
import com.obreza.mobile.fcm.OrdersPageDetector
import com.obreza.mobile.fcm.token.AuthTokenProvider
import com.obreza.mobile.media.ImageProcessError
import com.obreza.mobile.media.ImageProcessResult
import com.obreza.mobile.media.ImageProcessor
import com.obreza.mobile.util.DomainValidator
import com.obreza.mobile.util.LinkHandler
import com.obreza.mobile.util.LinkHandler.ExternalLinkType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.RandomAccessFile

/** The rules the app rests on: hosts, links, bearer tokens, the orders page and upload limits. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    private val host = "panel.serviceportal.example"

    @Test
    fun allowedHostNeedsHttpsAndTheHostOrASubdomain() {
        // https on the host or one of its subdomains passes. A name that merely ends with the host
        // text fails, and so does plain http.
        assertTrue(DomainValidator.isAllowedUrl("https://$host/orders", host))
        assertTrue(DomainValidator.isAllowedUrl("https://a.$host/", host))
        assertFalse(DomainValidator.isAllowedUrl("https://x$host/", host))
        assertFalse(DomainValidator.isAllowedUrl("http://$host/", host))
        // Downloads are looser: plain http and a sibling host under the same parent domain both
        // pass.
        assertTrue(DomainValidator.canDownloadFrom("http://files.serviceportal.example/a.pdf", host))
        // The login path is matched against the URL's path, not its query.
        assertTrue(DomainValidator.isLoginPath("https://$host/login?next=/orders", "/login"))
        assertFalse(DomainValidator.isLoginPath("https://$host/orders?from=/login", "/login"))
    }

    @Test
    fun externalLinkTypesAndDownloadUrls() {
        // Schemes are matched regardless of case (TEL). Messaging hosts get their own types and
        // other schemes fall to GENERIC, while intent URLs and ordinary https pages give null.
        mapOf(
            "TEL:123" to ExternalLinkType.PHONE,
            "mailto:a@b.example" to ExternalLinkType.EMAIL,
            "geo:0,0" to ExternalLinkType.MAPS,
            "https://wa.me/123" to ExternalLinkType.WHATSAPP,
            "https://t.me/channel" to ExternalLinkType.TELEGRAM,
            "market://details?id=x" to ExternalLinkType.GENERIC,
        ).forEach { (url, type) -> assertEquals(url, type, LinkHandler.getExternalIntentAction(url)) }
        assertNull(LinkHandler.getExternalIntentAction("intent://scan#Intent;end"))
        assertNull(LinkHandler.getExternalIntentAction("https://$host/orders"))
        // Download detection ignores the case of the extension and ignores the query string.
        assertTrue(LinkHandler.isDownloadUrl("https://$host/files/Report.PDF?v=2"))
        assertFalse(LinkHandler.isDownloadUrl("https://$host/orders/12"))
    }

    @Test
    fun bearerTokenComesFromTheCacheElseTheApiCookies() {
        val jwt = "eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiIxIn0.c2ln"
        val cookies = CookieManager.getInstance()
        val api = "https://portal.service-app.example"
        // An empty cookie store and an empty cache give null.
        assertNull(AuthTokenProvider.getBearerToken())
        cookies.setCookie(api, "theme=dark")
        // The Authorization cookie is URL-decoded and its Bearer prefix dropped; other cookies are
        // skipped.
        cookies.setCookie(api, "Authorization=Bearer%20$jwt")
        assertEquals(jwt, AuthTokenProvider.getBearerToken())
        cookies.removeAllCookies(null)
        // With no Authorization cookie, the token is found inside a URL-encoded JSON cookie value.
        cookies.setCookie(api, "state=%7B%22t%22%3A%22$jwt%22%7D")
        assertEquals(jwt, AuthTokenProvider.getBearerToken())
        // A cached value wins over the cookies and loses its Bearer prefix. Clearing it stops
        // later tests from seeing it.
        AuthTokenProvider.cacheBearerToken("Bearer cached")
        assertEquals("cached", AuthTokenProvider.getBearerToken())
        AuthTokenProvider.clearCachedBearerToken()
    }

    @Test
    fun ordersPageIsOrdersAndBelowOnTheAllowedHost() {
        // /orders and any path below it count. A path that only starts with the same letters does
        // not, and neither does another host.
        assertTrue(OrdersPageDetector.isOrdersPage("https://$host/orders"))
        assertTrue(OrdersPageDetector.isOrdersPage("https://$host/orders/12?tab=items"))
        assertFalse(OrdersPageDetector.isOrdersPage("https://$host/orders-archive"))
        assertFalse(OrdersPageDetector.isOrdersPage("https://elsewhere.example/orders"))
    }

    @Test
    fun uploadsRefuseLargeAndUnreadableFiles() {
        val app = Host.app
        val large = File(app.cacheDir, "large.bin")
        // setLength makes a file one byte over the limit without writing any data.
        RandomAccessFile(large, "rw").use { it.setLength(ImageProcessor.MAX_FILE_SIZE_BYTES + 1) }
        assertEquals(ImageProcessResult.Failure(ImageProcessError.FILE_TOO_LARGE), ImageProcessor.processGenericFile(app, Uri.fromFile(large)))
        assertEquals(ImageProcessResult.Failure(ImageProcessError.FILE_TOO_LARGE), ImageProcessor.processForUpload(app, Uri.fromFile(large)))
        val missing = Uri.fromFile(File(app.cacheDir, "missing.jpg"))
        // A file that does not exist fails with a read error, not as too large.
        assertEquals(ImageProcessResult.Failure(ImageProcessError.READ_FAILED), ImageProcessor.processForUpload(app, missing))
        val exact = File(app.cacheDir, "exact.bin")
        RandomAccessFile(exact, "rw").use { it.setLength(ImageProcessor.MAX_FILE_SIZE_BYTES) }
        // A file of exactly the limit is accepted, so only sizes above it are refused.
        assertTrue(ImageProcessor.processGenericFile(app, Uri.fromFile(exact)) is ImageProcessResult.Success)
    }
}
