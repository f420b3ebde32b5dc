package runners

import retry.RetryScheduler

/**
 * Runnable whose behaviour is selected by [typeId]; 28 runs a RetryScheduler's retry.
 */
class ScheduledRunnable(val targetObject: Any, val typeId: Int) : Runnable {
    override fun run() {
        when (typeId) {
            28 -> (targetObject as RetryScheduler).retry()
        }
    }
}
