// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger: instead of passing encoded
// messages to Dart, it keeps the handler that each channel sets under the channel's name, where
// the Dart side (the example, tests) looks it up.
package io.flutter.plugin.common

class BinaryMessenger {
    val handlers = mutableMapOf<String, Any>()

    fun setHandler(channel: String, handler: Any) {
        handlers[channel] = handler
    }
}
