/*
 * Exercises the methods the plugin answers, using a fresh Host for each start call and Robolectric
 * shadows in place of the system services. Each test calls in as Dart and then checks both the
 * answer and the side effect. The side effects covered are stored settings and the notification
 * channel, permission checks and settings screens, WorkManager work and its status, service
 * intents, battery and manifest data, exact alarms, and the event stream. Settings are stored in
 * JalteRixPlugin's companion object, which is static, so they outlive a Host.
 */
package jalterix.plugin

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.PowerManager
import android.provider.Settings
import androidx.work.WorkInfo
import com.jalterix.receiver.AlarmReceiver
import jalterix.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class JalteRixPluginTest {
    /**
     * Reads through host, so it is only valid after start. Because it is a getter, it always
     * follows the latest Host.
     */
    private val alarms get() = shadowOf(host.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private lateinit var host: Host

    /**
     * Calling this again within one test replaces host with a new Host, which attaches another
     * plugin and another Dart to the same application.
     */
    private fun start(withActivity: Boolean = true) = Host(withActivity).also { host = it }

    /**
     * Takes the oldest service intent the application started that no earlier call has taken yet.
     */
    private fun startedService(): Intent = shadowOf(host.app).nextStartedService

    @Test
    fun initializeStoresValuesAndCreatesChannel() {
        start()
        val answer = host.dart.call(
            "initialize",
            mapOf(
                "androidNotificationChannelId" to "guard",
                "androidNotificationChannelName" to "Guard",
                "defaultNotificationIcon" to "ic_guard",
                "callbackDispatcherHandle" to 7,
            )
        )
        // initialize answers true. The icon and the dispatcher handle land in companion fields,
        // with the handle widened to a Long.
        assertEquals(true, answer.value)
        assertEquals("ic_guard", JalteRixPlugin.defaultNotificationIcon)
        assertEquals(7L, JalteRixPlugin.callbackDispatcherHandle)
        val nm = host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals("Guard", nm.getNotificationChannel("guard").name)
        // The channel is created under the given id and name, with low importance.
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("guard").importance)

        // A partial map falls back to the defaults.
        host.dart.call("initialize", emptyMap<String, Any>())
        // An empty map resets the channel id to its default and the dispatcher handle to 0, so
        // values from the previous call are not carried over.
        assertEquals("lifecycle_guard_channel", JalteRixPlugin.notificationChannelId)
        assertEquals(0L, JalteRixPlugin.callbackDispatcherHandle)
    }

    @Test
    fun checkPermissionReportsEachKind() {
        start()
        fun check(permission: String) = host.dart.call("checkPermission", mapOf("permission" to permission)).value
        // Each kind reports false until the matching shadow grants it, and true after that.
        assertEquals(false, check("POST_NOTIFICATIONS"))
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(true, check("POST_NOTIFICATIONS"))

        assertEquals(false, check("BATTERY_OPTIMIZATION"))
        shadowOf(host.app.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .setIgnoringBatteryOptimizations(host.app.packageName, true)
        assertEquals(true, check("BATTERY_OPTIMIZATION"))

        // SCHEDULE_EXACT_ALARM reports false once the shadow forbids exact alarms.
        // FOREGROUND_SERVICE reports true with nothing granted, and a plain manifest name the
        // plugin does not handle reports false.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertEquals(false, check("SCHEDULE_EXACT_ALARM"))
        assertEquals(true, check("FOREGROUND_SERVICE"))
        assertEquals(false, check(Manifest.permission.CAMERA))
        // With no permission argument, the call gets no reply at all, so answered stays false.
        assertFalse(host.dart.call("checkPermission", emptyMap<String, Any>()).answered)
    }

    @Test
    fun requestPermissionOpensSettingsFromTheActivity() {
        start(withActivity = false)
        // With no activity attached, the request opens nothing and answers false.
        assertEquals(false, host.dart.call("requestPermission", mapOf("permission" to "BATTERY_OPTIMIZATION")).value)

        start()
        val activity = shadowOf(host.activity)
        assertEquals(true, host.dart.call("requestPermission", mapOf("permission" to "BATTERY_OPTIMIZATION")).value)
        // Battery optimisation opens the system's request screen. Exact alarms open their own
        // settings screen, with the app's package passed as a package: URI.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, activity.nextStartedActivity.action)
        assertEquals(true, host.dart.call("requestPermission", mapOf("permission" to "SCHEDULE_EXACT_ALARM")).value)
        val alarmIntent = activity.nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, alarmIntent.action)
        assertEquals("package:${host.app.packageName}", alarmIntent.dataString)
        // Unknown kinds answer false. POST_NOTIFICATIONS asks the activity for the runtime
        // permission with request code 1001 and answers true straight away.
        assertEquals(false, host.dart.call("requestPermission", mapOf("permission" to "CAMERA")).value)
        assertEquals(true, host.dart.call("requestPermission", mapOf("permission" to "POST_NOTIFICATIONS")).value)
        assertEquals(1001, activity.lastRequestedPermission.requestCode)
    }

    @Test
    fun scheduledWorkShowsInStatusAndCancels() {
        start()
        val answer = host.dart.call(
            "scheduleWorkManagerTask",
            mapOf(
                "taskId" to "sync",
                "callbackHandle" to 11,
                "initialDelayMs" to 60_000,
                "constraints" to mapOf("requiresCharging" to true, "requiresNetwork" to "true"),
            )
        )
        // Charging and the 60 000 ms delay carry over to the work. requiresNetwork, given here as
        // the string "true", leaves the work needing no network.
        assertEquals(true, answer.value)
        val work = host.work("sync")!!
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertTrue(work.constraints.requiresCharging())
        assertEquals(androidx.work.NetworkType.NOT_REQUIRED, work.constraints.requiredNetworkType)
        assertEquals(60_000L, work.initialDelayMillis)

        // getStatus lists each piece of work as a map holding its taskId and a lowercase state
        // name.
        val status = host.dart.call("getStatus").value as List<*>
        assertEquals(listOf("sync" to "enqueued"), status.map { (it as Map<*, *>).let { m -> m["taskId"] to m["state"] } })

        // cancelTask answers true and leaves the work CANCELLED.
        assertEquals(true, host.dart.call("cancelTask", mapOf("id" to "sync")).value)
        assertEquals(WorkInfo.State.CANCELLED, host.work("sync")!!.state)

        // Expedited work takes no charging, idle or battery constraint, so it runs as ordinary work.
        val expedited = mapOf("taskId" to "now", "callbackHandle" to 11, "isExpedited" to true, "constraints" to mapOf("requiresIdle" to true))
        assertEquals(true, host.dart.call("scheduleWorkManagerTask", expedited).value)
        assertTrue(host.work("now")!!.constraints.requiresDeviceIdle())
        // Scheduling starts no service, so the next queued intent is still the STOP intent that
        // the earlier cancelTask sent for "sync".
        val stop = startedService()
        assertEquals("com.jalterix.STOP", stop.action)
        assertEquals("sync", stop.getStringExtra("taskId"))
    }

    @Test
    fun periodicWorkHasAFifteenMinuteFloorAndKeepsOrReplaces() {
        start()
        fun schedule(minutes: Int, policy: String?) = host.dart.call(
            "scheduleAndroidPeriodicWork",
            mapOf("id" to "beat", "intervalMinutes" to minutes, "existingWorkPolicy" to policy)
        )
        fun interval() = host.work("beat")!!.periodicityInfo!!.repeatIntervalMillis

        // A 5-minute request is raised to 15 minutes. With KEEP, a request for 30 leaves the
        // existing 15-minute work in place; with REPLACE, the 30-minute period takes over.
        assertEquals(true, schedule(5, null).value)
        assertEquals(TimeUnit.MINUTES.toMillis(15), interval())
        schedule(30, "KEEP")
        assertEquals(TimeUnit.MINUTES.toMillis(15), interval())
        schedule(30, "REPLACE")
        assertEquals(TimeUnit.MINUTES.toMillis(30), interval())
    }

    @Test
    fun promoteAndStartSendTheServiceIntents() {
        start()
        // Promotion answers true and sends a PROMOTE intent carrying the default title
        // "Processing...".
        assertEquals(true, host.dart.call("promoteToBackground", mapOf("taskId" to "p")).value)
        val promote = startedService()
        assertEquals("com.jalterix.PROMOTE", promote.action)
        assertEquals("Processing...", promote.getStringExtra("notificationTitle"))

        host.dart.call("startForegroundService", mapOf("taskId" to "s", "callbackHandle" to 3))
        // With no notification or service type given, START carries the handle as a Long, the
        // serviceType "shortService", the title "Running in background", and no onKilledHandle
        // extra.
        val start = startedService()
        assertEquals("com.jalterix.START", start.action)
        assertEquals(3L, start.getLongExtra("callbackHandle", 0))
        assertEquals("shortService", start.getStringExtra("serviceType"))
        assertEquals("Running in background", start.getStringExtra("notificationTitle"))
        assertFalse(start.hasExtra("onKilledHandle"))

        host.dart.call(
            "startForegroundService",
            mapOf(
                "taskId" to "s", "callbackHandle" to 3, "onKilledCallbackHandle" to 4, "serviceType" to "dataSync",
                "notification" to mapOf("title" to "T", "body" to "B"),
            )
        )
        // When onKilledCallbackHandle is given, the intent carries it as onKilledHandle, and the
        // notification body travels as notificationBody.
        val full = startedService()
        assertEquals(4L, full.getLongExtra("onKilledHandle", 0))
        assertEquals("B", full.getStringExtra("notificationBody"))
    }

    @Test
    fun cancelAllCancelsWorkAndStopsEveryTask() {
        start()
        host.dart.call("scheduleWorkManagerTask", mapOf("taskId" to "a", "callbackHandle" to 1, "initialDelayMs" to 60_000))
        // The 60 s delay keeps the work enqueued, so the cancellation is visible. cancelAllTasks
        // also sends a single STOP_ALL intent to the service.
        assertEquals(true, host.dart.call("cancelAllTasks").value)
        assertEquals(WorkInfo.State.CANCELLED, host.work("a")!!.state)
        assertEquals("com.jalterix.STOP_ALL", startedService().action)
    }

    @Test
    fun deviceContextReadsBatteryAndManifest() {
        start()
        // A level of 45 on a scale of 50 gives 45 * 100 / 50 = 90 percent, and the status FULL
        // counts as charging.
        host.app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL)
        )
        val device = host.dart.call("getDeviceContext").value as Map<*, *>
        assertEquals(90, device["batteryLevel"])
        assertEquals(true, device["isCharging"])
        // getDeviceContext and getManifestServiceTypes report the same service types, dataSync and
        // location, in that order.
        assertEquals(listOf("dataSync", "location"), device["registeredServiceTypes"])
        assertEquals(listOf("dataSync", "location"), host.dart.call("getManifestServiceTypes").value)
    }

    @Test
    fun exactAlarmReachesAlarmReceiverAndCancels() {
        start()
        // The alarm's trigger time must equal the requested epoch milliseconds exactly, so at is
        // computed once and reused in the check.
        val at = System.currentTimeMillis() + 60_000
        host.dart.call("scheduleExactAlarm", mapOf("taskId" to "wake", "triggerAtMs" to at, "callbackHandle" to 5))
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(at, alarm.triggerAtMs)
        // Sending the alarm's PendingIntent and then draining the main looper delivers it to the
        // receiver, which reports heartbeatFired for the alarm's taskId.
        alarm.operation!!.send()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(mapOf("type" to "heartbeatFired", "taskId" to "wake"), host.dart.events.single())

        // cancelTask with an alarm's id removes the scheduled alarm.
        host.dart.call("cancelTask", mapOf("id" to "wake"))
        assertNull(alarms.peekNextScheduledAlarm())
        val intent = Intent(host.app, AlarmReceiver::class.java)
        // With FLAG_NO_CREATE, getBroadcast only looks up an existing PendingIntent for
        // AlarmReceiver under request code "wake".hashCode(), and returns null when there is none.
        assertNull(
            PendingIntent.getBroadcast(
                host.app, "wake".hashCode(), intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            )
        )
    }

    @Test
    fun openBatterySettingsTriesEachActionThenTheFallback() {
        start()
        val resolvable = "com.oem.POWER_SETTINGS"
        // Registers an activity that answers the custom action in the default category, so only
        // one of the two actions passed below resolves.
        shadowOf(host.app.packageManager).addActivityIfNotPresent(ComponentName("com.oem", "Power"))
        shadowOf(host.app.packageManager).addIntentFilterForActivity(
            ComponentName("com.oem", "Power"), IntentFilter(resolvable).apply { addCategory(Intent.CATEGORY_DEFAULT) }
        )
        val activity = shadowOf(host.activity)
        // The unresolvable action is skipped, the first one that resolves is started, and the call
        // answers true.
        val answer = host.dart.call("openBatterySettings", mapOf("intents" to listOf("com.none.MISSING", resolvable)))
        assertEquals(true, answer.value)
        assertEquals(resolvable, activity.nextStartedActivity.action)

        // When none of the actions resolve, the battery-optimisation request screen opens instead.
        host.dart.call("openBatterySettings", mapOf("intents" to listOf("com.none.MISSING")))
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, activity.nextStartedActivity.action)

        start(withActivity = false)
        // Without an activity, the call answers false even when given no intents.
        assertEquals(false, host.dart.call("openBatterySettings", emptyMap<String, Any>()).value)
    }

    @Test
    fun eventStreamDeliversOnlyWhileListening() {
        start()
        // Listening has set eventSink, so a success sent through it reaches dart.events directly.
        JalteRixPlugin.eventSink!!.success(mapOf("type" to "x"))
        // Calling cancel on the events channel clears the sink; the event sent before the cancel
        // is still counted.
        host.dart.call("cancel", null, "com.jalterix/events")
        assertNull(JalteRixPlugin.eventSink)
        assertEquals(listOf("x"), host.dart.eventTypes())
        // A method the plugin does not know is answered with notImplemented.
        assertTrue(host.dart.call("nope").notImplemented)
    }
}
