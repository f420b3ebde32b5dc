/*
 * Runs one WorkManager task. Heartbeat input sends a heartbeatFired event and succeeds at once.
 * Other input follows four steps: start the Dart dispatcher on the main thread, wait for the
 * callback's Boolean with a timeout, stop the engine, then map the outcome to success or failure.
 * doWork hands its continuation to execute, a hand-written state machine whose label picks the
 * step. step advances the label and stores any immediate value or throw in the WorkerContinuation,
 * where the next loop pass reads it. The continuation also holds everything shared across
 * suspensions: the deferred result, engine reference, start time, timeout, error and flags.
 */
package com.jalterix.service

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import background.tasks.StartDispatcherCoroutine
import background.tasks.StopEngineCoroutine
import background.tasks.SuspendRunner
import background.tasks.WorkerContinuation
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.view.FlutterCallbackInformation
import jalterix.plugin.JalteRixPlugin
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.Ref

/**
 * WorkManager worker. One-time work runs its Dart callback in a headless engine and succeeds when
 * Dart reports taskCompleted; periodic heartbeat work reports heartbeatFired and succeeds.
 */
class GuardWorker(val context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    /**
     * The continuation is passed as the completion, so execute's return value either ends doWork
     * at once or is COROUTINE_SUSPENDED, in which case the worker resumes later.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun doWork(): Result =
        suspendCoroutineUninterceptedOrReturn<Result> { execute(null, 0L, it as Continuation<Any?>) }

    /**
     * Events reach the sink on the main thread, as in GuardForegroundService.sendEvent.
     */
    fun sendProgress(data: Map<String, Any?>) {
        // Posted rather than sent directly because doWork need not run on the main thread; with no
        // sink the event is dropped.
        Handler(Looper.getMainLooper()).post {
            JalteRixPlugin.eventSink?.success(data)
        }
    }

    /**
     * The suspending body as a state machine: label 0 starts the dispatcher on the main thread,
     * 1 waits for Dart's result within [TASK_TIMEOUT_MS], 2 stops the engine, 3 answers. Each step
     * that suspends resumes here through the WorkerContinuation, whose fields keep the state.
     */
    @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
    fun execute(param: Any?, unused: Long, completion: Continuation<Any?>): Any? {
        // A WorkerContinuation whose label has the Int.MIN_VALUE bit set is taken as a resumption
        // into this method. Any other completion, such as the first call from doWork, gets a fresh
        // WorkerContinuation.
        val cont = if (completion is WorkerContinuation && completion.label and Int.MIN_VALUE != 0) {
            // Subtracting the bit restores the step number; for example, Int.MIN_VALUE + 2 becomes
            // 2.
            completion.label -= Int.MIN_VALUE
            completion
        } else {
            WorkerContinuation(this, completion)
        }
        while (true) {
            // The previous step's outcome, whether it came back at once through step or through a
            // resumption.
            val outcome = cont.result as kotlin.Result<Any?>?
            when (cont.label) {
                0 -> {
                    // A task without a taskId fails without any event.
                    val taskId = inputData.getString("taskId") ?: return Result.failure()
                    if (inputData.getBoolean("isHeartbeat", false)) {
                        sendProgress(mapOf("type" to "heartbeatFired", "taskId" to taskId))
                        return Result.success()
                    }
                    // A missing handle reads as 0, which the check below fails the same way as a
                    // missing dispatcher.
                    val callbackHandle = inputData.getLong("callbackHandle", 0L)
                    val callbackInfo = FlutterCallbackInformation.lookupCallbackInformation(
                        JalteRixPlugin.callbackDispatcherHandle
                    )
                    if (callbackHandle == 0L || callbackInfo == null) {
                        Log.e("GuardWorker", "No callback or dispatcher for task $taskId")
                        return Result.failure()
                    }
                    val taskResult = CompletableDeferred<Boolean>()
                    // The start step fills this reference so the stop step can reach the same
                    // engine later.
                    val engineRef = Ref.ObjectRef<FlutterEngine?>()
                    cont.taskResult = taskResult
                    cont.engineRef = engineRef
                    // Used only to report the elapsed time when the wait ends without an answer.
                    cont.startTime = System.currentTimeMillis()
                    cont.timeout = TASK_TIMEOUT_MS
                    val start = StartDispatcherCoroutine(
                        engineRef, this, FlutterInjector.instance().flutterLoader().findAppBundlePath(),
                        callbackInfo, taskId, callbackHandle, taskResult, null
                    ) as suspend CoroutineScope.() -> Unit
                    // If the start finishes without suspending, its result is already stored and
                    // the loop goes on to label 1.
                    if (step(cont, 1) { withContext(Dispatchers.Main, start) } === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }

                1 -> {
                    // A throw from starting the dispatcher is kept, and the wait is skipped.
                    cont.error = outcome?.exceptionOrNull()
                    val taskResult = cont.taskResult!!
                    if (cont.error == null &&
                        step(cont, 2) { withTimeoutOrNull(cont.timeout) { SuspendRunner(taskResult).execute() } } ===
                        COROUTINE_SUSPENDED
                    ) {
                        return COROUTINE_SUSPENDED
                    }
                    // Needed on the error path, where step was not called and the label would
                    // otherwise stay 1.
                    cont.label = 2
                }

                2 -> {
                    if (cont.error == null) {
                        // Examples: Dart answers true, so completed and succeeded are both true;
                        // Dart answers false, so completed is true and succeeded false; after
                        // 540000 ms withTimeoutOrNull yields null, so both are false. When label 1
                        // already recorded an error, neither flag is set.
                        cont.error = outcome?.exceptionOrNull()
                        // null: the timeout ran out before Dart answered
                        val answer = outcome?.getOrNull() as Boolean?
                        cont.completed = answer != null
                        cont.succeeded = answer == true
                    }
                    // Every path into label 2 reaches this stop, whether the wait answered, timed
                    // out or threw.
                    val stop = StopEngineCoroutine(cont.engineRef!!, null) as suspend CoroutineScope.() -> Unit
                    if (step(cont, 3) { withContext(Dispatchers.Main, stop) } === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }

                else -> {
                    cont.error?.let { Log.e("GuardWorker", "Task failed", it) }
                    if (cont.completed == false) {
                        Log.e("GuardWorker", "Task timed out after ${System.currentTimeMillis() - cont.startTime} ms")
                    }
                    // Only succeeded == true gives success; false, or null after a start error,
                    // gives failure.
                    return if (cont.succeeded == true) Result.success() else Result.failure()
                }
            }
        }
    }

    /**
     * Moves [cont] to [label] and runs [block] with it as the completion. A result that comes at
     * once, or a throw, is stored as the one a resumption would bring.
     */
    private fun step(cont: WorkerContinuation, label: Int, block: suspend () -> Any?): Any? {
        // Set before starting the block, so a resumption lands on the next step.
        cont.label = label
        val value = try {
            // Runs the block on this thread until it first suspends, with cont as its completion.
            block.startCoroutineUninterceptedOrReturn(cont)
        } catch (e: Throwable) {
            cont.result = kotlin.Result.failure<Any?>(e)
            // The throwable is returned, and it is not COROUTINE_SUSPENDED, so the caller keeps
            // looping and reads the failure from cont.result.
            return e
        }
        // An immediate value is stored as a success, so the next pass reads it exactly as a
        // resumption would deliver it.
        if (value !== COROUTINE_SUSPENDED) cont.result = kotlin.Result.success(value)
        return value
    }

    /**
     * TASK_TIMEOUT_MS is 9 × 60 × 1000 = 540000 ms.
     */
    companion object {
        /** Below WorkManager's ten-minute limit for one run. */
        const val TASK_TIMEOUT_MS = 9 * 60 * 1000L
    }
}
