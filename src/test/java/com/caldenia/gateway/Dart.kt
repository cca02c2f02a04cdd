/*
 * Drives MainActivity's channels as Dart would. Dart launches the activity and takes the two
 * handlers that were registered on the stub messenger. It collects every event sent to the stream
 * into a list and turns each method reply into a plain value. sims sets up the active
 * subscriptions and radio reads back what each subscription's SmsManager recorded.
 */
package com.caldenia.gateway

import android.content.Context
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/** Plays the Dart side: launches MainActivity as Android would and calls its channels by name. */
class Dart {
    /**
     * setup() runs the activity through onCreate, where the engine is made and the channels are
     * registered.
     */
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val handlers = activity.flutterEngine!!.dartExecutor.binaryMessenger.handlers
    val stream = handlers["com.caldenia.gateway/sms_events"] as EventChannel.StreamHandler
    /**
     * Events pile up across calls until a test clears them.
     */
    val events = mutableListOf<Any?>()

    fun listen() = stream.onListen(null, object : EventChannel.EventSink {
        override fun success(event: Any?) { events.add(event) }
    })

    /** The reply: the value, "error CODE" or "notImplemented". */
    fun call(method: String, args: Map<String, Any?>? = null): Any? {
        // The reply is read as soon as onMethodCall returns, so a handler that answers later
        // leaves "no reply".
        var reply: Any? = "no reply"
        (handlers["com.caldenia.gateway/sms"] as MethodChannel.MethodCallHandler)
            .onMethodCall(MethodCall(method, args), object : MethodChannel.Result {
                override fun success(result: Any?) { reply = result }
                // Only the code is kept; the message and details are dropped.
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode" }
                override fun notImplemented() { reply = "notImplemented" }
            })
        return reply
    }
}

/** Gives the device one active SIM per subscription id, in slot order. */
fun sims(vararg ids: Int) {
    val context: Context = RuntimeEnvironment.getApplication()
    val manager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
    // Each slot is the position in the call: sims(5, 9) puts subscription 5 in slot 0 and 9 in
    // slot 1, and replaces any list set before.
    shadowOf(manager).setActiveSubscriptionInfos(*ids.mapIndexed { slot, id ->
        SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(slot).buildSubscriptionInfo()
    }.toTypedArray())
}

/** What the SMS manager of that subscription was handed. */
fun radio(subscriptionId: Int): ShadowSmsManager = shadowOf(
    RuntimeEnvironment.getApplication().getSystemService(SmsManager::class.java).createForSubscriptionId(subscriptionId)
)
