package com.caldenia.gateway

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.job.JobWorkItem
import android.content.Intent
import com.dexterous.flutterlocalnotifications.ForegroundService

// Static wrappers around newer platform API calls
object SmsPluginExternalSyntheticApiModelOutline0 {
    /**
     * Static wrappers around newer platform API calls. Each one forwards its arguments unchanged.
     */
    @JvmStatic
    fun m(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    @JvmStatic
    fun m(id: String, name: CharSequence): NotificationChannelGroup {
        return NotificationChannelGroup(id, name)
    }

    @JvmStatic
    fun m(intent: Intent): JobWorkItem {
        return JobWorkItem(intent)
    }

    /**
     * No-op.
     */
    @JvmStatic
    fun m() {}

    /**
     * Uses the startForeground overload that takes a foreground service type.
     */
    @JvmStatic
    fun m(service: ForegroundService, id: Int, notification: Notification, serviceType: Int) {
        service.startForeground(id, notification, serviceType)
    }

    /**
     * No-op.
     */
    @JvmStatic
    fun `m$1`() {}
}
