/*
 * Connects Flutter calls to Android background mechanisms. It runs one-off and periodic
 * WorkManager jobs executed by GuardWorker, starts, promotes and stops GuardForegroundService
 * through intent actions, and sets exact alarms delivered to AlarmReceiver. It also answers
 * permission checks and requests and reports battery and device state. The task id links the three
 * mechanisms: it is the unique work name, part of the tag "lifecycle_guard_<id>", a service extra
 * and, through hashCode(), the alarm request code, which lets cancelTask reach every one of them.
 * "initialize" writes shared notification and callback settings into companion fields that any
 * code in the process can read.
 */
package jalterix.plugin

import battery.BatteryMonitor
import launcher.IntentLauncher
import manifest.ManifestPermissionHelper
import oem.OemDetector
import androidx.work.workDataOf
import com.jalterix.receiver.AlarmReceiver
import com.jalterix.service.GuardForegroundService
import com.jalterix.service.GuardWorker
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.util.Log
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Flutter entry point. It answers method calls on "com.jalterix/methods" and streams events
 * on "com.jalterix/events". Requests that need an Activity answer false while none is
 * attached.
 */
class JalteRixPlugin : FlutterPlugin,
    MethodChannel.MethodCallHandler,
    ActivityAware,
    EventChannel.StreamHandler {
    /**
     * These are process-wide static values. They keep the defaults shown here until "initialize"
     * overwrites them, and every later call to "initialize" overwrites them again.
     */
    companion object {
        var notificationChannelId: String = "lifecycle_guard_channel"
        var notificationChannelName: String = "Background Tasks"
        var defaultNotificationIcon: String? = null
        /**
         * Holds 0 when "initialize" was not given a callbackDispatcherHandle, or has not run yet.
         */
        var callbackDispatcherHandle: Long = 0

        /**
         * Non-null only between onListen and onCancel, while a Dart listener is subscribed to
         * "com.jalterix/events".
         */
        var eventSink: EventChannel.EventSink? = null
    }

    /**
     * All lateinit fields are assigned in onAttachedToEngine; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var methodChannel: MethodChannel
    private lateinit var context: android.content.Context
    /**
     * Nullable because it exists only while an Activity is attached; the Activity-dependent
     * branches check it before use.
     */
    private var activity: android.app.Activity? = null
    private lateinit var batteryMonitor: BatteryMonitor
    private lateinit var manifestInspector: ManifestPermissionHelper
    private lateinit var oemDetector: OemDetector
    private lateinit var permissionChecker: ManifestPermissionHelper
    private lateinit var intentLauncher: IntentLauncher

    /**
     * Replaces any earlier sink, so only the latest Dart subscription receives events.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    /**
     * During a configuration change the Activity is cleared here and restored in
     * onReattachedToActivityForConfigChanges; calls that need it answer false in the gap.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The application context outlives any Activity, so it is used for services, WorkManager,
        // alarms and system services.
        context = binding.applicationContext
        methodChannel =
            MethodChannel(binding.binaryMessenger, "com.jalterix/methods")
        methodChannel.setMethodCallHandler(this)
        val eventChannel =
            EventChannel(binding.binaryMessenger, "com.jalterix/events")
        eventChannel.setStreamHandler(this)

        batteryMonitor = BatteryMonitor(context)
        // One helper class serves both roles; the second argument selects the role
        manifestInspector = ManifestPermissionHelper(context, 1)
        oemDetector = OemDetector()
        // A second instance of the same helper class, built with the value 5 as its second
        // argument.
        permissionChecker = ManifestPermissionHelper(context, 5)
        intentLauncher = IntentLauncher()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel.setMethodCallHandler(null)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * Dispatches on the method name. Each branch casts the arguments itself, so a required key
     * that is missing or has the wrong type makes the cast throw before any result is sent.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments

        when (call.method) {
            "initialize" -> {
                // initialize needs a map argument, but every key in it is optional and falls back
                // to a default.
                val map = args as Map<*, *>
                notificationChannelId = map["androidNotificationChannelId"] as? String
                    ?: "lifecycle_guard_channel"
                notificationChannelName = map["androidNotificationChannelName"] as? String
                    ?: "Background Tasks"
                defaultNotificationIcon = map["defaultNotificationIcon"] as? String
                callbackDispatcherHandle =
                    (map["callbackDispatcherHandle"] as? Number)?.toLong() ?: 0L

                // Notification channels exist only from API 26. If a channel with the same id
                // already exists, creating it again updates the name, but the importance set the
                // first time stays.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Low importance: the foreground-service notification shows without sound or
                    // peeking.
                    val channel = NotificationChannel(
                        notificationChannelId, notificationChannelName, NotificationManager.IMPORTANCE_LOW
                    )
                    channel.setShowBadge(false)
                    channel.enableVibration(false)
                    val notificationManager =
                        context.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.createNotificationChannel(channel)
                }

                result.success(true)
            }

            "checkPermission" -> {
                val map = args as Map<*, *>?
                val permission = map?.get("permission") as? String ?: return
                // A few pseudo-permission names map to dedicated system checks; every other string
                // goes to the generic runtime-permission check.
                val granted = when (permission) {
                    "POST_NOTIFICATIONS" -> {
                        // Before API 33, posting notifications needs no runtime permission, so the
                        // check reports granted.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            androidx.core.content.ContextCompat.checkSelfPermission(
                                context, android.Manifest.permission.POST_NOTIFICATIONS
                            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                        } else true
                    }
                    "BATTERY_OPTIMIZATION" -> {
                        val pm = context.getSystemService(android.content.Context.POWER_SERVICE)
                                as android.os.PowerManager
                        // Reports whether this package is on the system's battery-optimization
                        // exemption list.
                        pm.isIgnoringBatteryOptimizations(context.packageName)
                    }
                    "SCHEDULE_EXACT_ALARM" -> {
                        // The exact-alarm grant exists only from API 31; on older versions exact
                        // alarms need no grant, so the check reports true.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            val am = context.getSystemService(android.content.Context.ALARM_SERVICE)
                                    as android.app.AlarmManager
                            am.canScheduleExactAlarms()
                        } else true
                    }
                    "FOREGROUND_SERVICE" -> true
                    else -> androidx.core.content.ContextCompat.checkSelfPermission(
                        context, permission
                    ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                }
                result.success(granted)
            }

            "requestPermission" -> {
                val map = args as Map<*, *>?
                val permission = map?.get("permission") as? String ?: return
                // The mutable property is copied to a local so the null check and later uses see
                // the same Activity; Kotlin cannot smart-cast a var property.
                val act = activity
                if (act == null) {
                    result.success(false)
                    return
                }
                when (permission) {
                    "POST_NOTIFICATIONS" -> {
                        // Only API 33 and later show a runtime dialog. Below that the permission
                        // is implicitly held, so the branch answers true without any UI.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // The request code 1001 is what the Activity's permission callback
                            // receives for this request. true means the dialog was requested;
                            // checkPermission reads the user's answer.
                            androidx.core.app.ActivityCompat.requestPermissions(
                                act,
                                arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                                1001
                            )
                            result.success(true)
                        } else {
                            result.success(true)
                        }
                    }
                    "BATTERY_OPTIMIZATION" -> {
                        // Opens the system prompt that asks to exempt this package. true only
                        // means the screen was launched, not that the user agreed.
                        val intent = android.content.Intent(
                            android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            android.net.Uri.parse("package:${context.packageName}")
                        )
                        act.startActivity(intent)
                        result.success(true)
                    }
                    "SCHEDULE_EXACT_ALARM" -> {
                        // The exact-alarm settings screen exists only from API 31; earlier
                        // versions already allow exact alarms, so true is returned.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            val intent = android.content.Intent(
                                android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                android.net.Uri.parse("package:${context.packageName}")
                            )
                            act.startActivity(intent)
                            result.success(true)
                        } else {
                            result.success(true)
                        }
                    }
                    else -> result.success(false)
                }
            }

            "getStatus" -> {
                val workManager = androidx.work.WorkManager.getInstance(context)
                // get() blocks the calling thread until WorkManager finishes the query. Only work
                // tagged "lifecycle_guard" is returned, which covers one-off tasks but not
                // periodic work, since periodic work carries only its heartbeat tag.
                val workInfos = workManager.getWorkInfosByTag("lifecycle_guard").get()
                val list = workInfos.map { info ->
                    val taskTag = info.tags.firstOrNull { it.startsWith("lifecycle_guard_") }
                    val taskId = taskTag?.removePrefix("lifecycle_guard_")
                    // The when covers every WorkInfo state. BLOCKED, meaning the work waits on a
                    // prerequisite, is reported as "enqueued".
                    val state = when (info.state) {
                        androidx.work.WorkInfo.State.ENQUEUED -> "enqueued"
                        androidx.work.WorkInfo.State.RUNNING -> "running"
                        androidx.work.WorkInfo.State.SUCCEEDED -> "completed"
                        androidx.work.WorkInfo.State.FAILED -> "failed"
                        androidx.work.WorkInfo.State.BLOCKED -> "enqueued"
                        androidx.work.WorkInfo.State.CANCELLED -> "cancelled"
                    }
                    mapOf(
                        "taskId" to taskId,
                        "state" to state,
                        "strategy" to "androidWorkManager",
                        "timestamp" to System.currentTimeMillis()
                    )
                }
                result.success(list)
            }

            "scheduleWorkManagerTask" -> {
                // taskId and callbackHandle are required; every other key has a default.
                val map = args as Map<*, *>
                val taskId = map["taskId"] as String
                val isExpedited = map["isExpedited"] as? Boolean ?: false
                val callbackHandle = (map["callbackHandle"] as Number).toLong()
                val constraintsMap = map["constraints"] as? Map<*, *> ?: emptyMap<String, Any>()
                val initialDelayMs = (map["initialDelayMs"] as? Number)?.toLong() ?: 0L

                // Comparing with == true treats a missing or non-boolean value as false, so absent
                // constraints impose nothing.
                val netType = if (constraintsMap["requiresNetwork"] == true) {
                    androidx.work.NetworkType.CONNECTED
                } else {
                    androidx.work.NetworkType.NOT_REQUIRED
                }
                val constraints = androidx.work.Constraints.Builder()
                    .setRequiredNetworkType(netType)
                    .setRequiresCharging(constraintsMap["requiresCharging"] == true)
                    .setRequiresDeviceIdle(constraintsMap["requiresIdle"] == true)
                    .setRequiresBatteryNotLow(constraintsMap["requiresBatteryNotLow"] == true)
                    .build()

                // GuardWorker receives the callback handle and task id through the request's input
                // data.
                val inputData = workDataOf(
                    "callbackHandle" to callbackHandle,
                    "taskId" to taskId
                )

                // Expedited requests are built without an initial delay. Expedited work allows
                // only network and storage constraints, so with charging, idle or battery set the
                // request is built as ordinary work.
                val request = if (isExpedited && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    !constraints.requiresCharging() && !constraints.requiresDeviceIdle() &&
                    !constraints.requiresBatteryNotLow()
                ) {
                    // On API levels below 31, or with any charging, idle or battery constraint
                    // set, the else branch runs instead. With RUN_AS_NON_EXPEDITED_WORK_REQUEST,
                    // WorkManager runs the request as ordinary work once the app's expedited quota
                    // is used up, instead of rejecting it.
                    androidx.work.OneTimeWorkRequestBuilder<GuardWorker>()
                        .setConstraints(constraints)
                        .setInputData(inputData)
                        .setExpedited(androidx.work.OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                        .addTag("lifecycle_guard")
                        .addTag("lifecycle_guard_$taskId")
                        .build()
                } else {
                    androidx.work.OneTimeWorkRequestBuilder<GuardWorker>()
                        .setConstraints(constraints)
                        .setInputData(inputData)
                        .setInitialDelay(initialDelayMs, TimeUnit.MILLISECONDS)
                        .addTag("lifecycle_guard")
                        .addTag("lifecycle_guard_$taskId")
                        .build()
                }

                // Because of REPLACE and the unique name taskId, scheduling the same id again
                // cancels the earlier pending or running work and enqueues the new request.
                androidx.work.WorkManager.getInstance(context)
                    .enqueueUniqueWork(
                        taskId,
                        androidx.work.ExistingWorkPolicy.REPLACE,
                        request
                    )

                result.success(true)
            }

            "scheduleAndroidPeriodicWork" -> {
                val map = args as Map<*, *>
                val taskId = map["id"] as String
                // The interval is required. WorkManager's minimum period is 15 minutes, so values
                // below it are raised: 5 becomes 15, while 60 stays 60.
                var intervalMinutes = (map["intervalMinutes"] as Number).toLong()
                // Enforce 15-minute minimum for Periodic Work
                if (intervalMinutes < 15) {
                    intervalMinutes = 15L
                }
                val constraintsMap = map["constraints"] as? Map<*, *> ?: emptyMap<String, Any>()
                val policy = map["existingWorkPolicy"] as? String ?: "KEEP"
                
                val netType = if (constraintsMap["requiresNetwork"] == true) {
                    androidx.work.NetworkType.CONNECTED
                } else {
                    androidx.work.NetworkType.NOT_REQUIRED
                }
                // Unlike the one-off branch, this branch never sets a device-idle constraint.
                val constraints = androidx.work.Constraints.Builder()
                    .setRequiredNetworkType(netType)
                    .setRequiresCharging(constraintsMap["requiresCharging"] == true)
                    .setRequiresBatteryNotLow(constraintsMap["requiresBatteryNotLow"] == true)
                    .build()

                // Heartbeat input carries the isHeartbeat flag and no callback handle, unlike
                // one-off task input.
                val inputData = workDataOf(
                    "taskId" to taskId,
                    "isHeartbeat" to true
                )

                // This work gets only the heartbeat tag, so getStatus, which queries
                // "lifecycle_guard", does not list it.
                val request = androidx.work.PeriodicWorkRequestBuilder<GuardWorker>(
                    intervalMinutes, TimeUnit.MINUTES
                )
                    .setConstraints(constraints)
                    .setInputData(inputData)
                    .addTag("lifecycle_guard_heartbeat_$taskId")
                    .build()

                // "REPLACE" updates the existing periodic work in place
                val existingPolicy = when (policy) {
                    "REPLACE" -> androidx.work.ExistingPeriodicWorkPolicy.UPDATE
                    "KEEP" -> androidx.work.ExistingPeriodicWorkPolicy.KEEP
                    else -> androidx.work.ExistingPeriodicWorkPolicy.KEEP
                }

                // WorkManager keeps unique names for one-off and periodic work in one namespace,
                // so cancelTask with this id cancels this schedule.
                androidx.work.WorkManager.getInstance(context)
                    .enqueueUniquePeriodicWork(
                        taskId,
                        existingPolicy,
                        request
                    )

                result.success(true)
            }

            "promoteToBackground" -> {
                // As with the other optional-argument branches, a missing taskId returns without
                // replying.
                val map = args as Map<*, *>?
                val taskId = map?.get("taskId") as? String ?: return

                // Promotion sends fixed notification texts and no callback handle; only the task
                // id comes from Dart.
                val promoteIntent = Intent(context, GuardForegroundService::class.java).apply {
                    action = "com.jalterix.PROMOTE"
                    putExtra("taskId", taskId)
                    
                    putExtra("notificationTitle", "Processing...")
                    putExtra("notificationBody", "Task is running in the background")
                }
                // From API 26 a service started in the background must go through
                // startForegroundService, and the platform then requires the service to call
                // startForeground promptly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(promoteIntent)
                } else {
                    context.startService(promoteIntent)
                }
                result.success(true)
            }

            "startForegroundService" -> {
                // taskId and callbackHandle are required; the service type and notification map
                // are optional.
                val map = args as Map<*, *>
                val taskId = map["taskId"] as String
                val serviceType = map["serviceType"] as? String
                val notification = map["notification"] as? Map<*, *>
                val callbackHandle = (map["callbackHandle"] as Number).toLong()
                val onKilledCallbackHandle = (map["onKilledCallbackHandle"] as? Number)?.toLong()

                val intent = android.content.Intent(
                    context, GuardForegroundService::class.java
                ).apply {
                    action = "com.jalterix.START"
                    putExtra("taskId", taskId)
                    putExtra("callbackHandle", callbackHandle)
                    // When Dart sends no service type, the service receives "shortService".
                    putExtra("serviceType", serviceType ?: "shortService")
                    putExtra(
                        "notificationTitle",
                        notification?.get("title") as? String ?: "Running in background"
                    )
                    putExtra(
                        "notificationBody",
                        notification?.get("body") as? String ?: ""
                    )
                    // The extra is added only when Dart passed a handle, so its absence tells the
                    // receiving side that there was none.
                    if (onKilledCallbackHandle != null) {
                        putExtra("onKilledHandle", onKilledCallbackHandle)
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
                result.success(true)
            }

            "cancelTask" -> {
                // The branch cannot know which mechanism ran the task, so it cancels all three;
                // each step does nothing if that mechanism holds nothing for this id.
                val map = args as Map<*, *>?
                val id = map?.get("id") as? String ?: return

                // Cancel WorkManager
                androidx.work.WorkManager.getInstance(context).apply {
                    cancelUniqueWork(id)
                }

                // Stop Foreground Service
                val stopIntent = Intent(context, GuardForegroundService::class.java).apply {
                    action = "com.jalterix.STOP"
                    putExtra("taskId", id)
                }
                context.startService(stopIntent)

                // Cancel Alarms
                val alarmIntent = Intent(context, AlarmReceiver::class.java)
                // With FLAG_NO_CREATE the lookup returns null instead of creating a new
                // PendingIntent, so ids that never had an alarm skip the cancel.
                val pending = android.app.PendingIntent.getBroadcast(
                    context,
                    id.hashCode(),
                    alarmIntent,
                    android.app.PendingIntent.FLAG_NO_CREATE or android.app.PendingIntent.FLAG_IMMUTABLE
                )
                if (pending != null) {
                    val alarmManager = context.getSystemService(android.content.Context.ALARM_SERVICE)
                            as android.app.AlarmManager
                    alarmManager.cancel(pending)
                    // Cancelling the PendingIntent itself makes later FLAG_NO_CREATE lookups for
                    // this id return null.
                    pending.cancel()
                }

                result.success(true)
            }

            "cancelAllTasks" -> {
                val workManager = androidx.work.WorkManager.getInstance(context)
                // This cancels every WorkManager job of the app, not only the ones tagged
                // "lifecycle_guard".
                workManager.cancelAllWork()

                val stopIntent = Intent(context, GuardForegroundService::class.java).apply {
                    action = "com.jalterix.STOP_ALL"
                }
                // STOP_ALL carries no task id; the service receives only the action.
                context.startService(stopIntent)
                result.success(true)
            }

            "getDeviceContext" -> {
                // Passing a null receiver returns the current sticky ACTION_BATTERY_CHANGED intent
                // without registering anything.
                val batteryStatus =
                    context.registerReceiver(
                        null,
                        android.content.IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED)
                    )
                val level = if (batteryStatus != null) {
                    val raw = batteryStatus.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1)
                    val scale = batteryStatus.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1)
                    // The level is converted to a percentage with integer division: raw 45 and
                    // scale 50 give 90, and raw 7 with scale 9 gives 77. The value is -1 when
                    // either extra is missing or the scale is not positive.
                    if (raw < 0 || scale <= 0) -1 else raw * 100 / scale
                } else {
                    -1
                }
                val status =
                    batteryStatus?.getIntExtra(
                        android.os.BatteryManager.EXTRA_STATUS,
                        -1
                    ) ?: -1
                // A full battery counts as charging, since it is still plugged in.
                val isCharging =
                    status == android.os.BatteryManager.BATTERY_STATUS_CHARGING ||
                            status == android.os.BatteryManager.BATTERY_STATUS_FULL
                val powerManager = context.getSystemService(android.content.Context.POWER_SERVICE)
                        as android.os.PowerManager
                val isBatterySaver = powerManager.isPowerSaveMode
                // The result of manifestInspector.getServiceTypes() is sent unchanged as
                // "registeredServiceTypes".
                val permissionsList = manifestInspector.getServiceTypes()
                // Lowercasing with Locale.ROOT keeps the result the same under any device locale;
                // for example, the Turkish locale would otherwise map "I" to a dotless i.
                val rawManufacturer = android.os.Build.MANUFACTURER
                    .lowercase(Locale.ROOT).trim()
                val isOptimizationIgnored =
                    powerManager.isIgnoringBatteryOptimizations(context.packageName)
                result.success(
                    mapOf(
                        "platform" to "android",
                        "sdkVersion" to android.os.Build.VERSION.SDK_INT,
                        "manufacturer" to rawManufacturer,
                        "model" to android.os.Build.MODEL,
                        "brand" to android.os.Build.BRAND,
                        "batteryLevel" to level,
                        "isCharging" to isCharging,
                        "isBatterySaverOn" to isBatterySaver,
                        "registeredServiceTypes" to permissionsList,
                        "isBatteryOptimizationIgnored" to isOptimizationIgnored
                    )
                )
            }

            "getManifestServiceTypes" -> {
                result.success(manifestInspector.getServiceTypes())
            }

            "scheduleExactAlarm" -> {
                // All three keys are required. triggerAtMs is wall-clock epoch milliseconds,
                // because the alarm type is RTC_WAKEUP.
                val map = args as Map<*, *>
                val taskId = map["taskId"] as String
                val triggerAtMs = (map["triggerAtMs"] as Number).toLong()
                val callbackHandle = (map["callbackHandle"] as Number).toLong()

                val alarmManager = context.getSystemService(
                    android.content.Context.ALARM_SERVICE
                ) as android.app.AlarmManager

                val alarmIntent = android.content.Intent(
                    context,
                    AlarmReceiver::class.java
                ).apply {
                    putExtra("taskId", taskId)
                    putExtra("callbackHandle", callbackHandle)
                }

                // The request code is taskId.hashCode(). With FLAG_UPDATE_CURRENT, scheduling the
                // same id again reuses the PendingIntent and refreshes its extras, and
                // AlarmManager replaces the earlier alarm set with it.
                val pendingIntent = android.app.PendingIntent.getBroadcast(
                    context,
                    taskId.hashCode(),
                    alarmIntent,
                    android.app.PendingIntent.FLAG_UPDATE_CURRENT or
                            android.app.PendingIntent.FLAG_IMMUTABLE
                )

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // From API 31, setting an exact alarm without the grant throws
                    // SecurityException, so the grant is checked first. The inexact fallback may
                    // fire later than triggerAtMs.
                    if (alarmManager.canScheduleExactAlarms()) {
                        alarmManager.setExactAndAllowWhileIdle(
                            android.app.AlarmManager.RTC_WAKEUP,
                            triggerAtMs,
                            pendingIntent
                        )
                    } else {
                        // Fallback for Android 12+ if exact alarm not granted
                        alarmManager.setAndAllowWhileIdle(
                            android.app.AlarmManager.RTC_WAKEUP,
                            triggerAtMs,
                            pendingIntent
                        )
                    }
                } else {
                    // Below API 31 exact alarms need no grant.
                    alarmManager.setExactAndAllowWhileIdle(
                        android.app.AlarmManager.RTC_WAKEUP,
                        triggerAtMs,
                        pendingIntent
                    )
                }
                result.success(true)
            }

            "openBatterySettings" -> {
                val map = args as Map<*, *>
                // An absent or non-list "intents" value gives an empty list, which goes straight
                // to the fallback. A non-string element makes the cast throw before anything
                // opens.
                val intentActions = (map["intents"] as? List<*>)
                    ?.map { it as String } ?: emptyList()

                val act = activity
                if (act == null) {
                    result.success(false)
                    return
                }

                val packageName = context.packageName
                var success = false

                // The actions are tried in order and the first one that resolves wins. For
                // example, with ["a","b"], if nothing handles "a", then "b" is opened.
                for (action in intentActions) {
                    try {
                        val intent = intentLauncher.buildIntent(action, packageName)
                        // resolveActivity returns null when no installed activity handles the
                        // intent, so that action is skipped without trying to start it.
                        if (intent.resolveActivity(act.packageManager) != null) {
                            act.startActivity(intent)
                            success = true
                            Log.d("IntentLauncher", "Opened OEM settings: $action")
                            break
                        }
                    } catch (e: Exception) {
                        Log.d("IntentLauncher", "OEM intent failed: $action — ${e.message}")
                    }
                }

                // If no listed action opened, the generic battery-optimization exemption prompt is
                // tried instead.
                if (!success) {
                    try {
                        val fallback = android.content.Intent(
                            android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            android.net.Uri.parse("package:$packageName")
                        )
                        act.startActivity(fallback)
                        success = true
                    } catch (e: Exception) {
                        Log.e("IntentLauncher", "Failed to open any battery settings", e)
                    }
                }

                // true means some settings screen was started, not that the user changed any
                // setting.
                result.success(success)
            }

            else -> result.notImplemented()
        }
    }
}
