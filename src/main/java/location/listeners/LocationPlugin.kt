/*
 * Sends location updates to a Dart event stream. onListen stores the sink and onCancel clears it.
 * Both the fused callback and the framework listener pass each Location through sendLocation,
 * which converts it with toMap and drops it when no sink is set. The updating flag is set by
 * either start method and cleared only by stopPlayServicesUpdates. Fused request failures go to a
 * ResolutionFailureListener.
 */
package location.listeners

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import io.flutter.plugin.common.EventChannel

/**
 * Streams location updates to Dart while a listener is subscribed: from Play services' fused
 * provider, or from the framework's LocationManager where Play services cannot serve them.
 */
class LocationPlugin(val activity: Activity) : EventChannel.StreamHandler {
    var events: EventChannel.EventSink? = null
    private var updating = false
    private val client by lazy { LocationServices.getFusedLocationProviderClient(activity) }
    private val callback = LocationUpdateCallback(this)
    private val frameworkListener = LocationListener { sendLocation(this, it) }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        this.events = events
    }

    override fun onCancel(arguments: Any?) {
        events = null
    }

    fun isUpdating(): Boolean = updating

    /**
     * Float fields are widened to Double and time is sent as a Double. From API 31 the mock flag
     * comes from isMock; on older versions it comes from isFromMockProvider.
     */
    fun toMap(location: Location): Map<String, Any?> = mapOf(
        "latitude" to location.latitude,
        "longitude" to location.longitude,
        "accuracy" to location.accuracy.toDouble(),
        "altitude" to location.altitude,
        "speed" to location.speed.toDouble(),
        "heading" to location.bearing.toDouble(),
        "time" to location.time.toDouble(),
        "provider" to location.provider,
        "isMock" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) location.isMock else location.isFromMockProvider,
    )

    fun reportError(code: String, message: String) {
        events?.error(code, message, null)
    }

    /** Requests fused updates directly; a failure goes to the same listener as the settings check. */
    @SuppressLint("MissingPermission")
    fun requestUpdatesWithoutSettings() {
        updating = true
        // High accuracy, one update per UPDATE_INTERVAL_MS, delivered on the main looper.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, UPDATE_INTERVAL_MS).build()
        client.requestLocationUpdates(request, callback, Looper.getMainLooper())
            .addOnFailureListener(ResolutionFailureListener(0, activity, this))
    }

    fun stopPlayServicesUpdates() {
        updating = false
        client.removeLocationUpdates(callback)
    }

    @SuppressLint("MissingPermission")
    fun startFrameworkLocationUpdates() {
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Uses the GPS provider with a minimum distance of 0, so only the 5000 ms interval limits
        // how often fixes arrive.
        manager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER, UPDATE_INTERVAL_MS, 0f, frameworkListener, Looper.getMainLooper()
        )
        updating = true
    }

    companion object {
        /**
         * The same 5000 ms interval applies to both the fused and the framework requests.
         */
        const val UPDATE_INTERVAL_MS = 5000L

        fun sendLocation(plugin: LocationPlugin, location: Location) {
            plugin.events?.success(plugin.toMap(location))
        }
    }
}
