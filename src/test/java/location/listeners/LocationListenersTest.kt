/*
 * Robolectric tests for the location listener classes, all driven through one LocationPlugin whose
 * event sink is captured in the sent and errors lists. Each test builds a listener from a numeric
 * selector (0 or 1) and a target, which is either the plugin or an Answer. It then feeds the
 * listener location results or failures and checks what reached the sink, the Answer, or the
 * shadowed activity and LocationManager. JUnit creates a new instance for each test method, so
 * both lists start empty every time.
 */
package location.listeners

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationSettingsStatusCodes
import io.flutter.plugin.common.EventChannel
import jalterix.Answer
import jalterix.awaitMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationListenersTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val plugin = LocationPlugin(activity)
    private val sent = mutableListOf<Any?>()
    private val errors = mutableListOf<String>()

    /**
     * The sink is registered before any test body runs, so every event the plugin sends lands in
     * sent; errors keeps only the error code.
     */
    init {
        plugin.onListen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) {
                sent += event
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                errors += errorCode
            }
        })
    }

    /**
     * The time of 1000 ms is expected back in the event map as the Double 1000.0.
     */
    private fun location(lat: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = 2.0
        time = 1000
    }

    /**
     * Attaching a PendingIntent makes the exception resolvable, so the listener has something to
     * start with startIntentSenderForResult.
     */
    private fun resolvable(code: Int) = ResolvableApiException(
        Status(code, "settings", PendingIntent.getActivity(activity, 0, Intent("fix"), PendingIntent.FLAG_IMMUTABLE))
    )

    @Test
    fun updateCallbackStreamsLocationsAndReportsLostAvailability() {
        val callback = LocationUpdateCallback(plugin)
        // The second, empty result must send nothing, so sent ends with exactly one map.
        callback.onLocationResult(LocationResult.create(listOf(location(1.0))))
        callback.onLocationResult(LocationResult.create(emptyList()))
        assertEquals(1, sent.size)
        assertEquals(1.0, (sent[0] as Map<*, *>)["latitude"])
        assertEquals(1000.0, (sent[0] as Map<*, *>)["time"])

        // This picks whichever of the two constants reports unavailable, so the test does not
        // depend on which one that is.
        val unavailable = listOf(LocationAvailability.zza, LocationAvailability.zzb).first { !it.isLocationAvailable }
        callback.onLocationAvailability(unavailable)
        assertEquals(listOf("SERVICE_STATUS_DISABLED"), errors)
    }

    @Test
    fun resultFunctionAnswersTheLocationOrNull() {
        // The same Answer is reused, so the null invoke must overwrite the earlier map.
        val answer = Answer()
        DispatchingFunction(0, answer, plugin).invoke(location(3.0))
        assertEquals(3.0, (answer.value as Map<*, *>)["latitude"])
        DispatchingFunction(0, answer, plugin).invoke(null)
        assertNull(answer.value)
    }

    @Test
    fun unavailablePlayServicesFallBackToTheFrameworkProvider() {
        // The fallback can only register with the framework provider once fine location is
        // granted.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // 8502 requests again without the settings check; Play services is missing here, so that
        // request fails too and the same listener moves to the framework provider.
        ResolutionFailureListener(0, activity, plugin).onFailure(ApiException(Status(8502)))
        // The fallback registers asynchronously, so the test waits until a GPS listener appears
        // before it simulates a fix.
        awaitMain { manager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty() }
        assertTrue(plugin.isUpdating())
        manager.simulateLocation(location(5.0))
        awaitMain { sent.isNotEmpty() }
        assertEquals(5.0, (sent.single() as Map<*, *>)["latitude"])
    }

    @Test
    fun settingsFailuresResolveOrReport() {
        // With selector 0 the resolution is launched with request code 1; a non-API exception is
        // reported on the sink as UNEXPECTED_ERROR.
        ResolutionFailureListener(0, activity, plugin).onFailure(resolvable(LocationSettingsStatusCodes.RESOLUTION_REQUIRED))
        assertEquals(1, shadowOf(activity).lastIntentSenderRequest.requestCode)
        ResolutionFailureListener(0, activity, plugin).onFailure(IllegalStateException("odd"))
        assertEquals(listOf("UNEXPECTED_ERROR"), errors)

        val answer = Answer()
        // With selector 1 the request code is 4097, and the Answer stays unanswered while the
        // resolution is pending.
        ResolutionFailureListener(1, activity, answer).onFailure(resolvable(LocationSettingsStatusCodes.RESOLUTION_REQUIRED))
        assertEquals(4097, shadowOf(activity).lastIntentSenderRequest.requestCode)
        assertFalse(answer.answered)
        // Code 8502 is reported as disabled even though the exception is resolvable; any other
        // exception gives SERVICE_STATUS_ERROR, which overwrites the earlier error.
        ResolutionFailureListener(1, activity, answer).onFailure(resolvable(8502))
        assertEquals("SERVICE_STATUS_DISABLED", answer.error)
        ResolutionFailureListener(1, activity, answer).onFailure(RuntimeException())
        assertEquals("SERVICE_STATUS_ERROR", answer.error)

        // A failed retry with selector 0 reports the last known location error to the Answer.
        RetryFailureListener(answer, 0).onFailure(RuntimeException("none"))
        assertEquals("LAST_KNOWN_LOCATION_ERROR", answer.error)
    }
}
