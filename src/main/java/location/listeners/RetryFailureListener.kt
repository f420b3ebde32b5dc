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
                val plugin = targetObject as RetryScheduler
                // The pending task is cancelled before rescheduling, so only one retry stays
                // queued.
                plugin.cancelPending()
                // Double the delay on each failure, starting at 30 and capped at 960 seconds
                plugin.delaySeconds =
                    if (plugin.delaySeconds == -1L) 30 else if (plugin.delaySeconds * 2 < 960) plugin.delaySeconds * 2 else 960
                plugin.scheduledTask = plugin.executor.schedule(
                    ScheduledRunnable(plugin, 28),
                    plugin.delaySeconds,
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
