package com.obreza.mobile.util

import android.net.Uri

object LinkHandler {

    /**
     * Order matters: the first match wins. "intent:" is in EXTERNAL_SCHEMES but is excluded from
     * GENERIC, so it returns null and the caller handles it.
     */
    fun getExternalIntentAction(url: String): ExternalLinkType? {
        val lowerUrl = url.lowercase()
        return when {
            lowerUrl.startsWith("tel:") -> ExternalLinkType.PHONE
            lowerUrl.startsWith("mailto:") -> ExternalLinkType.EMAIL
            // The helpers get the lowercased URL, so their literals must stay lowercase.
            isGoogleMapsUrl(lowerUrl) -> ExternalLinkType.MAPS
            isWhatsAppUrl(lowerUrl) -> ExternalLinkType.WHATSAPP
            isTelegramUrl(lowerUrl) -> ExternalLinkType.TELEGRAM
            DomainValidator.isExternalScheme(url) && !lowerUrl.startsWith("intent:") ->
                ExternalLinkType.GENERIC
            else -> null
        }
    }

    /**
     * The extension comes from the path only, so "/files/Report.PDF?v=2" yields "pdf". With no
     * dot, substringAfterLast gives "", which never matches. URLs without a path, such as
     * "mailto:x", return false. The invoice and attachment words count only as the last path
     * segment, so "/orders/12/invoice" is a download and the "/invoices" page is not.
     */
    fun isDownloadUrl(url: String): Boolean {
        val lowerUrl = url.lowercase()
        val path = Uri.parse(url).path?.lowercase() ?: return false
        val extension = path.substringAfterLast('.', "")
        val lastSegment = path.substringAfterLast('/')

        return extension in AppConstants.DOWNLOAD_EXTENSIONS ||
            path.contains("/download") ||
            path.contains("/export") ||
            lastSegment == "invoice" ||
            lastSegment == "facture" ||
            lowerUrl.contains("/pdf") ||
            lowerUrl.contains("format=pdf") ||
            lowerUrl.contains("download=") ||
            lastSegment == "attachment"
    }

    /**
     * True for blob: and data: URLs.
     */
    fun isSpecialDownloadScheme(url: String): Boolean {
        val lower = url.lowercase()
        return lower.startsWith("blob:") || lower.startsWith("data:")
    }

    /**
     * An attachment Content-Disposition decides alone. Without one, only the URL is judged, as in
     * shouldOverrideUrlLoading.
     */
    fun shouldHandleAsDownload(url: String, contentDisposition: String? = null): Boolean {
        if (contentDisposition?.contains("attachment", ignoreCase = true) == true) {
            return true
        }
        val lower = url.lowercase()
        return lower.startsWith("blob:") ||
            lower.startsWith("data:") ||
            isDownloadUrl(url) ||
            lower.endsWith(".pdf") ||
            lower.contains("content-type=application/pdf")
    }

    private fun isGoogleMapsUrl(url: String): Boolean {
        return url.contains("google.com/maps") ||
            url.contains("maps.google.com") ||
            url.startsWith("geo:")
    }

    private fun isWhatsAppUrl(url: String): Boolean {
        return url.startsWith("whatsapp:") ||
            url.contains("wa.me/") ||
            url.contains("api.whatsapp.com")
    }

    private fun isTelegramUrl(url: String): Boolean {
        return url.startsWith("tg:") ||
            url.startsWith("telegram:") ||
            url.contains("t.me/")
    }

    enum class ExternalLinkType {
        PHONE,
        EMAIL,
        MAPS,
        WHATSAPP,
        TELEGRAM,
        GENERIC
    }
}
