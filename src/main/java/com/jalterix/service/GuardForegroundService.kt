/*
 * Runs Dart task callbacks in one shared background Flutter engine while keeping the process in
 * the foreground. START and PROMOTE intents post the notification, and only START registers the
 * task's handles. The first START that carries a handle creates the engine, which runs the
 * plugin's dispatcher callback and exposes a method channel. Tasks run over that channel once
 * callbackReady is true and are queued in pendingTasks until then. taskHandles holds the set of
 * live tasks: STOP and failTask stop the service when it becomes empty, and every event reaches
 * Dart through sendEvent on the main thread.
 */
package com.jalterix.service

import androidx.core.app.NotificationCompat
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import jalterix.channel.ChannelCallback
import jalterix.plugin.JalteRixPlugin
import android.app.Notification
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import io.flutter.view.FlutterCallbackInformation

/**
 * Foreground service that runs Dart task callbacks in a background Flutter engine
 * and reports task events through the plugin's event sink.
 */
class GuardForegroundService : Service() {

    /**
     * Created at most once per service instance and shared by all tasks; it is destroyed in
     * onDestroy.
     */
    var engine: FlutterEngine? = null
    /**
     * Bound to the engine's messenger; it stays null until the first engine exists, and
     * executeCallback sends nothing while it is null.
     */
    var channel: MethodChannel? = null
    /**
     * While this is false, START queues tasks instead of invoking them; onDestroy resets it to
     * false.
     */
    var callbackReady = false
    /**
     * Its keys are the live tasks, and emptying it is what lets STOP and failTask shut the service
     * down.
     */
    val taskHandles = mutableMapOf<String, Long>() // taskId -> callbackHandle
    /**
     * Only nonzero kill handles are stored.
     */
    val killedHandles = mutableMapOf<String, Long>() // taskId -> onKilledHandle
    /**
     * Holds (taskId, callbackHandle) pairs in arrival order; onDestroy clears them without
     * emitting any event.
     */
    val pendingTasks = mutableListOf<Pair<String, Long>>()
    /**
     * sendEvent uses this handler to move event delivery onto the main thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Returns START_STICKY on every path except START or PROMOTE without a taskId; a null intent,
     * such as on a sticky restart, matches no branch.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val componentName = "GuardForegroundService"
        when (intent?.action) {
            "com.jalterix.START", "com.jalterix.PROMOTE" -> {
                // Returning here happens before startForeground, so no notification is shown.
                val taskId = intent.getStringExtra("taskId") ?: return START_NOT_STICKY
                val notificationTitle = intent.getStringExtra("notificationTitle") ?: "Running"
                val notificationBody = intent.getStringExtra("notificationBody") ?: ""
                // The default "shortService" maps to FLAG_NONE below Android 14.
                val serviceType = intent.getStringExtra("serviceType") ?: "shortService"

                val notification = buildNotification(notificationTitle, notificationBody)
                // Both API 29+ branches make the same three-argument call. Every START or PROMOTE
                // reuses id 9001, so the newest title and body replace the shown notification.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(9001, notification, toForegroundServiceType(serviceType))
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(9001, notification, toForegroundServiceType(serviceType))
                } else {
                    startForeground(9001, notification)
                }
                // PROMOTE stops here: it only refreshes the notification and registers no handle.
                if(intent.action == "com.jalterix.START"){
                    // A missing extra reads as 0.
                    val callbackHandle = intent.getLongExtra("callbackHandle", 0L)
                    val killedHandle = intent.getLongExtra("onKilledHandle", 0L)

                    // The handle is stored even when it is 0, so the removal and empty check in
                    // failTask see this task.
                    taskHandles[taskId] = callbackHandle
                    if (killedHandle != 0L) {
                        killedHandles[taskId] = killedHandle
                    }

                    // If callbackHandle is 0, fail early — nothing to execute
                    if (callbackHandle == 0L) {
                        // This also stops the service if no other task remains.
                        failTask(taskId, "Missing callback handle")
                        return START_STICKY
                    }

                    // Initialize shared engine lazily only when we really need Dart execution.
                    if (engine == null) {

                        // A zero dispatcher handle fails only this task; engine stays null, so the
                        // next START tries setup again.
                        val dispatcherCallbackHandle = JalteRixPlugin.callbackDispatcherHandle
                        if (dispatcherCallbackHandle == 0L) {
                            Log.e(componentName, "Callback dispatcher handle is missing")
                            failTask(taskId, "Failed to initialize callback dispatcher")
                            return START_STICKY
                        }

                        val callbackInfo =
                            FlutterCallbackInformation.lookupCallbackInformation(
                                dispatcherCallbackHandle
                            )
                        if (callbackInfo == null) {
                            Log.e(componentName, "Could not resolve dispatcher callback info")
                            failTask(taskId, "Failed to initialize callback dispatcher")
                            return START_STICKY
                        }

                        // If the dart engine didn't exist, create one
                        val newEngine = FlutterEngine(this, null)
                        // Locates the app's Dart bundle so the dispatcher callback can be run from
                        // it.
                        val appBundlePath =
                            FlutterInjector.instance().flutterLoader().findAppBundlePath()
                        // The handler is registered before the Dart callback starts, so calls from
                        // Dart into this service find it in place.
                        channel =
                            MethodChannel(
                                newEngine.dartExecutor.binaryMessenger,
                                "com.jalterix/background"
                            )
                        channel!!.setMethodCallHandler(ChannelCallback(this, 4))
                        newEngine.dartExecutor
                            .executeDartCallback(
                                DartExecutor.DartCallback(
                                    assets,
                                    appBundlePath,
                                    callbackInfo
                                )
                            )
                        // engine is assigned only after setup succeeds, so every later START skips
                        // this block.
                        engine = newEngine
                    }

                    // On a fresh service the first START lands in the else branch, for example
                    // pendingTasks becomes [(taskId, handle)], because nothing here sets
                    // callbackReady to true.
                    if (callbackReady) {
                        executeCallback(callbackHandle, taskId)
                    } else {
                        pendingTasks.add(Pair(taskId, callbackHandle))
                    }

                }
            }

            "com.jalterix.STOP" -> {
                // A STOP without a taskId removes nothing, but it still stops the service if the
                // map was already empty.
                val taskId = intent.getStringExtra("taskId")
                taskId?.let {
                    taskHandles.remove(it)
                }
                // With tasks A and B running, STOP A leaves B, so the service keeps running.
                if (taskHandles.isEmpty()) {
                    stopForeground(Service.STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
            }
            "com.jalterix.STOP_ALL" -> {
                // Clears only taskHandles; pendingTasks is emptied later, in onDestroy.
                taskHandles.clear()
                stopForeground(Service.STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        return START_STICKY
    }

    /**
     * Resetting every field leaves a destroyed instance without a stale engine or channel, and any
     * queued tasks are dropped without events.
     */
    override fun onDestroy() {
        engine?.destroy()
        engine = null
        channel = null
        callbackReady = false
        pendingTasks.clear()
        super.onDestroy()
    }

