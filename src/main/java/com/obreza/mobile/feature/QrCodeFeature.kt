/*
 * Contract for a QR scan that returns text, with an optional cancel callback.
 */
package com.obreza.mobile.feature

interface QrCodeFeature {
    fun scan(onResult: (String) -> Unit, onCancelled: () -> Unit = {})
}
