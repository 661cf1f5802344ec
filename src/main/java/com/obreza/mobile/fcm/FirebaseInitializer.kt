package com.obreza.mobile.fcm

import android.content.Context
import com.google.firebase.FirebaseApp

/**
 * Initializes the default FirebaseApp from the app's Firebase string resources (google_app_id,
 * gcm_defaultSenderId, google_api_key, project_id), once.
 */
object FirebaseInitializer {

    @Synchronized
    fun ensureInitialized(context: Context) {
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context.applicationContext)
        }
    }
}
