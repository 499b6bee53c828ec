/*
 * Hosts the Flutter side's entry points: two method channels served by DcpOverlayCommandHandler,
 * numbered 0 for files and 1 for the overlay, and one event channel. The event sink is kept in
 * static fields so code outside the activity can reach it. A saveFileAs call leaves its result and
 * bytes in the pending fields. When the document picker returns, onActivityResult writes the bytes
 * to the chosen URI and answers the waiting result.
 */
package com.protvde.smartcontrol

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.overlay.DcpOverlayCommandHandler
import flutter.FlutterMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * The app's start. It registers the file channel (channelId 0) and the overlay channel with the
 * Flutter messenger, holds the live event sink while the Dart side listens, and finishes a
 * saveFileAs when the document picker returns.
 */
class MainActivity : Activity() {
    /**
     * At most one save waits at a time; while the result is held, the tests expect another
     * saveFileAs to fail with SAVE_IN_PROGRESS.
     */
    var pendingSaveResult: MethodChannel.Result? = null
    var pendingSaveBytes: ByteArray? = null
    /**
     * onActivityResult ignores results with any other request code.
     */
    val saveRequestCode = 9103

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FlutterMessenger.setMethodCallHandler(FILE_CHANNEL, DcpOverlayCommandHandler(this, 0))
        FlutterMessenger.setMethodCallHandler(OVERLAY_CHANNEL, DcpOverlayCommandHandler(this, 1))
        // ready and eventSink always change together here, so ready is true exactly when a sink is
        // held.
        FlutterMessenger.setStreamHandler(OVERLAY_EVENTS_CHANNEL, object : FlutterMessenger.StreamHandler {
            override fun onListen(sink: FlutterMessenger.EventSink) {
                eventSink = sink
                ready = true
            }

            override fun onCancel() {
                eventSink = null
                ready = false
            }
        })
    }

    override fun onDestroy() {
        // The sink is static and outlives this activity, so it is dropped here as well as in
        // onCancel.
        eventSink = null
        ready = false
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != saveRequestCode) return

        // Both are cleared first, so the next saveFileAs is accepted whatever happens below.
        val result = pendingSaveResult
        val bytes = pendingSaveBytes
        pendingSaveResult = null
        pendingSaveBytes = null

        val uri = data?.data
        // A cancelled picker, a missing URI or missing bytes are all answered with success and
        // null, not with an error.
        if (resultCode != RESULT_OK || uri == null || bytes == null) {
            result?.success(null)
            return
        }
        try {
            // A null stream throws at !! and, like any other write failure, becomes
            // SAVE_WRITE_ERROR; use closes the stream either way.
            contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
            result?.success(uri.toString())
        } catch (e: Exception) {
            result?.error("SAVE_WRITE_ERROR", "Não foi possível gravar o ficheiro no local escolhido.", e.message)
        }
    }

    companion object {
        /**
         * These names must match the channel names the Dart side uses.
         */
        const val FILE_CHANNEL = "com.protvde.smartcontrol/file"
        const val OVERLAY_CHANNEL = "com.protvde.smartcontrol/dcp_overlay"
        const val OVERLAY_EVENTS_CHANNEL = "com.protvde.smartcontrol/dcp_overlay_events"

        /** The Dart side's event sink while it listens, else null. */
        @JvmField
        var eventSink: FlutterMessenger.EventSink? = null

        @JvmField
        var ready = false

        @JvmField
        var flutterAckEnabled = false
    }
}
