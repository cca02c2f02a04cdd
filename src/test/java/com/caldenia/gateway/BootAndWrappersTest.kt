/*
 * Drives BootReceiver through the manifest with real broadcasts and counts its "Starting
 * background service after boot" log lines. It also checks that PlatformApiWrappers pass their
 * arguments on to the platform. The boot test reuses the app's SharedPreferences across its steps,
 * so the SIM flags are written only after the broadcasts that expect a start.
 */
package com.caldenia.gateway

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Looper
import com.dexterous.flutterlocalnotifications.ForegroundService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BootAndWrappersTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /** How often a broadcast of that action, through the manifest, decided to start the service. */
    private fun boot(action: String): Int {
        // Clearing first keeps each count to this one broadcast; without it a later call would
        // also count the lines from earlier boots.
        ShadowLog.clear()
        context.sendBroadcast(Intent(action))
        // The receiver runs only when the main looper is drained.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowLog.getLogsForTag("BootReceiver").count { it.msg == "Starting background service after boot" }
    }

    @Test
    fun bootStartsTheServiceWhileASimIsActive() {
        // No SIM flag is stored yet at this point, and the receiver is still expected to start the
        // service.
        assertEquals(1, boot(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(1, boot("android.intent.action.QUICKBOOT_POWERON"))
        assertEquals(0, boot(Intent.ACTION_SCREEN_ON))
        // commit writes synchronously, so the next broadcast already reads both flags as false.
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("flutter.SIM1_ACTIVE", false).putBoolean("flutter.SIM2_ACTIVE", false).commit()
        assertEquals(0, boot(Intent.ACTION_BOOT_COMPLETED))
    }

    @Test
    fun wrappersForwardTheirArguments() {
        val channel = PlatformApiWrappers.notificationChannel("gateway", "Gateway", NotificationManager.IMPORTANCE_LOW)
        // IMPORTANCE_LOW is 2, so the three fields read back as "gateway Gateway 2".
        assertEquals("gateway Gateway 2", "${channel.id} ${channel.name} ${channel.importance}")

        val service = Robolectric.setupService(ForegroundService::class.java)
        val notification = Notification.Builder(context, channel.id).build()
        PlatformApiWrappers.startForeground(service, 7, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        // The shadow records the id and notification of the last startForeground call, which shows
        // the wrapper forwarded both unchanged.
        assertEquals(7, shadowOf(service).lastForegroundNotificationId)
        assertEquals(notification, shadowOf(service).lastForegroundNotification)
    }
}
