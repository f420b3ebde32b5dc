/*
 * Handles the calls that come back from Dart on the background channel for one task. When Dart
 * reports that its dispatcher is ready, the handler asks Dart to run the callback named by taskId
 * and callbackHandle. Progress reports go to the worker. Completion or failure messages for the
 * matching task complete the shared taskResult deferred with true or false. Every recognised call
 * is acknowledged with success(true), and any other method gets notImplemented.
 */
package background.tasks

import com.jalterix.service.GuardWorker
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CompletableDeferred

/**
 * Method call handler for callbacks
 */
class CallbackMethodHandler(
    val channel: MethodChannel,
    val taskId: String,
    val callbackHandle: Long,
    val taskResult: CompletableDeferred<Boolean>,
    val worker: GuardWorker,
) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "dispatcherInitialized" -> {
                // Send the callback execution request
                channel.invokeMethod(
                    "executeCallback",
                    mapOf(
                        "taskId" to taskId,
                        "callbackHandle" to callbackHandle,
                    ),
                    null
                )
                // The null result callback means Dart's answer to executeCallback is never
                // observed; only the handshake call itself is acknowledged.
                result.success(true)
            }
            
            "updateProgress" -> {
                val args = call.arguments as? Map<String, Any?>
                // A missing map, a missing key or a non-numeric value all become 0.0, and an
                // integer from Dart such as 50 becomes 50.0.
                val progress = (args?.get("progress") as? Number)?.toDouble() ?: 0.0
                
                // Forward the progress update to the worker
                worker.sendProgress(mapOf(
                    "type" to "progressUpdate",
                    "taskId" to taskId,
                    "progress" to progress,
                ))
                
                result.success(true)
            }
            
            "taskCompleted" -> {
                // taskCompleted carries the bare task id as its argument, while taskFailed carries
                // a map with a taskId key.
                val completedTaskId = call.arguments as? String
                // The isCompleted check keeps the first outcome, so a later failure cannot
                // overwrite a completion, or the reverse. A null or different id is ignored but
                // still acknowledged.
                if (completedTaskId == taskId && !taskResult.isCompleted) {
                    taskResult.complete(true)
                }
                
                result.success(true)
            }
            
            "taskFailed" -> {
                val args = call.arguments as? Map<String, Any?>
                val failedTaskId = args?.get("taskId") as? String
                if (failedTaskId == taskId && !taskResult.isCompleted) {
                    // Complete with a failure result
                    taskResult.complete(false)
                }
                
                result.success(true)
            }
            
            else -> result.notImplemented()
        }
    }
}
