/*
 * Contract that takes a deep link URL string and returns a Boolean.
 */
package com.obreza.mobile.feature

interface DeepLinkFeature {
    fun handleDeepLink(url: String): Boolean
}
