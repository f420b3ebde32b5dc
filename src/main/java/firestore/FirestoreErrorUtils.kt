package firestore

import com.google.android.gms.common.api.ApiException

object FirestoreErrorUtils {
    /**
     * The error's code (the status code of an ApiException, else "unknown") and message.
     */
    fun errorDetails(e: Exception): Map<String, Any?> = mapOf(
        "code" to ((e as? ApiException)?.statusCode?.toString() ?: "unknown"),
        "message" to e.message,
    )
}
