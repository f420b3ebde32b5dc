// The coroutine base classes are internal to the standard library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package background.tasks

import io.flutter.embedding.engine.FlutterEngine
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine to stop the Flutter engine
 */
class StopEngineCoroutine(
    val engineRef: Ref.ObjectRef<FlutterEngine?>,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        // Copies engineRef into a new instance tied to the given completion.
        return StopEngineCoroutine(engineRef, completion as Continuation<Any?>?)
    }
    
    override fun invoke(scope: CoroutineScope, completion: Continuation<Unit>): Any? {
        return (create(scope, completion) as StopEngineCoroutine).invokeSuspend(Result.success(Unit))
    }
    
    /**
     * engineRef is read only when this runs. An engine stored by StartDispatcherCoroutine after
     * this object was built is still destroyed.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Yields null when no engine was created
        return engineRef.element?.destroy()
    }
}
