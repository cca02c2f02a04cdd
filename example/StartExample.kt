// The start: launches MainActivity under Robolectric as Android would, then plays the Dart side.
// It listens on com.caldenia.gateway/sms_events and prints each event, sends each method call of
// the JSON array in the system property "calls" to com.caldenia.gateway/sms and prints the reply.
// Run by the README's start command, e.g. -Dcalls='[{"method":"sendSms","args":{"to":"+15550100"}}]'.
package example

import android.os.Looper
import com.caldenia.gateway.MainActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val handlers = activity.flutterEngine!!.dartExecutor.binaryMessenger.handlers
        (handlers["com.caldenia.gateway/sms_events"] as EventChannel.StreamHandler)
            .onListen(null, object : EventChannel.EventSink {
                override fun success(event: Any?) = println("event: $event")
            })
        val sms = handlers["com.caldenia.gateway/sms"] as MethodChannel.MethodCallHandler
        val calls = JSONArray(System.getProperty("calls") ?: "[]")
        for (i in 0 until calls.length()) {
            val call = calls.getJSONObject(i)
            val method = call.getString("method")
            sms.onMethodCall(MethodCall(method, dart(call.opt("args"))), object : MethodChannel.Result {
                override fun success(result: Any?) = println("$method -> $result")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    println("$method -> error $errorCode: $errorMessage")
                override fun notImplemented() = println("$method -> not implemented")
            })
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A JSON value as Dart's codec hands it over: Maps, Lists, Strings and Integers. */
    private fun dart(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { dart(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { dart(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
