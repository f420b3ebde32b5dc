package com.jalterix.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import jalterix.plugin.JalteRixPlugin

/**
 * Receives alarm intents for scheduled heartbeats and forwards them
 * to Dart as "heartbeatFired" events.
 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Alarms without a taskId are ignored.
        val taskId = intent.getStringExtra("taskId") ?: return

        // With no Dart listener attached, the event is dropped, not queued.
        val sink = JalteRixPlugin.eventSink ?: return
        val data = mapOf<String, Any?>(
            "type" to "heartbeatFired",
            "taskId" to taskId
        )
        sink.success(data)
    }
}
