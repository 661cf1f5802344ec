/*
 * Contract for a barcode scan that returns text, with an optional cancel callback.
 */
package com.obreza.mobile.feature

interface BarcodeScannerFeature {
    fun scan(onResult: (String) -> Unit, onCancelled: () -> Unit = {})
}
