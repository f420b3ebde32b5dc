// Stand-in for Flutter's embedding (not served): a named method channel over a BinaryMessenger.
package io.flutter.plugin.common

class MethodChannel(val messenger: BinaryMessenger, val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let { h -> { call, result -> h.onMethodCall(call, result) } })
    }

    fun invokeMethod(method: String, arguments: Any?, callback: Result?) {
        // This stub runs the Dart-side handler at once on this thread, whereas Flutter delivers it
        // asynchronously.
        messenger.send(name, MethodCall(method, arguments), callback)
    }
}
