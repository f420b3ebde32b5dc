package com.jalterix.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Logs device boot; WorkManager reschedules its own work after a reboot.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Only boot broadcasts are logged; this receiver reschedules nothing itself.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            Log.d(
                "JalteRix",
                "Boot completed — WorkManager will auto-reschedule"
            )
        }
    }
}
