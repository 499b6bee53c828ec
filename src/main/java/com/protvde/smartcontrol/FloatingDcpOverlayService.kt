/*
 * Draws a draggable floating window over other apps, with a main button for the current activity
 * and a hidden panel of C, D and P choices, and keeps a per-user queue of taps in private shared
 * preferences. The touch listeners built in onCreate are given this service and work on it. The
 * queue helpers rebuild the list from the stored JSON on every call instead of caching it, and
 * savePendingQueue writes it back. processPendingQueue hands the oldest entry to an
 * ActivityStartTask on a new thread, and recoveryRunning stops a second pass from starting
 * meanwhile. The static instance is set only between onCreate and onDestroy.
 */
package com.protvde.smartcontrol

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import app.overlay.ActivityStartTask
import app.overlay.EventComparator
import app.overlay.MainButtonTouchListener
import app.overlay.OverlayDragListener
import app.overlay.PendingOverlayEvent
import app.overlay.RemoteAckCallback
import app.overlay.TieBreakComparator
import app.overlay.TouchOverlayListener
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * The floating overlay: a button showing the current activity, an options panel with C, D and P,
 * the user-scoped pending-event queue in "protvde_dcp_overlay_prefs", and its sync, one event at a
 * time, to the start_activity_at_idempotent RPC.
 */
class FloatingDcpOverlayService : Service() {
    /**
     * Set up in onCreate and read by the listeners and the tests; reading one before onCreate
     * throws UninitializedPropertyAccessException.
     */
    lateinit var rootLayout: LinearLayout
    lateinit var mainButton: TextView
    lateinit var optionsPanel: LinearLayout

    /**
     * Nullable so that onDestroy and onStartCommand can use safe calls; because the gravity is TOP
     * or START, layoutParams x and y are the window position in pixels from the top-left corner.
     */
    @JvmField var overlayView: View? = null
    @JvmField var windowManager: WindowManager? = null
    @JvmField var layoutParams: WindowManager.LayoutParams? = null

    /**
     * These are public fields with no accessors, so code that holds this service can read and
     * write them directly.
     */
    @JvmField var dragging = false
    @JvmField var touchDownTime = 0L
    @JvmField var initialX = 0
    @JvmField var initialY = 0
    @JvmField var touchX = 0f
    @JvmField var touchY = 0f
    /**
     * Set once syncNextPending hands an event to a background thread; while it is true,
     * processPendingQueue starts nothing. The tests wait for it to turn false again after a send
     * ends.
     */
    @JvmField var recoveryRunning = false

    /**
     * Looked up on each use; the platform returns the same SharedPreferences object for a name
     * within the process, so every reader sees writes made through any of them.
     */
    val overlayPrefs: SharedPreferences
        get() = getSharedPreferences("protvde_dcp_overlay_prefs", Context.MODE_PRIVATE)

    /** Read on every call, so clearing the session while the overlay runs locks it at once. */
    val locked: Boolean
        get() = userId().isBlank() || overlayPrefs.getString("supabase_access_token", "").orEmpty().isBlank()

