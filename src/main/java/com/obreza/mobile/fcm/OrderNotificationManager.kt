/*
 * Turns incoming push data into notifications and keeps two pieces of state across calls: a badge
 * count in SharedPreferences and one looping MediaPlayer in alertPlayer. handleRemoteMessage
 * raises the count, posts under the fixed ORDER_NOTIFICATION_ID and then starts the alert.
 * stopAlert and clearBadge undo these separately, so a caller must use both to silence and reset.
 * General messages go to the other channel with no count and no sound, and both kinds open
 * MainActivity.
 */
package com.obreza.mobile.fcm

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.edit
import com.obreza.mobile.R
import com.obreza.mobile.presentation.main.MainActivity

/**
 * Posts new-order and general notifications. A new order also raises the badge count and starts
 * a looping alert sound that plays until stopAlert.
 */
object OrderNotificationManager {

    /**
     * Put as true on the MainActivity intent only for order notifications, so a launch from one
     * can be told apart from other launches.
     */
    const val EXTRA_FROM_ORDER_NOTIFICATION = "extra_from_order_notification"
    /**
     * Fixed id: a second order replaces the first notification instead of adding one. clearBadge
     * cancels by it, and it is also the PendingIntent request code for order taps.
     */
    const val ORDER_NOTIFICATION_ID = 1001

    private const val KEY_TYPE = "type"
    private const val TYPE_NEW_ORDER = "new_order"
    private const val PREFS_NAME = "obreza_orders"
    private const val KEY_BADGE_COUNT = "badge_count"

    /**
     * At most one player exists: startAlert returns early while it is set, and stopAlert releases
     * it and sets it back to null. Both run under the object's lock.
     */
    private var alertPlayer: MediaPlayer? = null

    /** A new-order message carries the data entry type = new_order (any letter case). */
    fun isNewOrderMessage(data: Map<String, String>): Boolean =
        data[KEY_TYPE].equals(TYPE_NEW_ORDER, ignoreCase = true)

    /** data is the whole payload; title and body are already picked from it by the caller. */
    fun handleRemoteMessage(context: Context, data: Map<String, String>, title: String?, body: String?) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The count is read, raised and written back, so it counts orders since the last
        // clearBadge. For example, with 2 stored, this order shows 3.
        val badgeCount = prefs.getInt(KEY_BADGE_COUNT, 0) + 1
        prefs.edit { putInt(KEY_BADGE_COUNT, badgeCount) }

        val notification = NotificationCompat.Builder(context, NotificationHelper.CHANNEL_ORDERS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title ?: context.getString(R.string.order_notification_title))
            .setContentText(body ?: context.getString(R.string.order_notification_body))
            .setNumber(badgeCount)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(openMainActivity(context, fromOrder = true))
            .build()
        NotificationManagerCompat.from(context).notify(ORDER_NOTIFICATION_ID, notification)
        // Runs after notify, so the notification shows even when no sound can play. An order that
        // arrives while the alert loops starts no second player.
        startAlert(context)
    }

    fun showGeneralNotification(context: Context, title: String, message: String) {
        val notification = NotificationCompat.Builder(context, NotificationHelper.CHANNEL_GENERAL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setContentIntent(openMainActivity(context, fromOrder = false))
            .build()
        // Each general message gets its own notification.
        NotificationManagerCompat.from(context).notify(System.currentTimeMillis().toInt(), notification)
    }

    @Synchronized
    fun stopAlert(context: Context) {
        alertPlayer?.run {
            if (isPlaying) stop()
            release()
        }
        alertPlayer = null
    }

    fun clearBadge(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit { putInt(KEY_BADGE_COUNT, 0) }
        NotificationManagerCompat.from(context).cancel(ORDER_NOTIFICATION_ID)
    }

    @Synchronized
    private fun startAlert(context: Context) {
        if (alertPlayer != null) return
        // Uses the alarm sound first and falls back to the default notification sound when no
        // default alarm URI exists.
        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        alertPlayer = try {
            MediaPlayer().apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                setDataSource(context.applicationContext, sound)
                isLooping = true
                // prepare runs synchronously. Any failure during setup or start is caught below
                // and leaves alertPlayer null, so the next order tries again.
                prepare()
                start()
            }
        } catch (e: Exception) {
            // No playable alert sound on this device: the notification still shows.
            null
        }
    }

    private fun openMainActivity(context: Context, fromOrder: Boolean): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of
            // stacking a second one. NEW_TASK lets the intent start an activity from outside one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (fromOrder) putExtra(EXTRA_FROM_ORDER_NOTIFICATION, true)
        }
        // The request codes differ (ORDER_NOTIFICATION_ID against 0). Otherwise the two intents,
        // which differ only in extras, would share one PendingIntent, and FLAG_UPDATE_CURRENT
        // would overwrite one's extras with the other's.
        return PendingIntent.getActivity(
            context,
            if (fromOrder) ORDER_NOTIFICATION_ID else 0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
