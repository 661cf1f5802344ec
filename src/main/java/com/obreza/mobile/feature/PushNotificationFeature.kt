/*
 * Contract for registering a token string and subscribing to named topics.
 */
package com.obreza.mobile.feature

interface PushNotificationFeature {
    fun registerToken(token: String)
    fun subscribeToTopic(topic: String)
}
