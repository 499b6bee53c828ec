/*
 * Runs the app end to end under Robolectric. It starts the local RPC server, launches
 * MainActivity, configures the overlay's Supabase session and starts the overlay through method
 * calls. It then builds the overlay service from the intent the activity started and taps its C
 * and P options. Last it prints what the server recorded and what the overlay reports.
 */
package com.protvde.smartcontrol

import android.view.MotionEvent
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import supabase.RpcServer

/**
 * The start (not a test; the README runs it): Android launches MainActivity, and this plays the
 * Dart side through the Flutter stand-in against the Supabase RPC stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    /**
     * Prints the method name, then whichever of the reply's kind, code and value are not null,
     * space-separated, and returns the reply unchanged.
     */
    private fun send(method: String, vararg args: Pair<String, Any?>): Reply =
        overlay(method, *args).also { println("$method -> " + listOfNotNull(it.kind, it.code, it.value).joinToString(" ")) }

    @Test
    fun run() {
        // Port 0 lets the OS choose a free port, so the address comes from url(). The key and
        // token must equal the session values below, or the server answers 401.
        val rpc = RpcServer(0, "anon-key", "driver-token")
        // setup() moves the activity through create, start and resume before any call is sent.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        send(
            "configureOverlaySupabaseSession",
            "userId" to "driver-1", "supabaseUrl" to rpc.url(), "anonKey" to "anon-key", "accessToken" to "driver-token"
        )
        ShadowSettings.setCanDrawOverlays(true) // the user allows drawing over other apps
        // expectedUserId repeats the userId configured above.
        send("startDcpOverlay", "expectedUserId" to "driver-1", "opacity" to 0.9)
        // nextStartedService pops the intent the activity started, so the service receives the
        // same extras; startCommand passes flags 0 and start id 1.
        val service = Robolectric.buildService(FloatingDcpOverlayService::class.java, shadowOf(activity).nextStartedService)
            .create().startCommand(0, 1).get()

        for (code in listOf("C", "P")) {
            // first throws if no child shows this code.
            val option = (0 until service.optionsPanel.childCount)
                .map { service.optionsPanel.getChildAt(it) as TextView }.first { it.text.toString() == code }
            // A down and then an up at the same point make one full press on the option.
            option.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
            option.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5f, 5f, 0))
            println("tapped $code, overlay shows ${service.mainButton.text}")
            // Waits before the next tap until recovery has stopped and no events remain queued.
            waitFor { !service.recoveryRunning && service.loadPendingQueue().isEmpty() }
        }
        // Each p_client_event_id appears once, in first-seen order, so a resent event is not
        // listed twice.
        println("RPC stand-in recorded: " + rpc.recorded().map { it.getString("p_activity") })
        send("getDcpOverlayState")
        send("getDcpOverlayPendingEvents")
        rpc.stop()
    }
}
