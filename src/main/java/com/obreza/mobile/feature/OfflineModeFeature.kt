/*
 * Contract for storing, fetching and clearing HTML keyed by URL. A fetch can return null.
 */
package com.obreza.mobile.feature

interface OfflineModeFeature {
    fun getCachedPage(url: String): String?
    fun cachePage(url: String, html: String)
    fun clearCache()
}
