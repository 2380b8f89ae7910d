package org.belvotro.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent

/**
 * An update notice that reaches the app from outside: a notification on the "updates" channel opens
 * MainActivity with EXTRA_OPEN_UPDATE, which asks for the update page once.
 */
object UpdatePush {
    const val CHANNEL = "updates"
    const val EXTRA_OPEN_UPDATE = "org.belvotro.app.extra.OPEN_UPDATE"

    fun initialize(context: Context) {
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, appText(R.string.app_update_title), NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    /** True once for an intent that asks for the update page; the request is removed from it. */
    fun consumeUpdateIntent(intent: Intent?): Boolean {
        if (intent?.getBooleanExtra(EXTRA_OPEN_UPDATE, false) != true) return false
        intent.removeExtra(EXTRA_OPEN_UPDATE)
        return true
    }
}
