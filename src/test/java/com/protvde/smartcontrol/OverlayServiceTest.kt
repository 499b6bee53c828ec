/*
 * Runs the floating overlay service under Robolectric against a local RpcServer. Each test starts
 * the service through the startDcpOverlay channel call and builds it from the intent the activity
 * sent. Tests feed real MotionEvents into the overlay's views, then check the window layout, the
 * queue in preferences, the Flutter preferences, the journal and what the server recorded. Sync
 * runs on background threads, so tests that depend on it poll with waitFor.
 */
package com.protvde.smartcontrol

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import app.overlay.PendingOverlayEvent
import flutter.FlutterMessenger
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import supabase.RpcServer

@RunWith(RobolectricTestRunner::class)
class OverlayServiceTest {
    /**
     * Built with the anon key and the token that the sessions here use by default; the
     * refused-event test passes a different token.
     */
    private val rpc = RpcServer(0, "anon", "token")
    private lateinit var app: ActivityController<MainActivity>
    private var overlayController: ServiceController<FloatingDcpOverlayService>? = null

    @Before
    fun launch() {
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun close() {
        // The service is destroyed first, which removes its window; then the activity, which drops
        // the static sink; then the server.
        overlayController?.destroy()
        app.destroy()
        rpc.stop()
    }

    private fun session(token: String = "token") = overlay(
        "configureOverlaySupabaseSession",
        "userId" to "u1", "supabaseUrl" to rpc.url(), "anonKey" to "anon", "accessToken" to token
    )

    /** startDcpOverlay from the Dart side, then the service created and started as Android does. */
    private fun startOverlay(): FloatingDcpOverlayService {
        // Configures u1 only if no session is stored, so a test's own session, even one with a
        // wrong token, is kept.
        if (!prefs().contains("supabase_user_id")) session()
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals("success", overlay("startDcpOverlay", "expectedUserId" to "u1", "opacity" to 0.6).kind)
        val intent = shadowOf(app.get()).nextStartedService
        // create runs onCreate, which adds the window and starts a pass over the queue;
        // startCommand applies the 0.6 opacity from the intent.
        overlayController = Robolectric.buildService(FloatingDcpOverlayService::class.java, intent).create().startCommand(0, 1)
        return overlayController!!.get()
    }

    /**
     * Event times are fixed at 0, so the long-press test sleeps between the down and up events
     * instead.
     */
    private fun touch(view: View, action: Int, x: Float = 10f, y: Float = 10f) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    private fun tap(view: View) {
        touch(view, MotionEvent.ACTION_DOWN)
        touch(view, MotionEvent.ACTION_UP)
    }

    private fun tapOption(service: FloatingDcpOverlayService, code: String) =
        tap((0 until service.optionsPanel.childCount).map { service.optionsPanel.getChildAt(it) as TextView }.first { it.text.toString() == code })

    private fun queued() = JSONArray(prefs().getString("pending_activity_queue_u1", "[]"))

    private fun flutterPrefs() = prefs("FlutterSharedPreferences")

    @Test
    fun overlayShowsTheStoredActivityAtTheAskedOpacity() {
        session()
        overlay("setDcpOverlayState", "activity" to "available")
        val service = startOverlay()
        // The overlay view must be the last window added, with D shown for the stored available
        // and an alpha of 0.6.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(service.windowManager).views
        assertEquals(service.overlayView, windows.last())
        assertEquals("D", service.mainButton.text.toString())
        assertEquals(0.6f, service.overlayView!!.alpha)

        // Setting the state over the channel updates the running button at once, and a direct
        // onStartCommand with the opacity action sets the alpha to 0.3.
        overlay("setDcpOverlayState", "activity" to "pause")
        assertEquals("P", service.mainButton.text.toString())
        service.onStartCommand(android.content.Intent("com.protvde.smartcontrol.SET_DCP_OVERLAY_OPACITY").putExtra("opacity", 0.3f), 0, 2)
        assertEquals(0.3f, service.overlayView!!.alpha)
    }

    @Test
    fun dragMovesTheWindowAndKeepsItOnScreen() {
        val service = startOverlay()
        val metrics = service.resources.displayMetrics
        // Moving from (10, 10) to (30, 40) shifts the window by 20 px and 30 px from its 16 dp,
        // 120 dp start.
        touch(service.mainButton, MotionEvent.ACTION_DOWN)
        touch(service.mainButton, MotionEvent.ACTION_MOVE, 30f, 40f)
        assertEquals(service.dpToPx(16) + 20, service.layoutParams!!.x)
        assertEquals(service.dpToPx(120) + 30, service.layoutParams!!.y)
        // A move far off screen is clamped to 70 dp from the right edge and 90 dp from the bottom,
        // and a drag leaves the panel closed.
        touch(service.mainButton, MotionEvent.ACTION_MOVE, 5000f, 5000f)
        touch(service.mainButton, MotionEvent.ACTION_UP, 5000f, 5000f)
        assertEquals(metrics.widthPixels - service.dpToPx(70), service.layoutParams!!.x)
        assertEquals(metrics.heightPixels - service.dpToPx(90), service.layoutParams!!.y)
        assertEquals(View.GONE, service.optionsPanel.visibility)
    }

    @Test
    fun tapOpensThePanelBelowOrAboveTheButtonAndClosesIt() {
        val service = startOverlay()
        // With C shown, a tap opens the panel below the button, and a second tap closes it.
        service.updateMainButton("C")
        tap(service.mainButton)
        waitFor { service.optionsPanel.visibility == View.VISIBLE }
        assertEquals(service.mainButton, service.rootLayout.getChildAt(0))
        tap(service.mainButton)
        assertEquals(View.GONE, service.optionsPanel.visibility)

        // In the lower half the panel goes above the button and the window moves up.
        val low = service.resources.displayMetrics.heightPixels - service.dpToPx(90)
        service.layoutParams!!.y = low
        tap(service.mainButton)
        waitFor { service.optionsPanel.visibility == View.VISIBLE }
        assertEquals(service.optionsPanel, service.rootLayout.getChildAt(0))
        assertTrue(service.layoutParams!!.y < low)

        // A press held for 600 ms leaves the panel closed.
        touch(service.mainButton, MotionEvent.ACTION_DOWN)
        Thread.sleep(600)
        touch(service.mainButton, MotionEvent.ACTION_UP)
        assertEquals(View.GONE, service.optionsPanel.visibility)

        // With NONE shown, a tap does not open the panel, even after queued main-thread work has
        // run.
        service.updateMainButton("NONE")
        assertEquals("•", service.mainButton.text.toString())
        tap(service.mainButton)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, service.optionsPanel.visibility)
    }

