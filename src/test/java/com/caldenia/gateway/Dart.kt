package com.caldenia.gateway

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric

/** Plays the Dart side: launches MainActivity as Android would and calls its channels by name. */
class Dart {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val handlers = activity.flutterEngine!!.dartExecutor.binaryMessenger.handlers
    val stream = handlers["com.caldenia.gateway/sms_events"] as EventChannel.StreamHandler
    val events = mutableListOf<Any?>()

    fun listen() = stream.onListen(null, object : EventChannel.EventSink {
        override fun success(event: Any?) { events.add(event) }
    })

    /** The reply: the value, "error CODE" or "notImplemented". */
    fun call(method: String, args: Map<String, Any?>? = null): Any? {
        var reply: Any? = "no reply"
        (handlers["com.caldenia.gateway/sms"] as MethodChannel.MethodCallHandler)
            .onMethodCall(MethodCall(method, args), object : MethodChannel.Result {
                override fun success(result: Any?) { reply = result }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode" }
                override fun notImplemented() { reply = "notImplemented" }
            })
        return reply
    }
}
