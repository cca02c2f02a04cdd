/*
 * A Flutter host activity that runs the default engine setup and then passes the engine and this
 * activity to SmsPlugin.register.
 */
package com.caldenia.gateway

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        SmsPlugin.register(flutterEngine, this)
    }
}
