package streams

import firestore.FirestoreErrorUtils
import io.flutter.plugin.common.EventChannel
import storage.ListenerState

/**
 * Stream handler that holds the sink while Dart listens, and the state of its listener.
 */
class FirestoreStreamHandler(var task: ListenerState?) : EventChannel.StreamHandler {
    var events: EventChannel.EventSink? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        this.events = events
    }

    override fun onCancel(arguments: Any?) {
        events = null
        task?.destroy()
    }

    fun onCancel() = onCancel(null)

    fun buildEventMap(snapshot: Any?, error: Exception?): MutableMap<String, Any?> = mutableMapOf(
        "snapshot" to snapshot,
        "error" to error?.let { FirestoreErrorUtils.errorDetails(it) },
    )
}
