package com.obreza.mobile.fcm.token

import android.util.Log

/**
 * All output goes under one tag, so filtering logcat by ObrezaFCM shows every message.
 */
object DeviceTokenLogger {
    const val TAG = "ObrezaFCM"

    fun log(message: String) {
        Log.i(TAG, message)
    }

    fun warn(message: String) {
        Log.w(TAG, message)
    }

    fun error(message: String, throwable: Throwable? = null) {
        if (throwable != null) {
            Log.e(TAG, message, throwable)
        } else {
            Log.e(TAG, message)
        }
    }

    fun stacktrace(throwable: Throwable) {
        Log.e(TAG, "Exception Stacktrace", throwable)
    }
}
