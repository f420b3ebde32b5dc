package background.tasks

import kotlinx.coroutines.Deferred

/**
 * Waits for the task's result
 */
class SuspendRunner(val taskResult: Deferred<Boolean>) {
    /**
     * Suspends until taskResult completes and returns its value. If the deferred is cancelled,
     * await throws.
     */
    suspend fun execute(): Boolean {
        return taskResult.await()
    }
}
