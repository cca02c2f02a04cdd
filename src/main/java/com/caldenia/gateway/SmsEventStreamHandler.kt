/*
 * Bridges incoming SMS broadcasts to a Flutter event stream. onListen registers an SmsReceiver for
 * SMS_RECEIVED, whose callback pushes a map of from, body, sim and timestamp to the sink. onCancel
 * unregisters that receiver and clears both fields, undoing onListen.
 */
package com.caldenia.gateway

import android.content.Context
import android.content.IntentFilter
import android.util.Log
import io.flutter.plugin.common.EventChannel

class SmsEventStreamHandler(private val context: Context) : EventChannel.StreamHandler {

    private var receiver: SmsReceiver? = null
    private var eventSink: EventChannel.EventSink? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
        // The callback captures the events parameter itself rather than the eventSink field.
        receiver = SmsReceiver { from, body, sim, timestamp ->
            events?.success(mapOf("from" to from, "body" to body, "sim" to sim, "timestamp" to timestamp))
        }
        // Priority 1000 asks to be among the first receivers of the ordered SMS broadcast.
        val filter = IntentFilter("android.provider.Telephony.SMS_RECEIVED").apply { priority = 1000 }
        context.registerReceiver(receiver, filter)
    }

    override fun onCancel(arguments: Any?) {
        // Unregister errors are logged instead of thrown, so the fields below are still cleared.
        try { context.unregisterReceiver(receiver) } catch (e: Exception) {
            Log.e("SmsEventStream", "unregister error: ${e.message}")
        }
        receiver = null
        eventSink = null
    }
}
