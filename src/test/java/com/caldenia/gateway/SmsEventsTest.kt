/*
 * Builds SMS-DELIVER PDUs by hand, broadcasts them as the platform's SMS_RECEIVED intent, and
 * checks the events that reach Dart through the sms_events stream. pdu writes the sender digits
 * and the timestamp with each pair of nibbles swapped, then appends the body packed in 7 bits.
 */
package com.caldenia.gateway

import android.content.Intent
import android.os.Looper
import com.android.internal.telephony.GsmAlphabet
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsEventsTest {
    /** A GSM SMS-DELIVER PDU: no SMSC, international sender, 7-bit text, service-centre time in UTC. */
    private fun pdu(from: String, body: String, time: String = "261218102030"): ByteArray {
        val digits = from.removePrefix("+")
        fun swapped(s: String) = s.chunked(2).joinToString("") { it.reversed() }
        // Worked: "+15550100" has 8 digits, so the length byte is 08, no F is added and the digits
        // become 51551000. "+4930123" has 7, so it is padded to 4930123F and becomes 940321F3. The
        // default time turns into the timestamp asserted below.
        val hex = "0004" + "%02X91".format(digits.length) + swapped(digits.padEnd((digits.length + 1) / 2 * 2, 'F')) +
            "0000" + swapped(time + "00")
        return hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray() + GsmAlphabet.stringToGsm7BitPacked(body)
    }

    private fun Dart.receive(vararg pdus: ByteArray, extra: Pair<String, Int>? = null) {
        activity.sendBroadcast(Intent("android.provider.Telephony.SMS_RECEIVED").apply {
            // The pdus extra is an Object array of byte arrays, the form the platform sends.
            putExtra("pdus", arrayOf<Any>(*pdus))
            putExtra("format", "3gpp")
            // extra adds "slot" or "subscription" to say which SIM got the message.
            if (extra != null) putExtra(extra.first, extra.second)
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun eachSendersPartsReachDartAsOneEvent() {
        val dart = Dart()
        dart.listen()
        dart.receive(pdu("+15550100", "Hello "), pdu("+15550100", "world"))
        // Parts from one sender are joined in order into one event, and with no slot or
        // subscription extra the SIM is SIM1.
        assertEquals(listOf(mapOf("from" to "+15550100", "body" to "Hello world", "sim" to "SIM1", "timestamp" to "2026-12-18T10:20:30Z")), dart.events)

        dart.events.clear()
        // Different senders stay separate events in PDU order, and slot 1 maps to SIM2.
        dart.receive(pdu("+15550100", "one"), pdu("+4930123", "two"), extra = "slot" to 1)
        assertEquals(listOf("+15550100 one SIM2", "+4930123 two SIM2"), dart.events.map { (it as Map<*, *>).let { e -> "${e["from"]} ${e["body"]} ${e["sim"]}" } })

        // A subscription id alone is looked up: subscription 7 sits in slot 1.
        sims(5, 7)
        dart.events.clear()
        dart.receive(pdu("+15550100", "three"), extra = "subscription" to 7)
        assertEquals("SIM2", (dart.events.single() as Map<*, *>)["sim"])
    }

    @Test
    fun cancelStopsTheEvents() {
        val dart = Dart()
        // A cancel before any listen must not throw.
        dart.stream.onCancel(null)
        dart.listen()
        dart.stream.onCancel(null)
        dart.receive(pdu("+15550100", "late"))
        assertEquals(emptyList<Any>(), dart.events)
    }
}
