/*
 * Receives the sent and delivered callbacks for outgoing SMS, matches each one by its messageId
 * extra, and reports the result as a JSON POST to the relay API. onReceive stamps a UTC time and
 * dispatches by action. Sent results come from the broadcast's resultCode, and delivery results
 * come from the status-report PDU. The success branches and reportFailed each launch postEvent on
 * an IO coroutine. postEvent reads the API key and base URL on every call, skips sending when no
 * key exists, and only logs HTTP errors.
 */
package com.caldenia.gateway

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony.Sms
import android.telephony.SmsManager
import android.telephony.SmsMessage
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class SentDeliveredReceiver : BroadcastReceiver() {

    companion object {
        const val TAG = "SentDeliveredReceiver"

        const val ACTION_SMS_SENT = "com.caldenia.gateway.SMS_SENT"
        const val ACTION_SMS_DELIVERED = "com.caldenia.gateway.SMS_DELIVERED"
    }

    /**
     * Work launched here keeps running after onReceive returns, so the blocking HTTP calls stay
     * off the broadcast thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /** Client that retries on connection failure. */
    private val client = OkHttpClient.Builder()
        .retryOnConnectionFailure(true)
        .build()

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts without a messageId are ignored, because every endpoint path embeds it.
        val messageId = intent.getStringExtra("messageId") ?: return
        // The time is taken when the broadcast arrives, not when the POST is sent.
        val timestamp = nowIso()

        when (intent.action) {
            ACTION_SMS_SENT      -> handleSmsSent(context, messageId, timestamp)
            ACTION_SMS_DELIVERED -> handleSmsDelivered(context, intent, messageId, timestamp)
        }
    }

    // ─── sent ────────────────────────────────────────────────────────────────

    private fun handleSmsSent(context: Context, messageId: String, timestamp: String) {
        // The sent PendingIntent's result code must be read synchronously inside onReceive. Codes
        // that are not listed keep their number in the reason, for example "Unknown error: 7".
        when (resultCode) {
            Activity.RESULT_OK -> {
                Log.d(TAG, "SMS sent: $messageId")
                scope.launch {
                    postEvent(context, "/api/v1/phone/messages/$messageId/sent",
                        JSONObject().put("sent_at", timestamp))
                }
            }
            SmsManager.RESULT_ERROR_GENERIC_FAILURE -> reportFailed(context, messageId, timestamp, "Generic failure")
            SmsManager.RESULT_ERROR_RADIO_OFF       -> reportFailed(context, messageId, timestamp, "Radio off")
            SmsManager.RESULT_ERROR_NULL_PDU        -> reportFailed(context, messageId, timestamp, "Null PDU")
            SmsManager.RESULT_ERROR_NO_SERVICE      -> reportFailed(context, messageId, timestamp, "No service")
            else                                    -> reportFailed(context, messageId, timestamp, "Unknown error: $resultCode")
        }
    }

    // ─── delivered ───────────────────────────────────────────────────────────

    private fun handleSmsDelivered(context: Context, intent: Intent, messageId: String, timestamp: String) {
        // The status report's TP-Status: below STATUS_PENDING the message reached the recipient,
        // below STATUS_FAILED the centre is still trying. A 3GPP2 status sits in bits 31-16, with
        // its error class (0 none, 2 temporary, 1 and 3 failed) in bits 25-24.
        val raw = intent.getByteArrayExtra("pdu")
            ?.let { SmsMessage.createFromPdu(it, intent.getStringExtra("format"))?.status } ?: Sms.STATUS_COMPLETE
        // Values above 0xFFFF are 3GPP2 and are mapped through their error class. For example,
        // 0x02040000 shr 24 and 3 gives 2, which maps to STATUS_PENDING. GSM values such as 64
        // pass through unchanged. A missing or unparseable PDU counts as complete.
        val status = if (raw > 0xFFFF) listOf(Sms.STATUS_COMPLETE, Sms.STATUS_FAILED, Sms.STATUS_PENDING, Sms.STATUS_FAILED)[raw shr 24 and 3] else raw
        // Failure is checked first because STATUS_FAILED is greater than STATUS_PENDING. A status
        // of 64 therefore reports "Delivery failed: status 64".
        if (status >= Sms.STATUS_FAILED) return reportFailed(context, messageId, timestamp, "Delivery failed: status $raw")
        // Pending statuses post nothing.
        if (status >= Sms.STATUS_PENDING) return
        Log.d(TAG, "SMS delivered: $messageId")
        scope.launch {
            postEvent(context, "/api/v1/phone/messages/$messageId/delivered",
                JSONObject().put("delivered_at", timestamp))
        }
    }

    // ─── failed ──────────────────────────────────────────────────────────────

    private fun reportFailed(context: Context, messageId: String, timestamp: String, reason: String) {
        // The same reason text is sent as the JSON "reason" field.
        Log.e(TAG, "SMS failed ($messageId): $reason")
        scope.launch {
            postEvent(context, "/api/v1/phone/messages/$messageId/failed",
                JSONObject()
                    .put("failed_at", timestamp)
                    .put("reason", reason))
        }
    }

    // ─── HTTP ────────────────────────────────────────────────────────────────

    private suspend fun postEvent(context: Context, path: String, json: JSONObject) {
        try {
            val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            // The plain Flutter prefs are checked first. The FlutterSecureStorage file, which uses
            // an unprefixed key, is checked only when that lookup returns null.
            var apiKey = prefs.getString("flutter.API_KEY", null)
            if (apiKey == null) apiKey = readFromEncryptedPrefs(context, "API_KEY")
            // With no key, the event is dropped without being sent or retried.
            if (apiKey == null) return

            val body = json.toString().toRequestBody("application/json".toMediaType())
            // Each path starts with "/", so it is appended directly to the base URL, whether
            // stored or default.
            val request = Request.Builder()
                .url(prefs.getString("flutter.API_BASE_URL", "https://api.relay-service.example") + path)
                .post(body)
                .header("x-api-key", apiKey)
                .header("X-Client-Version", "1.0.0")
                .build()

            // execute blocks the IO coroutine; use closes the response. Only the code is logged,
            // and non-2xx replies are not retried.
            val status = client.newCall(request).execute().use { it.code }
            Log.d(TAG, "POST $path -> $status")
        } catch (e: Exception) {
            // Network errors and malformed URLs end here, and the event is lost.
            Log.e(TAG, "postEvent error ($path): ${e.message}", e)
        }
    }

    /**
     * Returns the stored string as is, or null if it is absent or reading throws.
     */
    private fun readFromEncryptedPrefs(context: Context, key: String): String? {
        return try {
            val prefs = context.getSharedPreferences("FlutterSecureStorage", Context.MODE_PRIVATE)
            prefs.getString(key, null)
        } catch (e: Exception) {
            Log.e(TAG, "readFromEncryptedPrefs error: ${e.message}")
            null
        }
    }

    private fun nowIso(): String {
        // Milliseconds padded with zeros to six fractional digits
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000'XXX", Locale.US)
        // With UTC, the XXX pattern prints "Z". For example, 12:34:56.789 formats as
        // 12:34:56.789000Z. A new formatter is built on each call because SimpleDateFormat is not
        // thread-safe.
        sdf.timeZone = java.util.TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }
}
