// Stand-in for Flutter's io.flutter.plugin.common.MethodCall: a method name and the decoded
// arguments, a map when Dart passes named arguments.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
