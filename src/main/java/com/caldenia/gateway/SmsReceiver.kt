package com.caldenia.gateway

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.telephony.SmsMessage
import android.telephony.SubscriptionManager
import android.util.Log
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * BroadcastReceiver for android.provider.Telephony.SMS_RECEIVED.
 *
 * Extracts sender, message body, SIM slot, and timestamp from incoming
 * SMS PDUs. Forwards events to the registered callback.
 *
 * SIM slot resolution uses a fallback chain:
 * 1. Extract the slot from Intent extras (slot, simId, phone)
 * 2. Fallback: map subscription id to SIM slot via SubscriptionManager
 */
class SmsReceiver(
    private val callback: ((from: String, body: String, simSlot: String, timestamp: String) -> Unit)? = null,
) : BroadcastReceiver() {

    companion object {
        private const val TAG = "SmsReceiver"
        private const val SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED"
    }

    /**
     * Only SMS_RECEIVED intents that carry a "pdus" extra are processed. Any other intent is
     * ignored silently.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != SMS_RECEIVED) return

        val extras = intent.extras ?: return
        val pdus = extras.get("pdus") as? Array<*> ?: return
        val format = extras.getString("format")

        // Resolve SIM slot
        val simSlot = detectSimSlot(context, intent)
        // Slot 1 is labelled SIM2. Every other value, including 0 and any higher slot, is labelled
        // SIM1.
        val simLabel = if (simSlot == 1) "SIM2" else "SIM1"

        // Parse each PDU — multi-part SMS messages share the same sender
        val messages = mutableMapOf<String, StringBuilder>()
        // Defaults to the current time when no PDU parses. Otherwise each parsed PDU overwrites
        // it, so the last one wins.
        var timestampMs = System.currentTimeMillis()

        for (pdu in pdus) {
            val smsMessage = SmsMessage.createFromPdu(pdu as ByteArray, format) ?: continue
            val from = smsMessage.originatingAddress ?: continue
            val body = smsMessage.messageBody ?: continue
            timestampMs = smsMessage.timestampMillis

            // Bodies are appended in PDU order under the sender address. A PDU with no parsable
            // message, sender or body is skipped.
            messages.getOrPut(from) { StringBuilder() }.append(body)
        }

        // Format timestamp to ISO 8601
        val timestamp = formatTimestamp(timestampMs)

        // Dispatch each sender's message
        for ((from, bodyBuilder) in messages) {
            // A sender's parts share the single timestamp and SIM label computed for the whole
            // broadcast.
            val body = bodyBuilder.toString()
            Log.d(TAG, "SMS received from=$from sim=$simLabel")
            callback?.invoke(from, body, simLabel, timestamp)
        }
    }

    /**
     * Extracts SIM slot from Intent extras with fallback chain.
     */
    private fun detectSimSlot(context: Context, intent: Intent): Int {
        // Chain 1: Direct slot from extras
        val slotFromIntent = intent.getIntExtra("slot", -1).takeIf { it >= 0 }
            ?: intent.getIntExtra("simId", -1).takeIf { it >= 0 }
            ?: intent.getIntExtra("phone", -1).takeIf { it >= 0 }

        // The first extra that is non-negative, checked in the order slot, simId, phone, is taken
        // as the slot.
        if (slotFromIntent != null) return slotFromIntent

        // Chain 2: Map subscription id to SIM slot
        val subscriptionId = intent.getIntExtra("subscription", -1)
        if (subscriptionId >= 0) {
            try {
                val subscriptionManager = context.getSystemService(
                    Context.TELEPHONY_SUBSCRIPTION_SERVICE
                ) as SubscriptionManager
                val subscriptionInfo = subscriptionManager.getActiveSubscriptionInfo(subscriptionId)
                if (subscriptionInfo != null) {
                    return subscriptionInfo.simSlotIndex
                }
            } catch (e: Exception) {
                Log.e(TAG, "detectSimSlot error: ${e.message}")
            }
        }

        // Slot 0 is returned when no extra or lookup yields a slot.
        return 0
    }

    /**
     * The result is ISO 8601 in UTC. Before API 26 SimpleDateFormat is used, and the XXX pattern
     * prints "Z" for UTC.
     */
    private fun formatTimestamp(millis: Long): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val instant = Instant.ofEpochMilli(millis)
            val formatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME
                .withZone(ZoneOffset.UTC)
            formatter.format(instant)
        } else {
            val sdf = SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'000'XXX",
                Locale.US,
            ).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            sdf.format(Date(millis))
        }
    }
}
