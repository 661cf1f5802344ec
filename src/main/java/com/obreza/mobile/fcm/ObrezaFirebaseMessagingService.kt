/*
 * Receives FCM messages and token refreshes: messages the order manager identifies as new orders
 * go to its remote-message handler, others become a general notification, and each new token goes
 * to the device-token registrar.
 */
package com.obreza.mobile.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.obreza.mobile.fcm.token.DeviceTokenRegistrar

/**
 * Handles FCM delivery and forwards supported payloads into the existing notification pipeline.
 */
class ObrezaFirebaseMessagingService : FirebaseMessagingService() {

	override fun onMessageReceived(message: RemoteMessage) {
		super.onMessageReceived(message)
		val data = message.data
		val notificationTitle = message.notification?.title
		val notificationBody = message.notification?.body

		if (OrderNotificationManager.isNewOrderMessage(data)) {
			// Title and body prefer the notification payload and fall back to data keys, so
			// data-only messages still carry text; body tries "body" first, then "message".
			val title = notificationTitle ?: data["title"]
			val body = notificationBody ?: data["body"] ?: data["message"]
			OrderNotificationManager.handleRemoteMessage(
				context = applicationContext,
				data = data,
				title = title,
				body = body,
			)
			return
		} else {
			// General notifications
			val title = notificationTitle ?: data["title"]
			val body = notificationBody ?: data["body"] ?: data["message"]
			
			// A general notification needs both texts, so a message whose title or body is null or
			// blank is dropped without showing anything.
			if (!title.isNullOrBlank() && !body.isNullOrBlank()) {
				OrderNotificationManager.showGeneralNotification(
					context = applicationContext,
					title = title,
					message = body
				)
			}
		}
	}

	override fun onNewToken(token: String) {
		super.onNewToken(token)
		DeviceTokenRegistrar.onNewFcmToken(applicationContext, token)
	}
}
