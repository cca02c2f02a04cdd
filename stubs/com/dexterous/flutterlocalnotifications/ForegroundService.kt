// Stand-in for flutter_local_notifications' ForegroundService: a plain Service that does nothing
// itself; the app only puts it into the foreground.
package com.dexterous.flutterlocalnotifications

import android.app.Service
import android.content.Intent
import android.os.IBinder

class ForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
