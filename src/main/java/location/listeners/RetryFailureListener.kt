/*
 * Handles a task failure by typeId. Id 0 answers a method channel result with
 * LAST_KNOWN_LOCATION_ERROR. Id 1 cancels the pending retry and schedules a new one with a growing
 * delay. Any other id logs the failure and calls the error handler with 2.
 */
package location.listeners

import android.util.Log
import callbacks.ErrorHandler
import com.google.android.gms.tasks.OnFailureListener
import io.flutter.plugin.common.MethodChannel
import retry.RetryScheduler
import runners.ScheduledRunnable
import java.util.concurrent.TimeUnit

class RetryFailureListener(val targetObject: Any, val typeId: Int) :
    OnFailureListener {
    override fun onFailure(e: Exception) {
        when (typeId) {
            0 -> {
                val result = targetObject as MethodChannel.Result
                result.error("LAST_KNOWN_LOCATION_ERROR", e.message, null)
            }

            1 -> {
                val scheduler = targetObject as RetryScheduler
                scheduler.cancelPending()
                // Double the delay on each failure, starting at 30 and capped at 960 seconds
                scheduler.delaySeconds =
                    if (scheduler.delaySeconds == -1L) 30 else if (scheduler.delaySeconds * 2 < 960) scheduler.delaySeconds * 2 else 960
                // Starting from -1, successive failures give delays of 30, 60, 120, 240, 480 and
                // then 960. Since 480 doubled is not below 960, the cap branch gives 960 and the
                // delay stays there. The new future replaces scheduledTask after cancelPending has
                // run on the old one.
                scheduler.scheduledTask = scheduler.executor.schedule(
                    ScheduledRunnable(scheduler, 28),
                    scheduler.delaySeconds,
                    TimeUnit.SECONDS
                )
            }

            else -> {
                val handler = targetObject as ErrorHandler
                Log.e("Geolocator", "Error trying to get last the last known GPS location")
                handler.onError(2)
            }
        }
    }
}
