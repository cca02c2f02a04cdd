/*
 * Calls each method of the sms channel and checks what the fake telephony, the cache files and the
 * battery were handed. sims chooses which subscriptions exist. A reply of true means the message
 * went to the radio. A missing argument or no SIM gives an error code and nothing is sent.
 */
package com.caldenia.gateway

import android.content.Context
import android.os.BatteryManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsPluginTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Reads the action and messageId of the intent behind a PendingIntent, and "null" when it has
     * no messageId.
     */
    private fun extra(intent: android.app.PendingIntent) = shadowOf(intent).savedIntent.let { "${it.action} ${it.getStringExtra("messageId")}" }

    @Test
    fun sendSmsHandsAShortTextToTheRadio() {
        sims(1)
        assertEquals(true, Dart().call("sendSms", mapOf("to" to "+15550100", "content" to "hi", "messageId" to "m1")))
        val sent = radio(1).lastSentTextMessageParams
        assertEquals("+15550100", sent.destinationAddress)
        assertEquals("hi", sent.text)
        // The sent and delivery intents carry the caller's messageId, so the reports can name the
        // message.
        assertEquals("com.caldenia.gateway.SMS_SENT m1", extra(sent.sentIntent))
        assertEquals("com.caldenia.gateway.SMS_DELIVERED m1", extra(sent.deliveryIntent))
    }

    @Test
    fun sendSmsSplitsLongTextAndPicksTheSimOfTheSlot() {
        sims(1, 2)
        val dart = Dart()
        // 200 characters do not fit in one SMS, and simSlot 1 picks the second SIM, subscription
        // 2.
        assertEquals(true, dart.call("sendSms", mapOf("to" to "+15550100", "content" to "x".repeat(200), "messageId" to "m2", "simSlot" to 1)))
        assertNull(radio(1).lastSentMultipartTextMessageParams)
        val sent = radio(2).lastSentMultipartTextMessageParams
        assertEquals(2, sent.parts.size)
        // Only the first part's sent intent and the last part's delivery intent carry the
        // messageId; the others are DUMMY, so each message reports only once.
        assertEquals(listOf("com.caldenia.gateway.SMS_SENT m2", "com.caldenia.gateway.DUMMY null"), sent.sentIntents.map(::extra))
        assertEquals(listOf("com.caldenia.gateway.DUMMY null", "com.caldenia.gateway.SMS_DELIVERED m2"), sent.deliveryIntents.map(::extra))
    }

    @Test
    fun sendSmsRepliesWithAnErrorAndSendsNothing() {
        val full = mapOf("to" to "+15550100", "content" to "hi", "messageId" to "m3")
        // With no active SIM, even a complete call replies SMS_ERROR.
        assertEquals("error SMS_ERROR", Dart().call("sendSms", full))
        sims(1)
        for (missing in full.keys) {
            // Dropping any one of to, content and messageId gives MISSING_PARAM.
            assertEquals("error MISSING_PARAM", Dart().call("sendSms", full - missing))
        }
        assertNull(radio(1).lastSentTextMessageParams)
    }

    @Test
    fun sendMmsWritesTheSmilOfThePartsUnderCache() {
        sims(1)
        // The attachment bytes are passed here as a list of Ints.
        val attachment = mapOf("mimeType" to "image/png", "data" to listOf(137, 80, 78, 71))
        val args = mapOf("to" to "+15550100", "content" to "look", "messageId" to "m4", "attachments" to listOf(attachment))
        assertEquals(true, Dart().call("sendMms", args))
        val uri = radio(1).lastSentMultimediaMessageParams.contentUri
        // The file sits in cache/mms under the URI's last path segment, where MmsFileProvider
        // opens it.
        assertTrue(File(File(context.cacheDir, "mms"), uri.lastPathSegment!!).isFile)
        // The content is read back through the content resolver, the way another process has to
        // reach it.
        val smil = context.contentResolver.openInputStream(uri)!!.reader().readText()
        // Parts are named by position: the text first as text_0, then the image as img_1.
        assertTrue(smil, smil.contains("<text src=\"text_0\"/><img src=\"img_1\"/>"))
        assertEquals("error MISSING_PARAM", Dart().call("sendMms", args - "to"))
        assertEquals("error MISSING_PARAM", Dart().call("sendMms", args - "messageId"))
    }

    @Test
    fun getSubscriptionsListsTheActiveSims() {
        assertEquals(emptyList<Any>(), Dart().call("getSubscriptions"))
        sims(5, 9)
        // Slots follow the order given to sims, and each id comes back as subscriptionId.
        assertEquals(
            listOf(
                mapOf("slot" to 0, "phoneNumber" to "", "subscriptionId" to 5),
                mapOf("slot" to 1, "phoneNumber" to "", "subscriptionId" to 9),
            ),
            Dart().call("getSubscriptions"),
        )
    }

    @Test
    fun isChargingFollowsTheBattery() {
        val battery = shadowOf(context.getSystemService(BatteryManager::class.java))
        battery.setIsCharging(true)
        assertEquals(true, Dart().call("isCharging"))
        battery.setIsCharging(false)
        assertEquals(false, Dart().call("isCharging"))
    }

    @Test
    fun anyOtherMethodIsNotImplemented() {
        // Any method name the handler does not know answers notImplemented.
        assertEquals("notImplemented", Dart().call("nope"))
    }
}
