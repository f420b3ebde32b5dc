// Stand-in for Flutter's embedding (not served): callback handles that the Dart side registered,
// looked up by handle; an unknown handle answers null.
package io.flutter.view

import java.util.concurrent.ConcurrentHashMap

class FlutterCallbackInformation(
    val callbackName: String,
    val callbackClassName: String,
    val callbackLibraryPath: String,
) {
    companion object {
        private val registered = ConcurrentHashMap<Long, FlutterCallbackInformation>()

        /** Dart side: makes [handle] known, as PluginUtilities.getCallbackHandle does. */
        @JvmStatic
        fun register(handle: Long, info: FlutterCallbackInformation) {
            registered[handle] = info
        }

        @JvmStatic
        fun lookupCallbackInformation(handle: Long): FlutterCallbackInformation? = registered[handle]
    }
}
