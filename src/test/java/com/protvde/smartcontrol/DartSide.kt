/*
 * Test helpers that play the Dart side. call sends a method over a channel through
 * FlutterMessenger and returns a Reply that records the answer. overlay and prefs shorten the
 * common cases, and waitFor polls while the background sync threads run.
 */
package com.protvde.smartcontrol

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import flutter.FlutterMessenger
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the Dart side does in the tests: calls over the channels and reads the replies. */
class Reply : MethodChannel.Result {
    /**
     * kind stays none until an answer arrives, which is how a pending saveFileAs looks; after an
     * error, value holds the details, not the message.
     */
    var kind = "none"
    var code: String? = null
    var value: Any? = null

    override fun notImplemented() {
        kind = "notImplemented"
    }

    override fun error(code: String?, message: String?, details: Any?) {
        kind = "error"
        this.code = code
        value = details
    }

    override fun success(result: Any?) {
        kind = "success"
        value = result
    }
}

/**
 * The Reply is returned at once, so an answer given later, such as after a picker result, appears
 * in the same object.
 */
fun call(channel: String, method: String, vararg args: Pair<String, Any?>): Reply =
    Reply().also { FlutterMessenger.invokeMethod(channel, method, mapOf(*args), it) }

fun overlay(method: String, vararg args: Pair<String, Any?>) = call(MainActivity.OVERLAY_CHANNEL, method, *args)

/**
 * Defaults to the overlay's preferences file; pass FlutterSharedPreferences to read the Flutter
 * side's file.
 */
fun prefs(name: String = "protvde_dcp_overlay_prefs"): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE)

/** Runs the main looper until the condition holds, while background work (the sync) goes on. */
fun waitFor(condition: () -> Boolean) {
    // Makes up to 300 rounds with 20 ms sleeps, about 6 s, before failing; idling the main looper
    // first in each round lets work posted from background threads run.
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("condition not reached")
}
