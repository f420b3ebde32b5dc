// Stand-in for Flutter's embedding (not served): an engine with its DartExecutor. There is no
// Dart VM; destroy() drops the engine's channel handlers, so nothing reaches it afterwards.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine(val context: Context, val dartVmArgs: Array<String>?) {
    val dartExecutor = DartExecutor()

    fun destroy() {
        dartExecutor.binaryMessenger.clear()
    }
}
