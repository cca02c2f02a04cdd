/*
 * Sends an SMS through the sms channel, fires the sent and delivery PendingIntents handed to the
 * radio as the platform would, and reads the HTTP reports the app posts to a local MockWebServer.
 * Each test first points the app at that server and gives it one SIM. Whether anything is posted,
 * and with which x-api-key header, depends on the API key stored.
 */
package com.caldenia.gateway

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.telephony.SmsManager
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams

@RunWith(RobolectricTestRunner::class)
class DeliveryReportTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val relay = MockWebServer()
    private val flutterPrefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    @Before
    fun pointAtTheRelay() {
        relay.start()
        // The base URL is stored without its trailing slash, so requests arrive on the /api/v1/...
        // paths asserted below.
        flutterPrefs.edit().putString("flutter.API_BASE_URL", relay.url("").toString().trimEnd('/')).commit()
        // sendSms needs an active SIM, and subscription 1 is the one radio(1) reads.
        sims(1)
    }

    @After
    fun stopTheRelay() = relay.shutdown()

    private fun sendSms(messageId: String): TextSmsParams {
        Dart().call("sendSms", mapOf("to" to "+15550100", "content" to "hi", "messageId" to messageId))
        // The returned params carry the sent and delivery PendingIntents that the tests fire.
        return radio(1).lastSentTextMessageParams
    }

    /** Fires a PendingIntent as the radio does, and returns what reached the relay. */
    private fun fire(intent: PendingIntent, resultCode: Int, wait: Long = 5, fillIn: Intent? = null): RecordedRequest? {
        // The result code is what the radio would report, and fillIn adds extras such as a
        // status-report PDU.
        intent.send(context, resultCode, fillIn)
        shadowOf(Looper.getMainLooper()).idle()
        // Waits up to wait seconds and gives null when nothing arrived. Tests that expect no
        // request pass 1 second, because the full wait always elapses.
        return relay.takeRequest(wait, TimeUnit.SECONDS)
    }

    /**
     * Timestamps must be UTC with exactly six fractional digits and a trailing Z.
     */
    private val iso = Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d\.\d{6}Z""")

    @Test
    fun sentAndDeliveredReportsReachTheRelay() {
        flutterPrefs.edit().putString("flutter.API_KEY", "key-1").commit()
        val sms = sendSms("m1")

        val sent = fire(sms.sentIntent, Activity.RESULT_OK)!!
        // The key from flutter.API_KEY goes out as the x-api-key header.
        assertEquals("POST /api/v1/phone/messages/m1/sent key-1", "${sent.method} ${sent.path} ${sent.getHeader("x-api-key")}")
        assertTrue(iso.matches(JSONObject(sent.body.readUtf8()).getString("sent_at")))

        val delivered = fire(sms.deliveryIntent, Activity.RESULT_OK)!!
        assertEquals("/api/v1/phone/messages/m1/delivered", delivered.path)
        assertTrue(iso.matches(JSONObject(delivered.body.readUtf8()).getString("delivered_at")))
    }

    @Test
    fun failedSendsReportTheReasonWithTheSecureStorageKey() {
        // Only the secure-storage key is set here, and it still reaches the header.
        context.getSharedPreferences("FlutterSecureStorage", Context.MODE_PRIVATE).edit().putString("API_KEY", "key-2").commit()
        val sms = sendSms("m2")

        val radioOff = fire(sms.sentIntent, SmsManager.RESULT_ERROR_RADIO_OFF)!!
        assertEquals("/api/v1/phone/messages/m2/failed key-2", "${radioOff.path} ${radioOff.getHeader("x-api-key")}")
        val body = JSONObject(radioOff.body.readUtf8())
        assertEquals("Radio off", body.getString("reason"))
        assertTrue(iso.matches(body.getString("failed_at")))

        // A result code with no known reason is reported with its number.
        val unknown = fire(sms.sentIntent, 99)!!
        assertEquals("Unknown error: 99", JSONObject(unknown.body.readUtf8()).getString("reason"))
    }

    /** The radio's fill-in: a GSM SMS-STATUS-REPORT for +15550100 with this TP-Status. */
    private fun statusReport(status: String) = Intent().putExtra("format", "3gpp").putExtra("pdu",
        "0006010891515510006221810102030062218101020300$status".chunked(2).map { it.toInt(16).toByte() }.toByteArray())

    @Test
    fun failedAndPendingDeliveriesAreNotReportedAsDelivered() {
        flutterPrefs.edit().putString("flutter.API_KEY", "key-3").commit()
        val sms = sendSms("m4")
        // With status "20" no report reaches the relay within the 1-second wait.
        assertNull(fire(sms.deliveryIntent, Activity.RESULT_OK, wait = 1, fillIn = statusReport("20")))
        // The status is parsed as hex, so "45" becomes 69, the number in the reason.
        val failed = fire(sms.deliveryIntent, Activity.RESULT_OK, fillIn = statusReport("45"))!!
        assertEquals("/api/v1/phone/messages/m4/failed Delivery failed: status 69", "${failed.path} ${JSONObject(failed.body.readUtf8()).getString("reason")}")
        // Status "00" is posted as delivered.
        assertEquals("/api/v1/phone/messages/m4/delivered", fire(sms.deliveryIntent, Activity.RESULT_OK, fillIn = statusReport("00"))!!.path)
    }

    @Test
    fun withoutAnApiKeyNothingIsPosted() {
        // With no API key in either store, even a successful send posts nothing.
        assertNull(fire(sendSms("m3").sentIntent, Activity.RESULT_OK, wait = 1))
    }
}
