// Stand-in for Flutter's io.flutter.plugin.common.MethodChannel.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    /**
     * Stored bare here; Flutter's wraps the handler and accepts null.
     */
    fun setMethodCallHandler(handler: MethodCallHandler) = messenger.setHandler(name, handler)
}
