// Stand-in for Flutter's embedding (not served): a method name with its arguments.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)
