package jalterix

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** Plays the Dart side of [messenger]: calls methods, and keeps what the platform sends. */
class Dart(val messenger: BinaryMessenger = BinaryMessenger()) {
    /** Events on com.jalterix/events, once [listen] subscribed. */
    val events = mutableListOf<Map<*, *>>()
    /** Calls the platform made on com.jalterix/background. */
    val background = mutableListOf<MethodCall>()

    fun listen() {
        messenger.setDartHandler("com.jalterix/events") { call, _ -> events += call.arguments as Map<*, *> }
        messenger.sendFromDart("com.jalterix/events", MethodCall("listen", null), null)
    }

    fun call(method: String, args: Any? = null, channel: String = "com.jalterix/methods") =
        Answer().also { messenger.sendFromDart(channel, MethodCall(method, args), it) }

    fun playBackground() = apply {
        messenger.setDartHandler("com.jalterix/background") { call, result ->
            background += call
            result.success(null)
        }
    }

    fun eventTypes() = events.map { it["type"] }
}

/** One reply: [value] after success, [error] after error, [notImplemented]; all unset before. */
class Answer : MethodChannel.Result {
    var answered = false
    var value: Any? = null
    var error: String? = null
    var notImplemented = false

    override fun success(result: Any?) {
        answered = true
        value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        answered = true
        error = errorCode
    }

    override fun notImplemented() {
        answered = true
        notImplemented = true
    }
}
