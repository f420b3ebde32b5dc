// Stand-in for Flutter's embedding (not served): a named event stream over a BinaryMessenger.
// The Dart side subscribes with "listen" and "cancel" calls; each event reaches it as a
// MethodCall "success" (the event) or "error" (a map of code, message and details).
package io.flutter.plugin.common

class EventChannel(val messenger: BinaryMessenger, val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        messenger.setMessageHandler(name, handler?.let { h ->
            { call, result ->
                when (call.method) {
                    "listen" -> {
                        h.onListen(call.arguments, Sink())
                        result.success(null)
                    }

                    "cancel" -> {
                        h.onCancel(call.arguments)
                        result.success(null)
                    }

                    else -> result.notImplemented()
                }
            }
        })
    }

    private inner class Sink : EventSink {
        override fun success(event: Any?) = messenger.send(name, MethodCall("success", event), null)

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = messenger.send(
            name,
            MethodCall("error", mapOf("code" to errorCode, "message" to errorMessage, "details" to errorDetails)),
            null
        )
    }
}
