/*
 * Robolectric tests that feed data messages to the messaging service, then read the posted
 * notifications and any MediaPlayer the app creates. The init block registers the default alarm
 * sound with the media shadow and records every player created. This lets alertPlaying() check
 * that the newest player is started and looping. stopAlert runs after each test so that a looping
 * alert does not carry into the next one.
 */
package com.obreza.mobile

import android.app.Notification
import android.app.NotificationManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import com.google.firebase.messaging.RemoteMessage
import com.obreza.mobile.fcm.ObrezaFirebaseMessagingService
import com.obreza.mobile.fcm.OrderNotificationManager
import com.obreza.mobile.presentation.main.MainActivity
import com.obreza.mobile.util.AppConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Push messages, the order alert and the badge. */
@RunWith(RobolectricTestRunner::class)
class PushNotificationsTest {

    private val notifications = shadowOf(Host.app.getSystemService(NotificationManager::class.java))
    private val service = Robolectric.buildService(ObrezaFirebaseMessagingService::class.java).create().get()
    private val players = mutableListOf<MediaPlayer>()

    init {
        // The device's alarm sound, as the host's media player would find it.
        val alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        // MediaInfo takes a duration and a preparation delay; a zero delay lets the alarm URI be
        // prepared and started at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.app, alarm), ShadowMediaPlayer.MediaInfo(3000, 0))
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    }

    @After
    fun stopAlert() = OrderNotificationManager.stopAlert(Host.app)

    private fun receive(vararg data: Pair<String, String>) {
        service.onMessageReceived(RemoteMessage.Builder("portal@fcm").setData(mapOf(*data)).build())
        Host.idle()
    }

    /**
     * Order notifications share one fixed id, so each new order replaces the previous notification
     * instead of adding another.
     */
    private fun orderNotification(): Notification? = notifications.getNotification(OrderNotificationManager.ORDER_NOTIFICATION_ID)

    private fun alertPlaying() = players.lastOrNull()?.let { shadowOf(it).state == ShadowMediaPlayer.State.STARTED && it.isLooping } == true

    @Test
    fun newOrderPostsTheOrderNotificationWithBadgeAndAlertOthersNeedTitleAndBody() {
        // new_order posts under the order id with the given title and body and number 1. Its tap
        // intent opens MainActivity with the order flag, and the looping alert starts.
        receive("type" to "new_order", "title" to "Order 12", "body" to "2 items")
        val order = orderNotification()!!
        assertEquals("Order 12", order.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("2 items", order.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(1, order.number)
        val tap = shadowOf(order.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertTrue(tap.getBooleanExtra(OrderNotificationManager.EXTRA_FROM_ORDER_NOTIFICATION, false))
        assertTrue(alertPlaying())

        // The type is matched regardless of case, and a missing title falls back to the string
        // resource. The number counts up to 2, and no second player is created while the alert is
        // playing.
        receive("type" to "NEW_ORDER")
        assertEquals(2, orderNotification()!!.number)
        assertEquals(Host.app.getString(R.string.order_notification_title), orderNotification()!!.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(1, players.size)

        // Other messages need a title and a text, with "message" read as the body. One with only a
        // title posts nothing, which leaves two notifications.
        receive("title" to "Maintenance", "message" to "Tonight at 22:00")
        val general = notifications.allNotifications.single { it.extras.getString(Notification.EXTRA_TITLE) == "Maintenance" }
        assertEquals("Tonight at 22:00", general.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(MainActivity::class.java.name, shadowOf(general.contentIntent).savedIntent.component!!.className)

        receive("title" to "No body")
        assertEquals(2, notifications.allNotifications.size)
    }

    @Test
    fun openingFromTheOrderNotificationStopsTheAlertAndTheOrdersPageClearsTheBadge() {
        receive("type" to "new_order")
        assertTrue(alertPlaying())
        val tap = shadowOf(orderNotification()!!.contentIntent).savedIntent
        Host.setConnected(true)
        // Launching from the tap intent stops the alert and takes the flag off the activity's
        // intent.
        val activity = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        Host.idle()
        assertFalse(alertPlaying())
        assertFalse(activity.intent.hasExtra(OrderNotificationManager.EXTRA_FROM_ORDER_NOTIFICATION))

        // A non-orders page leaves the order notification in place. The orders page cancels it,
        // and the next order starts the count again at 1.
        Host.finishPage(activity, AppConstants.appConfig.baseUrl + "/dashboard")
        assertTrue(orderNotification() != null)
        Host.finishPage(activity, AppConstants.appConfig.baseUrl + "/orders/")
        assertNull(orderNotification())
        receive("type" to "new_order")
        assertEquals(1, orderNotification()!!.number)
    }
}
