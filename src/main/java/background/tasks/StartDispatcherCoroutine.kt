// The coroutine base classes are internal to the standard library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package background.tasks

import com.jalterix.service.GuardWorker
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterCallbackInformation
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine to start the Flutter dispatcher
 */
class StartDispatcherCoroutine(
    val engineRef: Ref.ObjectRef<FlutterEngine?>,
    val worker: GuardWorker,
    val entrypoint: String,
    val callbackInfo: FlutterCallbackInformation,
    val taskId: String,
    val callbackHandle: Long,
    val taskResult: CompletableDeferred<Boolean>,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    
    /**
     * Builds a fresh instance for the new completion and carries over every captured value; the
     * value argument, the scope, is not kept.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return StartDispatcherCoroutine(engineRef, worker, entrypoint, callbackInfo, taskId, callbackHandle, taskResult, completion as Continuation<Any?>?)
    }
    
    override fun invoke(scope: CoroutineScope, completion: Continuation<Unit>): Any? {
        // Runs the body at once on the new instance. Because invokeSuspend has no suspension
        // point, the returned value is the body's Unit.
        return (create(scope, completion) as StartDispatcherCoroutine).invokeSuspend(Result.success(Unit))
    }
    
    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Create and initialize the Flutter engine
        val engine = FlutterEngine(worker.context, null)
        // Publishing the engine through the shared ref lets other holders of the same ref, such as
        // StopEngineCoroutine, destroy it later. It is set before any Dart code is launched.
        engineRef.element = engine
        
        val dartExecutor = engine.dartExecutor
        val binaryMessenger = dartExecutor.binaryMessenger
        
        // This name must match the channel the Dart side uses, or the dispatcherInitialized
        // handshake never reaches the handler and taskResult is not completed from here.
        val channel = MethodChannel(binaryMessenger, "com.jalterix/background")
        
        // Set up the method call handler for communication
        channel.setMethodCallHandler(
            CallbackMethodHandler(
                channel = channel,
                taskId = taskId,
                callbackHandle = callbackHandle,
                taskResult = taskResult,
                worker = worker,
            )
        )
        
        // Execute the Dart callback
        dartExecutor.executeDartCallback(
            DartExecutor.DartCallback(
                worker.context.assets,
                entrypoint,
                callbackInfo,
            )
        )
        
        // Returns once the callback is launched; the task's outcome is reported later through the
        // handler completing taskResult, not through this value.
        return Unit
    }
}
