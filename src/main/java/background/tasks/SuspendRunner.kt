package background.tasks

import kotlinx.coroutines.Deferred

/**
 * Waits for the task's result
 */
class SuspendRunner(val flowRef: Deferred<Boolean>) {
    /**
     * Suspends until flowRef completes and returns its value. If the deferred is cancelled, await
     * throws.
     */
    suspend fun execute(): Boolean {
        return flowRef.await()
    }
}
