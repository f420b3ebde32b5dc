// The coroutine base classes are internal to the standard library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package background.tasks

import com.jalterix.service.GuardWorker
import io.flutter.embedding.engine.FlutterEngine
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred

/**
 * Continuation of the worker's suspending execution
 */
class WorkerContinuation(
    val worker: GuardWorker,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {

    /**
     * These fields carry state for worker.execute across suspension. In this class only result and
     * label are ever written.
     */
    var taskResult: CompletableDeferred<Boolean>? = null
    var engineRef: Ref.ObjectRef<FlutterEngine?>? = null
    var error: Throwable? = null
    var completed: Boolean? = null
    var succeeded: Boolean? = null
    var startTime = 0L
    var timeout = 0L
    var result: Any? = null
    var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // ORing in Int.MIN_VALUE sets the sign bit and keeps the lower bits, so label 2 becomes
        // Int.MIN_VALUE or 2. The continuation is then handed back to worker.execute with null and
        // 0L.
        this.label = this.label or Int.MIN_VALUE
        return worker.execute(null, 0L, this)
    }
}
