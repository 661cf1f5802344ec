/*
 * Contract for checking availability, then recognizing with a string result callback.
 */
package com.obreza.mobile.feature

interface FaceRecognitionFeature {
    fun isAvailable(): Boolean
    fun recognize(onResult: (String) -> Unit)
}
