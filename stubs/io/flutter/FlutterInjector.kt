// Stand-in for Flutter's embedding (not served): the injector's loader, which knows where the
// app's Flutter assets are bundled.
package io.flutter

class FlutterInjector private constructor() {
    private val loader = FlutterLoader()

    fun flutterLoader(): FlutterLoader = loader

    class FlutterLoader {
        fun findAppBundlePath(): String = "flutter_assets"
    }

    companion object {
        private val instance = FlutterInjector()

        @JvmStatic
        fun instance(): FlutterInjector = instance
    }
}
