/*
 * Contract for checking availability, then starting and stopping tag reading with string
 * callbacks.
 */
package com.obreza.mobile.feature

interface NfcFeature {
    fun isAvailable(): Boolean
    fun startReading(onTagDetected: (String) -> Unit)
    fun stopReading()
}
