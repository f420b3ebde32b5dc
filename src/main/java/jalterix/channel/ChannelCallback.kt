/*
 * Routes the Dart calls on the background channel to GuardForegroundService. dispatcherInitialized
 * marks the callback ready and runs the queued tasks. updateProgress and taskCompleted become
 * events through the service's sendEvent, and taskFailed is passed to failTask. The completion
 * that leaves no task handles removes the notification and stops the service. Each handled method
 * answers true. An unknown method, or any typeId other than 4, answers notImplemented.
 */
package jalterix.channel

import android.app.Service
import com.jalterix.service.GuardForegroundService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Method call handler whose target is selected by [typeId]. Type 4 serves GuardForegroundService
 * on "com.jalterix/background", as CallbackMethodHandler serves the worker.
 */
class ChannelCallback(val targetObject: Any, val typeId: Int) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (typeId) {
            4 -> {
                val service = targetObject as GuardForegroundService
                val args = call.arguments as? Map<*, *>
                when (call.method) {
                    "dispatcherInitialized" -> {
                        // Tasks started before Dart was ready run now, in the order they came.
                        service.callbackReady = true
                        // Each queued entry destructures to a task id and its callback handle.
                        for ((taskId, callbackHandle) in service.pendingTasks) {
                            service.executeCallback(callbackHandle, taskId)
                        }
                        // Cleared after the loop so the same tasks do not run again on a later
                        // dispatcherInitialized.
                        service.pendingTasks.clear()
                    }

                    "updateProgress" -> service.sendEvent(
                        mapOf(
                            "type" to "progressUpdate",
                            "taskId" to args?.get("taskId"),
                            "progress" to ((args?.get("progress") as? Number)?.toDouble() ?: 0.0),
                        )
                    )

                    "taskCompleted" -> {
                        // The argument here is the bare task id, not a map; a non-string argument
                        // gives null.
                        val taskId = call.arguments as? String
                        service.taskHandles.remove(taskId)
                        service.sendEvent(mapOf("type" to "taskCompleted", "taskId" to taskId))
                        // Example: with two handles, the first completion leaves one and the
                        // service keeps running; the second empties the map and stops the service.
                        if (service.taskHandles.isEmpty()) {
                            service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
                            service.stopSelf()
                        }
                    }

                    "taskFailed" -> service.failTask(args?.get("taskId") as? String ?: "", args?.get("error") as? String)
                    else -> return result.notImplemented()
                }
                result.success(true)
            }

            else -> result.notImplemented()
        }
    }
}
