/*
 * Contract for checking biometric availability, then authenticating with success or error
 * callbacks.
 */
package com.obreza.mobile.feature

interface BiometricAuthFeature {
    fun isAvailable(): Boolean
    fun authenticate(onSuccess: () -> Unit, onError: (String) -> Unit = {})
}
