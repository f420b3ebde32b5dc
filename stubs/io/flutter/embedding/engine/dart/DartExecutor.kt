// Stand-in for Flutter's embedding (not served): there is no Dart VM, so executeDartCallback
// records the callback to start and hands the executor to onExecute, where a caller that plays
// the Dart app answers on the executor's messenger.
package io.flutter.embedding.engine.dart

import android.content.res.AssetManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.view.FlutterCallbackInformation

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
    var executedCallback: DartCallback? = null

    class DartCallback(
        val androidAssetManager: AssetManager,
        val pathToBundle: String,
        val callbackHandle: FlutterCallbackInformation,
    )

    fun executeDartCallback(dartCallback: DartCallback) {
        executedCallback = dartCallback
        onExecute?.invoke(this)
    }

    companion object {
        /** The Dart side's start: called for every callback executed. */
        @Volatile
        var onExecute: ((DartExecutor) -> Unit)? = null
    }
}
