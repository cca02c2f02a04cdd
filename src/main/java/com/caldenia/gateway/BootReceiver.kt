/*
 * Listens for the normal and quick-boot completion broadcasts and reads the SIM enable flags saved
 * by the Flutter side. When either SIM is enabled, it logs a start message.
 */
package com.caldenia.gateway

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class BootReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "BootReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action in setOf(
                Intent.ACTION_BOOT_COMPLETED,
                "android.intent.action.QUICKBOOT_POWERON"
            )
        ) {
            Log.d(TAG, "Boot completed, checking if service should start")
            
            // Check whether any SIM is enabled
            val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            // The keys use the Flutter shared_preferences "flutter." prefix. SIM1 defaults to
            // true, so before anything is saved the check below passes and the message is logged.
            val sim1Active = prefs.getBoolean("flutter.SIM1_ACTIVE", true)
            val sim2Active = prefs.getBoolean("flutter.SIM2_ACTIVE", false)
            
            if (sim1Active || sim2Active) {
                Log.d(TAG, "Starting background service after boot")
            }
        }
    }
}
