/*
 * Connects fused location callbacks to LocationPlugin: the newest location in each batch is sent
 * with LocationPlugin.sendLocation. A loss of availability is reported as SERVICE_STATUS_DISABLED
 * only while the plugin is not updating.
 */
package location.listeners

import android.location.Location
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

class LocationUpdateCallback(val delegate: LocationPlugin) : LocationCallback() {
    override fun onLocationAvailability(locationAvailability: LocationAvailability) {
        // If locations services are disabled
        if (!locationAvailability.isLocationAvailable) {
            // Only report it while updates are not active
            if (!delegate.isUpdating()) delegate.reportError( "SERVICE_STATUS_DISABLED", "Location services were disabled")
        }
    }

    override fun onLocationResult(locationResult: LocationResult) {
        // A batch without a last location is skipped without any report.
        val location: Location = locationResult.lastLocation ?: return
        LocationPlugin.sendLocation(delegate, location)
    }
}