    @Test
    fun tappedOptionIsQueuedJournaledShownAndSyncedToTheServer() {
        session()
        val service = startOverlay()
        // One tap queues one event, shows and stores C, writes trip to the Flutter preferences and
        // records a journal whose id matches the queued event.
        tapOption(service, "C")

        assertEquals(1, queued().length())
        assertEquals("C", service.mainButton.text.toString())
        assertEquals("C", prefs().getString("current_activity", null))
        assertEquals("trip", flutterPrefs().getString("flutter.pulso_current_activity", null))
        @Suppress("UNCHECKED_CAST")
        val journal = overlay("getDcpOverlayTransitionJournal").value as Map<String, Any?>
        assertEquals("C", journal["activity"])
        assertEquals(queued().getJSONObject(0).getString("client_event_id"), journal["clientEventId"])

        // Once the send empties the queue, the server has seen exactly one call. It carries trip,
        // the same client event id and a UTC ISO-8601 start with milliseconds, and the
        // pending-sync flag is now false.
        waitFor { queued().length() == 0 }
        val sent = rpc.recorded().single()
        assertEquals("trip", sent.getString("p_activity"))
        assertEquals(journal["clientEventId"], sent.getString("p_client_event_id"))
        assertTrue(sent.getString("p_started_at").matches(Regex("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z")))
        assertFalse(flutterPrefs().getBoolean("flutter.pulso_current_activity_pending_sync", true))

        // A stale id returns false and keeps the journal, while the matching id clears it.
        assertEquals(false, overlay("acknowledgeDcpOverlayTransition", "clientEventId" to "stale").value)
        assertNotNull(overlay("getDcpOverlayTransitionJournal").value)
        assertEquals(true, overlay("acknowledgeDcpOverlayTransition", "clientEventId" to journal["clientEventId"]).value)
        assertNull(overlay("getDcpOverlayTransitionJournal").value)
    }

    @Test
    fun eventRefusedByTheServerStaysQueued() {
        // With a token the server rejects, the event is still queued after the send ends, and the
        // button still shows P.
        session(token = "wrong")
        val service = startOverlay()
        tapOption(service, "P")
        waitFor { !service.recoveryRunning }
        assertEquals(1, queued().length())
        assertEquals("P", service.mainButton.text.toString())
        assertTrue(rpc.recorded().isEmpty())
    }

