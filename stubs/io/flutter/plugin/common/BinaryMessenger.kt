// Stand-in for Flutter's embedding (not served): the in-process messenger between the platform
// side and a caller that plays the Dart side. Messages are MethodCalls, delivered at once on the
// calling thread; a message with no handler on the other side is answered notImplemented.
package io.flutter.plugin.common

import java.util.concurrent.ConcurrentHashMap

class BinaryMessenger {
    private val platformHandlers = ConcurrentHashMap<String, (MethodCall, MethodChannel.Result) -> Unit>()
    private val dartHandlers = ConcurrentHashMap<String, (MethodCall, MethodChannel.Result) -> Unit>()

    /** Platform side: handles what Dart sends on [channel]; null removes the handler. */
    fun setMessageHandler(channel: String, handler: ((MethodCall, MethodChannel.Result) -> Unit)?) =
        register(platformHandlers, channel, handler)

    /** Platform side: sends [call] to the Dart side of [channel]. */
    fun send(channel: String, call: MethodCall, reply: MethodChannel.Result?) =
        deliver(dartHandlers, channel, call, reply)

    /** Dart side: handles what the platform sends on [channel]; null removes the handler. */
    fun setDartHandler(channel: String, handler: ((MethodCall, MethodChannel.Result) -> Unit)?) =
        register(dartHandlers, channel, handler)

    /** Dart side: sends [call] to the platform side of [channel]. */
    fun sendFromDart(channel: String, call: MethodCall, reply: MethodChannel.Result?) =
        deliver(platformHandlers, channel, call, reply)

    /** Drops every handler on both sides, as a destroyed engine does. */
    fun clear() {
        platformHandlers.clear()
        dartHandlers.clear()
    }

    private fun register(
        handlers: MutableMap<String, (MethodCall, MethodChannel.Result) -> Unit>,
        channel: String,
        handler: ((MethodCall, MethodChannel.Result) -> Unit)?,
    ) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    private fun deliver(
        handlers: Map<String, (MethodCall, MethodChannel.Result) -> Unit>,
        channel: String,
        call: MethodCall,
        reply: MethodChannel.Result?,
    ) {
        val result = reply ?: NO_REPLY
        val handler = handlers[channel] ?: return result.notImplemented()
        handler(call, result)
    }

    private object NO_REPLY : MethodChannel.Result {
        override fun success(result: Any?) {}
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
        override fun notImplemented() {}
    }
}
