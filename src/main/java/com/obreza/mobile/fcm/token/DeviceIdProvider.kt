package com.obreza.mobile.fcm.token

import android.content.Context
import androidx.core.content.edit
import java.util.UUID

/**
 * A random id made on first use and kept in SharedPreferences, so it stays the same for this
 * installation across restarts.
 */
internal object DeviceIdProvider {

    private const val PREFS_NAME = "obreza_device"
    private const val KEY_DEVICE_ID = "device_id"

    @Synchronized
    fun getDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.getString(KEY_DEVICE_ID, null)?.let { return it }
        val deviceId = UUID.randomUUID().toString()
        prefs.edit(commit = true) { putString(KEY_DEVICE_ID, deviceId) }
        return deviceId
    }
}