    @Test
    fun listeningDartSideGetsTheTapInsteadOfTheServer() {
        session()
        val service = startOverlay()
        val events = ArrayList<String>()
        // While the Dart side listens, the tap reaches it as available, no send starts, and the
        // event stays queued.
        FlutterMessenger.listen(MainActivity.OVERLAY_EVENTS_CHANNEL) { events.add(it) }
        tapOption(service, "D")
        assertEquals(listOf("available"), events)
        assertFalse(service.recoveryRunning)
        assertTrue(rpc.recorded().isEmpty())
        assertEquals(1, queued().length())

        // Cancelling the listen resets ready and the sink.
        FlutterMessenger.cancel(MainActivity.OVERLAY_EVENTS_CHANNEL)
        assertFalse(MainActivity.ready)
        assertNull(MainActivity.eventSink)
    }

    @Test
    fun lockedOverlayRecordsNothingAndAsksToOpenTheApp() {
        session()
        val service = startOverlay()
        // After the session is cleared the overlay is locked. A tap queues nothing under the
        // unscoped key and saves no activity; it shows a toast and posts notification 9102 with a
        // content intent.
        overlay("clearOverlaySupabaseSession")
        assertTrue(service.locked)
        tapOption(service, "C")
        assertFalse(prefs().contains("pending_activity_queue"))
        assertFalse(prefs().contains("current_activity"))
        assertTrue(ShadowToast.getTextOfLatestToast().contains("bloqueada"))
        val notifications = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(shadowOf(notifications).getNotification(9102).contentIntent)
    }

    @Test
    fun eventsLeftFromAnEarlierRunAreSentOldestFirstOnStart() {
        session()
        // e2 is stored before e1 but starts a second later, so on start e1's pause is sent before
        // e2's trip.
        prefs().edit().putString(
            "pending_activity_queue_u1",
            "[{\"activity\":\"C\",\"started_at_millis\":1700000002000,\"source\":\"android_overlay\",\"client_event_id\":\"e2\",\"user_id\":\"u1\"}," +
                "{\"activity\":\"P\",\"started_at_millis\":1700000001000,\"source\":\"android_overlay\",\"client_event_id\":\"e1\",\"user_id\":\"u1\"}]"
        ).commit()
        startOverlay()
        waitFor { queued().length() == 0 }
        assertEquals(listOf("pause", "trip"), rpc.recorded().map { it.getString("p_activity") })
    }

    @Test
    fun queueRulesScopeToTheUserOrderByStartAndGuardOlderResults() {
        session()
        val service = startOverlay()
        // Under u1, x is skipped as u9's entry and the unowned a is kept; c at 10 comes before a
        // and b, which tie at 20 and are ordered by id.
        prefs().edit().putString(
            "pending_activity_queue_u1",
            "[{\"activity\":\"P\",\"started_at_millis\":20,\"client_event_id\":\"b\",\"user_id\":\"u1\"}," +
                "{\"activity\":\"D\",\"started_at_millis\":5,\"client_event_id\":\"x\",\"user_id\":\"u9\"}," +
                "{\"activity\":\"C\",\"started_at_millis\":20,\"client_event_id\":\"a\"}," +
                "{\"activity\":\"C\",\"started_at_millis\":10,\"client_event_id\":\"c\",\"user_id\":\"u1\"}]"
        ).commit()
        assertEquals(listOf("c", "a", "b"), service.loadPendingQueue().map { it.clientEventId })

        // A result for 10 is refused because 20 is queued, a result for 20 passes, and the unknown
        // X is refused.
        assertFalse(service.canApplyActivity("C", 10))
        assertTrue(service.canApplyActivity("P", 20))
        assertFalse(service.canApplyActivity("X", 30))

        // x is not in u1's list, so nothing is removed or saved. Removing c writes back only a and
        // b, dropping x, with a now stamped u1 and the snapshot at C, 20.
        assertFalse(service.removePending("x"))
        assertTrue(service.removePending("c"))
        val saved = queued()
        assertEquals(2, saved.length())
        assertEquals("u1", saved.getJSONObject(1).getString("user_id"))
        assertEquals("C", prefs().getString("pending_activity", null))
        assertEquals(20L, prefs().getLong("pending_activity_at", 0))

        // An empty save removes the snapshot, and a corrupt stored value reads as an empty queue.
        assertTrue(service.savePendingQueue(emptyList<PendingOverlayEvent>()))
        assertFalse(prefs().contains("pending_activity"))
        prefs().edit().putString("pending_activity_queue_u1", "{corrupt").commit()
        assertTrue(service.loadPendingQueue().isEmpty())
    }
}