    /**
     * Emits one "serviceKilled" event per entry in taskHandles, but neither clears the maps nor
     * stops the service.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        // Report every active task as killed
        for ((taskId, _) in taskHandles) {
            val data = mapOf<String, Any?>(
                "type" to "serviceKilled",
                "taskId" to taskId
            )
            sendEvent(data)
        }
    }

    /**
     * Uses the plugin's notification channel id, shared with every task's notification.
     */
    fun buildNotification(title: String, body: String): Notification {
        val builder = NotificationCompat.Builder(this, JalteRixPlugin.notificationChannelId)
        builder.setContentTitle(title)
        builder.setContentText(body)
        builder.setSmallIcon(getNotificationSmallIcon())
        // Ongoing, low-priority notification in the service category
        builder.setOngoing(true)
        builder.setPriority(NotificationCompat.PRIORITY_LOW)
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE)
        return builder.build()
    }

    /**
     * getIdentifier returns 0 when no drawable has that name, and the app's launcher icon is used
     * in that case and when no name is configured.
     */
    private fun getNotificationSmallIcon(): Int {
        val iconName = JalteRixPlugin.defaultNotificationIcon
        if (iconName != null) {
            val iconRes = resources.getIdentifier(iconName, "drawable", packageName)
            if (iconRes != 0) {
                return iconRes
            }
        }
        return applicationInfo.icon
    }

    /**
     * Emits "taskFailed" with "Unknown error" for a null message, then stops the service if this
     * was the last task.
     */
    fun failTask(taskId: String, error: String?) {
        taskHandles.remove(taskId)
        val data = mapOf<String, Any?>(
            "type" to "taskFailed",
            "taskId" to taskId,
            "error" to (error ?: "Unknown error")
        )
        sendEvent(data)
        if (taskHandles.isEmpty()) {
            stopForeground(Service.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /**
     * Fire-and-forget: with a null result callback, Dart's reply and errors are ignored, and
     * nothing is sent if channel is null.
     */
    fun executeCallback(callbackHandle: Long, taskId: String) {
        channel?.invokeMethod(
            "executeCallback",
            mapOf(
                "taskId" to taskId,
                "callbackHandle" to callbackHandle
            ),
            null
        )
    }

    /**
     * Flutter's event sink must be called on the platform (main) thread, so calls from other
     * threads are posted to mainHandler; a null eventSink drops the event.
     */
    fun sendEvent(data: Map<String, Any?>) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            JalteRixPlugin.eventSink?.success(data)
        } else {
            mainHandler.post {
                JalteRixPlugin.eventSink?.success(data)
            }
        }
    }

    /**
     * Unknown strings map to FLAG_NONE.
     */
    companion object {
        // Fallback for older SDKs where a service type constant may be unavailable.
        const val FLAG_NONE = 0

        /**
         * Maps a type name to a ServiceInfo flag. SDK-gated names return FLAG_NONE on older
         * devices, for example "camera" on API 29 gives 0, while "mediaPlayback" and "location"
         * are never gated.
         */
        @JvmStatic
        fun toForegroundServiceType(serviceType: String): Int {
            return when (serviceType) {
                "dataSync" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                } else {
                    FLAG_NONE
                }

                "mediaPlayback" -> ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                "location" -> ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                "camera" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                } else {
                    FLAG_NONE
                }

                "microphone" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                } else {
                    FLAG_NONE
                }

                "connectedDevice" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                } else {
                    FLAG_NONE
                }

                "health" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH
                } else {
                    FLAG_NONE
                }

                "remoteMessaging" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
                } else {
                    FLAG_NONE
                }

                "shortService" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE
                } else {
                    FLAG_NONE
                }

                else -> FLAG_NONE
            }
        }
    }


}
