/*
 * A failure listener that picks its reaction from typeId. Id 0 handles a settings failure for
 * continuous updates by showing the resolution dialog, falling back to requests without settings
 * or to the framework provider, or reporting an error. Id 1 handles a one-off request by answering
 * a method channel result. Id 2 sends a Firestore error to an event sink and then cancels the
 * stream handler. Any other id sends one final event for a listener state that is not yet
 * destroyed, then destroys it.
 */
package location.listeners

import android.app.Activity
import android.content.IntentSender
import android.util.Log
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.tasks.OnFailureListener
import firestore.FirestoreErrorUtils
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import storage.ListenerState
import streams.FirestoreStreamHandler

/**
 * Failure listener whose behaviour is selected by [typeId]
 */
class ResolutionFailureListener(
    val typeId: Int,
    val targetObject: Any,
    val extraData: Any,
) : OnFailureListener {
    override fun onFailure(e: Exception) {
        when (typeId) {
            0 -> {
                val activity = targetObject as Activity
                val delegate = extraData as LocationPlugin
                if (e is ResolvableApiException) {
                    when (e.statusCode) {
                        // Only RESOLUTION_REQUIRED opens the settings dialog; any other status on
                        // a resolvable exception produces no report.
                        LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> try {
                            // Show the dialog that lets the user change the location settings
                            e.startResolutionForResult(activity, 1)
                        } catch (sendEx: IntentSender.SendIntentException) {
                            Log.i("FlutterLocation", "PendingIntent unable to execute request.")
                        }

                        else -> {}
                    }
                } else if (e is ApiException && e.statusCode == LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE) {
                    // When settings cannot be changed, Play services updates stop and updates are
                    // requested without the settings check.
                    delegate.stopPlayServicesUpdates()
                    delegate.requestUpdatesWithoutSettings()
                } else if (e is ApiException && (e.statusCode == ConnectionResult.SERVICE_INVALID ||
                        e.statusCode == ConnectionResult.SERVICE_MISSING ||
                        e.statusCode == ConnectionResult.SERVICE_DISABLED ||
                        e.statusCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ||
                        e.statusCode == CommonStatusCodes.API_NOT_CONNECTED)) {
                    Log.i("FlutterLocation","Google Play services location API unavailable, using framework provider.")
                    // Missing, disabled or outdated Play services fall back to the platform
                    // location provider instead of failing.
                    delegate.stopPlayServicesUpdates()
                    delegate.startFrameworkLocationUpdates()
                } else {
                    // Every other exception reaches the plugin as UNEXPECTED_ERROR, with a default
                    // text when the message is null.
                    delegate.reportError("UNEXPECTED_ERROR", e.message ?: "Unexpected error")
                }
            }

            1 -> {
                val activity = targetObject as Activity
                val result = extraData as MethodChannel.Result
                if (e is ResolvableApiException) {
                    when (e.statusCode) {
                        LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> try {
                            // Request code 4097 differs from the 1 used in id 0, so the two
                            // dialogs return distinct codes to the activity. While the dialog is
                            // shown, result is not answered here.
                            e.startResolutionForResult(activity, 4097)
                        } catch (sendEx: IntentSender.SendIntentException) {
                            result.error("SERVICE_STATUS_ERROR", "Could not resolve location request", null)
                        }

                        LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> result.error(
                            "SERVICE_STATUS_DISABLED",
                            "Failed to get location. Location services disabled",
                            null
                        )

                        else -> {}
                    }
                } else {
                    result.error("SERVICE_STATUS_ERROR", "Unexpected error type received", null)
                }
            }

            2 -> {
                val handler = targetObject as FirestoreStreamHandler
                val events = extraData as EventChannel.EventSink
                val details = FirestoreErrorUtils.errorDetails(e)
                // The error details come from FirestoreErrorUtils and are sent before onCancel
                // runs.
                events.error("firebase_firestore", e.message, details)
                handler.onCancel()
            }

            else -> {
                val handler = targetObject as FirestoreStreamHandler
                val events = extraData as EventChannel.EventSink
                val state = handler.task as ListenerState
                // Only a state that is not yet destroyed emits the event, and destroy() follows on
                // the same path.
                if (!state.destroyed) {
                    // The event map is built with a null snapshot and the exception, then
                    // taskState is set to 4 before it is sent.
                    val event = handler.buildEventMap(null, e)
                    event["taskState"] = 4
                    events.success(event)
                    state.destroy()
                }
            }
        }
    }
}
