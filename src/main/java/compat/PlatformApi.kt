package compat

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.annotation.RequiresApi

/**
 * API-26 calls, kept apart so that each caller's version check guards them.
 */
@RequiresApi(26)
object PlatformApi {
    // Low importance: the foreground-service notification shows without sound or peeking.
    fun createChannel(id: String, name: String): NotificationChannel =
        NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW)

    fun prepareChannel(channel: NotificationChannel) {
        channel.setShowBadge(false)
    }

    fun configureChannel(channel: NotificationChannel) {
        channel.enableVibration(false)
    }

    fun startForegroundService(context: Context, intent: Intent) {
        context.startForegroundService(intent)
    }
}
