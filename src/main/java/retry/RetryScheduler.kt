package retry

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture

/**
 * Runs [retry] again on [executor] after each failure; RetryFailureListener sets the delay.
 */
class RetryScheduler(val executor: ScheduledExecutorService, private val action: Runnable) {
    /** Seconds before the next retry; -1 until the first failure. */
    var delaySeconds = -1L
    var scheduledTask: ScheduledFuture<*>? = null

    fun cancelPending() {
        scheduledTask?.cancel(false)
        scheduledTask = null
    }

    fun retry() {
        action.run()
    }
}
