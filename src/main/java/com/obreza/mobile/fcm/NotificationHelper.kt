package com.obreza.mobile.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.obreza.mobile.R

/**
 * Creates the channels the app posts to: new orders (high importance) and general messages.
 */
object NotificationHelper {

    const val CHANNEL_ORDERS = "obreza_orders"
    const val CHANNEL_GENERAL = "obreza_general"

    fun createNotificationChannel(context: Context) {
        // Channels exist from API 26; below that the notification's own settings apply.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val orders = NotificationChannel(
            CHANNEL_ORDERS,
            context.getString(R.string.channel_orders_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            // OrderNotificationManager plays its own looping alert for new orders.
            setSound(null, null)
        }
        val general = NotificationChannel(
            CHANNEL_GENERAL,
            context.getString(R.string.channel_general_name),
            NotificationManager.IMPORTANCE_DEFAULT
        )
        context.getSystemService(NotificationManager::class.java)
            .createNotificationChannels(listOf(orders, general))
    }
}
