/*
 * Checks that launching MainActivity leaves a method handler on com.caldenia.gateway/sms and a
 * stream handler on com.caldenia.gateway/sms_events in the messenger.
 */
package com.caldenia.gateway

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launchingMainActivityRegistersBothChannels() {
        val handlers = Dart().handlers
        assertTrue(handlers["com.caldenia.gateway/sms"] is MethodChannel.MethodCallHandler)
        assertTrue(handlers["com.caldenia.gateway/sms_events"] is EventChannel.StreamHandler)
    }
}
