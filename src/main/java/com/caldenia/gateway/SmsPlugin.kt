package com.caldenia.gateway

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * Routes calls from the Dart method channel. Every handler replies to `result` exactly once,
 * either with success or with an error code.
 */
class SmsPlugin(
    private val context: Context,
    private val activity: Activity?,
) : MethodChannel.MethodCallHandler {

    companion object {
        private const val TAG = "SmsPlugin"
        private const val CHANNEL_NAME = "com.caldenia.gateway/sms"
        private const val EVENT_CHANNEL_NAME = "com.caldenia.gateway/sms_events"

        /**
         * Both channels are registered with the application context, so the plugin and the stream
         * handler do not depend on the activity's context.
         */
        fun register(flutterEngine: FlutterEngine, activity: Activity) {
            val plugin = SmsPlugin(activity.applicationContext, activity)
            MethodChannel(
                flutterEngine.dartExecutor.binaryMessenger,
                CHANNEL_NAME,
            ).setMethodCallHandler(plugin)

            // Register EventChannel for SMS event push to Dart
            EventChannel(
                flutterEngine.dartExecutor.binaryMessenger,
                EVENT_CHANNEL_NAME,
            ).setStreamHandler(SmsEventStreamHandler(activity.applicationContext))
        }
    }

    private data class MmsPart(
        val contentType: String,
        val data: ByteArray?,
        val text: String?,
    )

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "sendSms" -> handleSendSms(call, result)
            "sendMms" -> handleSendMms(call, result)
            "getSubscriptions" -> handleGetSubscriptions(result)
            "isCharging" -> handleIsCharging(result)
            else -> result.notImplemented()
        }
    }

    // ---------------------------------------------------------------------------
    // sendSms
    // ---------------------------------------------------------------------------

    @Suppress("DEPRECATION")
    private fun handleSendSms(call: MethodCall, result: MethodChannel.Result) {
        // A missing required argument is answered with MISSING_PARAM, and the method returns
        // before any SMS manager or PendingIntent is created.
        val to = call.argument<String>("to") ?: run {
            result.error("MISSING_PARAM", "to is required", null)
            return
        }
        val content = call.argument<String>("content") ?: run {
            result.error("MISSING_PARAM", "content is required", null)
            return
        }
        val messageId = call.argument<String>("messageId") ?: run {
            result.error("MISSING_PARAM", "messageId is required", null)
            return
        }
        // simSlot is an index into the active subscription list. When it is omitted it is 0.
        val simSlot = call.argument<Int>("simSlot") ?: 0

        try {
            val smsManager = getSmsManagerForSlot(simSlot)
            val sentIntent = buildSentPendingIntent(messageId, simSlot)
            val deliveredIntent = buildDeliveredPendingIntent(messageId)

            // Split long messages
            val parts = smsManager.divideMessage(content)
            // Only the first part carries the real sent intent and only the last part carries the
            // real delivered intent, so each messageId gets one SMS_SENT and one SMS_DELIVERED
            // broadcast. For example, with 3 parts the sent intent is at index 0, the delivered
            // intent is at index 2, and the other slots get dummy intents.
            if (parts.size > 1) {
                val sentIntents = arrayListOf<PendingIntent>()
                val deliveredIntents = arrayListOf<PendingIntent>()
                repeat(parts.size) { i ->
                    sentIntents.add(if (i == 0) sentIntent else buildDummyPendingIntent())
                    deliveredIntents.add(if (i == parts.size - 1) deliveredIntent else buildDummyPendingIntent())
                }
                smsManager.sendMultipartTextMessage(to, null, parts, sentIntents, deliveredIntents)
            } else {
                smsManager.sendTextMessage(to, null, content, sentIntent, deliveredIntent)
            }

            Log.d(TAG, "SMS queued to $to via slot $simSlot, messageId=$messageId")
            // Success here means the message was handed to SmsManager. The send and delivery
            // outcomes arrive later through the broadcasts.
            result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "sendSms error: ${e.message}", e)
            result.error("SMS_ERROR", e.message, null)
        }
    }

    // ---------------------------------------------------------------------------
    // sendMms
    // ---------------------------------------------------------------------------

    private fun handleSendMms(call: MethodCall, result: MethodChannel.Result) {
        val to = call.argument<String>("to") ?: run {
            result.error("MISSING_PARAM", "to is required", null)
            return
        }
        // Content is optional for MMS. An empty string adds no text part.
        val content = call.argument<String>("content") ?: ""
        val messageId = call.argument<String>("messageId") ?: run {
            result.error("MISSING_PARAM", "messageId is required", null)
            return
        }
        val simSlot = call.argument<Int>("simSlot") ?: 0
        val attachments = call.argument<List<Map<String, Any?>>>("attachments") ?: emptyList()

        try {
            // The file is written before the SMS manager is looked up. Any I/O failure ends in
            // MMS_ERROR.
            val pduFile = buildMmsPdu(to, buildMmsParts(content, attachments))

            val smsManager = getSmsManagerForSlot(simSlot)
            // This uses the same action and the same messageId-based request code as the SMS sent
            // intent. With FLAG_UPDATE_CURRENT, a matching existing PendingIntent gets its extras
            // replaced.
            val sentIntent = PendingIntent.getBroadcast(
                context,
                messageId.hashCode(),
                Intent(SentDeliveredReceiver.ACTION_SMS_SENT).apply {
                    putExtra("messageId", messageId)
                    putExtra("simSlot", simSlot)
                },
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

            // Only a sent intent is supplied, so there is no delivery report for MMS.
            val pduUri = Uri.parse("content://${context.packageName}.mms/${pduFile.name}")
            smsManager.sendMultimediaMessage(context, pduUri, null, null, sentIntent)

            Log.d(TAG, "MMS queued to $to via slot $simSlot, messageId=$messageId")
            result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "sendMms error: ${e.message}", e)
            result.error("MMS_ERROR", e.message, null)
        }
    }

    // ---------------------------------------------------------------------------
    // getSubscriptions
    // ---------------------------------------------------------------------------

    private fun handleGetSubscriptions(result: MethodChannel.Result) {
        try {
            val sm = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
            // A null list is reported as no subscriptions.
            val subs = sm.activeSubscriptionInfoList ?: emptyList()
            result.success(subs.map { info ->
                mapOf(
                    "slot" to info.simSlotIndex,
                    "phoneNumber" to (info.number ?: ""),
                    "subscriptionId" to info.subscriptionId,
                )
            })
        } catch (e: Exception) {
            Log.e(TAG, "getSubscriptions error: ${e.message}", e)
            // Failures are reported to Dart as an empty list rather than as an error.
            result.success(emptyList<Map<String, Any>>())
        }
    }

    // ---------------------------------------------------------------------------
    // isCharging
    // ---------------------------------------------------------------------------

    private fun handleIsCharging(result: MethodChannel.Result) {
        try {
            val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            result.success(bm.isCharging)
        } catch (e: Exception) {
            Log.e(TAG, "isCharging error: ${e.message}", e)
            // Failures are reported as not charging.
            result.success(false)
        }
    }

    // ---------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------

    private fun getSmsManagerForSlot(simSlot: Int): SmsManager {
        val subscriptionManager = context.getSystemService(
            Context.TELEPHONY_SUBSCRIPTION_SERVICE
        ) as SubscriptionManager
        val subs = subscriptionManager.activeSubscriptionInfoList

        // When there is no active list, or simSlot is not below its size, the default SmsManager
        // is used instead.
        return if (subs != null && simSlot < subs.size) {
            val subId = subs[simSlot].subscriptionId
            // From API 31 the manager is obtained as a system service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                context.getSystemService(SmsManager::class.java)
                    .createForSubscriptionId(subId)
            } else {
                @Suppress("DEPRECATION")
                SmsManager.getSmsManagerForSubscriptionId(subId)
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                context.getSystemService(SmsManager::class.java)
            } else {
                @Suppress("DEPRECATION")
                SmsManager.getDefault()
            }
        }
    }

    /**
     * The request code is derived from messageId, so sending again with the same id reuses the
     * PendingIntent and updates its extras.
     */
    private fun buildSentPendingIntent(messageId: String, simSlot: Int): PendingIntent {
        val intent = Intent(SentDeliveredReceiver.ACTION_SMS_SENT).apply {
            putExtra("messageId", messageId)
            putExtra("simSlot", simSlot)
            `package` = context.packageName
        }
        return PendingIntent.getBroadcast(
            context,
            messageId.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * The "_delivered" suffix gives the delivered intent a request code separate from the sent
     * intent for the same messageId. It is mutable, so the radio can fill in the status report.
     */
    private fun buildDeliveredPendingIntent(messageId: String): PendingIntent {
        val intent = Intent(SentDeliveredReceiver.ACTION_SMS_DELIVERED).apply {
            putExtra("messageId", messageId)
            `package` = context.packageName
        }
        return PendingIntent.getBroadcast(
            context,
            "${messageId}_delivered".hashCode(),
            intent,
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * A random request code gives each dummy its own PendingIntent, so none of them replaces
     * another dummy or a real intent.
     */
    private fun buildDummyPendingIntent(): PendingIntent {
        val intent = Intent("com.caldenia.gateway.DUMMY")
        return PendingIntent.getBroadcast(
            context,
            UUID.randomUUID().hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * The text part always comes first, followed by the attachments in input order. An attachment
     * whose data is neither a ByteArray nor a List is skipped. A missing mimeType defaults to
     * image/jpeg.
     */
    private fun buildMmsParts(text: String, attachments: List<Map<String, Any?>>): List<MmsPart> {
        val parts = mutableListOf<MmsPart>()
        if (text.isNotEmpty()) {
            parts.add(MmsPart("text/plain", null, text))
        }
        for (attachment in attachments) {
            val data = attachment["data"]
            val mimeType = attachment["mimeType"] as? String ?: "image/jpeg"
            when (data) {
                is ByteArray -> parts.add(MmsPart(mimeType, data, null))
                is List<*> -> {
                    // Dart may pass bytes as a list of numbers
                    val bytes = data.map { (it as Number).toInt().toByte() }.toByteArray()
                    // Each number is narrowed to a byte, for example 255 becomes -1.
                    parts.add(MmsPart(mimeType, bytes, null))
                }
            }
        }
        return parts
    }

    // Writes only the SMIL layout for the parts into a cache file
    @Throws(IOException::class)
    private fun buildMmsPdu(to: String, parts: List<MmsPart>): File {
        val smil = StringBuilder("<smil><head><layout><root-layout/></layout></head><body><par dur=\"5000ms\">")
        parts.forEachIndexed { index, part ->
            if (part.contentType.startsWith("text/")) {
                smil.append("<text src=\"text_$index\"/>")
            } else if (part.contentType.startsWith("image/")) {
                smil.append("<img src=\"img_$index\"/>")
            }
        }
        smil.append("</par></body></smil>")
        val dir = File(context.cacheDir, "mms")
        dir.mkdirs()
        // A random UUID gives every call its own file, so concurrent sends never overwrite each
        // other.
        val file = File(dir, "mms_${UUID.randomUUID()}.pdu")
        file.writeText(smil.toString())
        return file
    }
}
