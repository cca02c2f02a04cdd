package com.caldenia.gateway

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.job.JobWorkItem
import android.content.Intent
import com.dexterous.flutterlocalnotifications.ForegroundService

// Static wrappers around newer platform API calls
object PlatformApiWrappers {
    /**
     * Static wrappers around newer platform API calls. Each one forwards its arguments unchanged.
     */
    @JvmStatic
    fun notificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    @JvmStatic
    fun notificationChannelGroup(id: String, name: CharSequence): NotificationChannelGroup {
        return NotificationChannelGroup(id, name)
    }

    @JvmStatic
    fun jobWorkItem(intent: Intent): JobWorkItem {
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
    fun startForeground(service: ForegroundService, id: Int, notification: Notification, serviceType: Int) {
        service.startForeground(id, notification, serviceType)
    }

    /**
     * No-op.
     */
    @JvmStatic
    fun `m$1`() {}
}