    /**
     * The service is started, not bound, so it offers no binder.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Both dragging and tapping go through this one listener, as the drag test and the tap
        // test show.
        mainButton = TextView(this).apply {
            gravity = Gravity.CENTER
            textSize = 22f
            minWidth = dpToPx(56)
            minHeight = dpToPx(56)
            setOnTouchListener(MainButtonTouchListener(this@FloatingDcpOverlayService, OverlayDragListener(this@FloatingDcpOverlayService)))
        }
        // Starts as GONE, which takes no space, so under WRAP_CONTENT the window first measures to
        // the main button alone.
        optionsPanel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
        }
        for (code in listOf("C", "D", "P")) {
            optionsPanel.addView(TextView(this).apply {
                text = code
                gravity = Gravity.CENTER
                textSize = 20f
                minWidth = dpToPx(56)
                minHeight = dpToPx(56)
                style(this, code)
                // Each option gets its own new Ref holders, so C, D and P never share touch state;
                // the code passed in is what a tap on that button queues.
                setOnTouchListener(TouchOverlayListener(Ref.BooleanRef(), Ref.FloatRef(), Ref.FloatRef(), Ref.LongRef(), this@FloatingDcpOverlayService, code))
            })
        }
        // The main button comes first, so the panel opens below it; the tap test expects the order
        // to be swapped when the window sits in the lower half.
        rootLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(mainButton)
            addView(optionsPanel)
        }
        overlayView = rootLayout
        // WRAP_CONTENT sizes the window to its views; TYPE_APPLICATION_OVERLAY needs the
        // draw-over-other-apps permission, and FLAG_NOT_FOCUSABLE leaves key input to the app
        // underneath.
        layoutParams = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            // At density 2.0 the window starts at x 32 px and y 240 px from the top-left corner.
            gravity = Gravity.TOP or Gravity.START
            x = dpToPx(16)
            y = dpToPx(120)
        }
        // instance is assigned only after addView has returned, so it is never set for a window
        // that failed to be added.
        windowManager = (getSystemService(Context.WINDOW_SERVICE) as WindowManager).also {
            it.addView(overlayView, layoutParams)
        }
        instance = this
        // A stored code outside C, D and P, or no stored code, is shown as NONE.
        updateMainButton(normalizeActivity(overlayPrefs.getString("current_activity", "NONE")))
        // Events left from an earlier run are sent now.
        processPendingQueue()
    }

    /**
     * Both the start intent and the opacity-change intent arrive here, and the action is not
     * checked. A missing extra, or the null intent that a sticky restart delivers, falls back to
     * 0.82. START_STICKY asks the system to recreate the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        overlayView?.alpha = intent?.getFloatExtra("opacity", 0.82f) ?: 0.82f
        return START_STICKY
    }

    override fun onDestroy() {
        windowManager?.removeView(overlayView)
        // The identity check stops an older service that is ending from clearing a newer service's
        // instance.
        if (instance === this) instance = null
        super.onDestroy()
    }

    /**
     * Rounds to the nearest pixel: 56 dp at density 1.5 gives 84 px, and 16 dp at density 2.625
     * gives 42 px.
     */
    fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).roundToInt()

    fun updateMainButton(activity: String) {
        // Normalizes again, so " c " shows as C; NONE shows a bullet on the fallback color.
        val code = normalizeActivity(activity)
        mainButton.text = if (code == "NONE") "•" else code
        style(mainButton, code)
    }

    fun applyActivityState(activity: String) = updateMainButton(activity)

    fun saveCurrentActivity(activity: String) {
        // Stores the string as given, without normalizing it, and apply writes it in the
        // background; onCreate normalizes it when reading.
        overlayPrefs.edit().putString("current_activity", activity).apply()
    }

    /** The journal that getDcpOverlayTransitionJournal reads: the last tap that was queued. */
    fun recordTransition(activity: String, startedAtMillis: Long, source: String, clientEventId: String) {
        // Each tap overwrites all four keys, so only the latest transition is kept.
        overlayPrefs.edit()
            .putString("last_transition_activity", activity)
            .putLong("last_transition_started_at", startedAtMillis)
            .putString("last_transition_source", source)
            .putString("last_transition_client_event_id", clientEventId)
            .apply()
    }

    /**
     * Trimmed, so a stored id made only of spaces counts as blank and locks the overlay.
     */
    private fun userId() = overlayPrefs.getString("supabase_user_id", "").orEmpty().trim()

    /**
     * u1 maps to pending_activity_queue_u1; with no user, reads and writes use the unscoped key.
     */
    private fun queueKey(userId: String) = if (userId.isNotBlank()) "pending_activity_queue_$userId" else "pending_activity_queue"

    /** This session's queued events, oldest first, ties by client event id; corrupt reads as empty. */
    fun loadPendingQueue(): MutableList<PendingOverlayEvent> {
        val userId = userId()
        val events = ArrayList<PendingOverlayEvent>()
        try {
            // A missing key reads as an empty array; text that is not a JSON array throws
            // JSONException, and the catch returns an empty list.
            val queue = JSONArray(overlayPrefs.getString(queueKey(userId), "[]") ?: "[]")
            for (index in 0 until queue.length()) {
                // Items that are not JSON objects are skipped.
                val event = queue.optJSONObject(index) ?: continue
                val eventUserId = event.optString("user_id", "").trim()
                // Under u1, an entry owned by u9 is skipped and an entry with no user_id is kept;
                // with no session, every entry is kept.
                if (userId.isNotBlank() && eventUserId.isNotBlank() && eventUserId != userId) continue
                // Missing fields default to an empty activity, a start of 0, the android_overlay
                // source and an empty id.
                events.add(
                    PendingOverlayEvent(
                        event.optString("activity", ""),
                        event.optLong("started_at_millis", 0L),
                        event.optString("source", "android_overlay"),
                        event.optString("client_event_id", "")
                    )
                )
            }
        } catch (_: Exception) {
            return ArrayList()
        }
        // For c at 10 and a and b both at 20, the order is c, a, b: equal starts fall back to the
        // client event id.
        @Suppress("UNCHECKED_CAST")
        events.sortWith(TieBreakComparator(EventComparator(0), 0) as Comparator<PendingOverlayEvent>)
        return events
    }

    /** Writes the queue and the snapshot of its first entry in one commit. */
    fun savePendingQueue(queue: List<PendingOverlayEvent>): Boolean {
        val userId = userId()
        val key = queueKey(userId)
        val editor = overlayPrefs.edit()
        val first = queue.firstOrNull()
        // An empty list removes the key and both snapshot keys instead of writing "[]".
        if (first == null) {
            editor.remove(key).remove("pending_activity").remove("pending_activity_at")
        } else {
            // Every entry is stamped with the current user, so an entry with no owner gains one
            // when it is rewritten. Only the list passed in is written, so entries that
            // loadPendingQueue skipped are lost.
            val array = JSONArray()
            for (event in queue) {
                array.put(
                    JSONObject()
                        .put("activity", event.activity)
                        .put("started_at_millis", event.startedAtMillis)
                        .put("source", event.source)
                        .put("client_event_id", event.clientEventId)
                        .put("user_id", userId)
                )
            }
            // The snapshot copies the head of the list, so it names the oldest event only when the
            // list is already sorted, as loadPendingQueue returns it.
            editor.putString(key, array.toString())
                .putString("pending_activity", first.activity)
                .putLong("pending_activity_at", first.startedAtMillis)
        }
        // commit writes synchronously and returns whether the write succeeded, and removePending
        // passes that result on.
        return editor.commit()
    }

    fun removePending(clientEventId: String): Boolean {
        val queue = loadPendingQueue()
        // && skips the save when nothing matched, so an id that is absent, or that belongs to
        // another user, returns false and leaves the stored queue untouched.
        return queue.removeAll { it.clientEventId == clientEventId } && savePendingQueue(queue)
    }

    /** An older result never overrides a newer queued tap. */
    fun canApplyActivity(activity: String, startedAtMillis: Long): Boolean =
        normalizeActivity(activity) != "NONE" && loadPendingQueue().none { it.startedAtMillis > startedAtMillis }

    fun markSynced(activity: String, startedAtMillis: Long) {
        // Clears the pending-sync flag in the Flutter preferences file, whose keys carry the
        // flutter. prefix; the sync test reads it as false after a send.
        getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("flutter.pulso_current_activity_pending_sync", false)
            .apply()
    }

    /** One pass at a time; syncNextPending does nothing when the queue is empty. */
    fun processPendingQueue() {
        // syncNextPending does not check the flag itself, so this is the guarded entry point.
        if (!recoveryRunning) syncNextPending()
    }

    fun syncNextPending() {
        // Each call hands over only the oldest entry.
        val event = loadPendingQueue().firstOrNull() ?: return
        // Set before the thread starts, so any later call on this thread already sees it.
        recoveryRunning = true
        // A new thread keeps the network call off the calling thread; the callback is built with
        // the same event.
        Thread(
            ActivityStartTask(this, RemoteAckCallback(this, event), event.activity, event.startedAtMillis, event.source, event.clientEventId)
        ).start()
    }

    private fun style(view: TextView, code: String) {
        // Any code other than C, D or P, NONE included, gets the fallback background, and the text
        // is always white.
        view.setBackgroundColor(
            when (code) {
                "C" -> Color.rgb(0x2E, 0x7D, 0x32)
                "D" -> Color.rgb(0x15, 0x65, 0xC0)
                "P" -> Color.rgb(0xE6, 0x51, 0x00)
                else -> Color.rgb(0x61, 0x61, 0x61)
            }
        )
        view.setTextColor(Color.WHITE)
    }

    /**
     * These helpers work without a running service. createClientEventId feeds
     * "source|activity|start" into a name-based MD5 UUID, so "android_overlay|C|1700000001000"
     * always gives the same id. activityToKey turns "c" into trip and any unknown code into none.
     */
    companion object {
        /** The running overlay, or null. */
        @JvmField
        var instance: FloatingDcpOverlayService? = null

        /**
         * Kotlin's uppercase uses the root locale, so " c " becomes C on every device; null, blank
         * or any other text gives NONE.
         */
        @JvmStatic
        fun normalizeActivity(code: String?): String =
            code?.trim()?.uppercase().takeIf { it == "C" || it == "D" || it == "P" } ?: "NONE"

        /** The same activity, start and source always give the same id. */
        fun createClientEventId(activity: String, startedAtMillis: Long, source: String): String =
            UUID.nameUUIDFromBytes("$source|$activity|$startedAtMillis".toByteArray()).toString()

        /** The key written to Flutter's prefs, the mapping ActivityStartTask uses. */
        fun activityToKey(activity: String): String = when (normalizeActivity(activity)) {
            "C" -> "trip"
            "D" -> "available"
            "P" -> "pause"
            else -> "none"
        }
    }
}
