/*
 * Drives MainActivity's channels under Robolectric the way Dart would, through the helpers in
 * DartSide.kt, and checks the replies, the stored preferences and the intents the activity starts
 * or stops. The file test walks one picker round trip per save. The overlay tests cover session
 * setup, the start guards, queue reads and acknowledgements, and the settings shortcuts.
 */
package com.protvde.smartcontrol

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CommandChannelsTest {
    private lateinit var activity: MainActivity

    @Before
    fun launch() {
        // setup runs create, start and resume, so the channel handlers from onCreate are
        // registered before the first call.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Configures u1 with a token by default; tests pass another userId to try the other cases.
     */
    private fun session(userId: String = "u1", token: String = "token") = overlay(
        "configureOverlaySupabaseSession",
        "userId" to userId, "supabaseUrl" to "http://127.0.0.1:1", "anonKey" to "anon", "accessToken" to token
    )

    /**
     * Writes raw JSON straight under u1's key, bypassing the handlers; commit makes sure it is
     * stored before the next call.
     */
    private fun queue(vararg events: String) = prefs().edit().putString("pending_activity_queue_u1", "[" + events.joinToString(",") + "]").commit()

    @Test
    fun saveFileAsWritesThePickedDocumentOnceAtATime() {
        // Unknown methods get notImplemented, and empty bytes are refused before any picker opens.
        assertEquals("notImplemented", call(MainActivity.FILE_CHANNEL, "open").kind)
        assertEquals("EMPTY_FILE", call(MainActivity.FILE_CHANNEL, "saveFileAs", "bytes" to ByteArray(0)).code)

        val first = call(MainActivity.FILE_CHANNEL, "saveFileAs", "fileName" to "a.csv", "bytes" to byteArrayOf(1, 2, 3))
        val picker = shadowOf(activity).nextStartedActivityForResult
        // The picker is a CREATE_DOCUMENT titled with the file name, and a second save while it is
        // open is refused.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        assertEquals("a.csv", picker.intent.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals("SAVE_IN_PROGRESS", call(MainActivity.FILE_CHANNEL, "saveFileAs", "bytes" to byteArrayOf(9)).code)

        val file = File.createTempFile("save", ".csv")
        // A RESULT_OK with a file URI makes onActivityResult write 1, 2, 3 and answer the first
        // call with that URI.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertEquals(Uri.fromFile(file).toString(), first.value)
        assertArrayEquals(byteArrayOf(1, 2, 3), file.readBytes())

        // Cancelled: answered with null, and the next save is accepted again.
        val cancelled = call(MainActivity.FILE_CHANNEL, "saveFileAs", "bytes" to byteArrayOf(4))
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("success", cancelled.kind)
        assertNull(cancelled.value)

        // A URI in a missing directory makes the write throw, which gives SAVE_WRITE_ERROR. The
        // pending fields were already cleared, so the save of 6 is accepted and waits.
        val unwritable = call(MainActivity.FILE_CHANNEL, "saveFileAs", "bytes" to byteArrayOf(5))
        shadowOf(activity).receiveResult(
            shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File("/no/such/dir/x")))
        )
        assertEquals("SAVE_WRITE_ERROR", unwritable.code)
        call(MainActivity.FILE_CHANNEL, "saveFileAs", "bytes" to byteArrayOf(6))
        assertTrue(activity.pendingSaveBytes!!.contentEquals(byteArrayOf(6)))
    }

    @Test
    fun sessionIsStoredClearedAndKeepsTheLegacyQueueWithItsOwner() {
        // A user id made only of spaces is refused.
        assertEquals("OVERLAY_USER_REQUIRED", session(userId = " ").code)
        session(userId = "u1")
        // An unscoped queue left over while u1 is configured moves to u1's key when u2 takes over,
        // and the unscoped key is removed.
        prefs().edit().putString("pending_activity_queue", "[{\"activity\":\"C\"}]").commit()

        assertEquals("u2", session(userId = "u2").value)
        assertEquals("[{\"activity\":\"C\"}]", prefs().getString("pending_activity_queue_u1", null))
        assertFalse(prefs().contains("pending_activity_queue"))
        assertEquals("u2", prefs().getString("supabase_user_id", null))

        // Clearing removes both the user id and the token, which is what locks a running overlay.
        assertEquals("success", overlay("clearOverlaySupabaseSession").kind)
        assertFalse(prefs().contains("supabase_user_id"))
        assertFalse(prefs().contains("supabase_access_token"))
    }

    @Test
    fun startDcpOverlayNeedsTheSessionsUserAndThePermission() {
        session()
        // A different expected user is refused with both ids in the details, and the service is
        // expected to be stopped.
        val mismatch = overlay("startDcpOverlay", "expectedUserId" to "u2")
        assertEquals("OVERLAY_SESSION_MISMATCH", mismatch.code)
        assertEquals(mapOf("expectedUserId" to "u2", "configuredUserId" to "u1"), mismatch.value)
        assertEquals(FloatingDcpOverlayService::class.java.name, shadowOf(activity).nextStoppedService.component!!.className)

        // Without the overlay permission startDcpOverlay fails; with it, the padded " u1 " still
        // matches and the opacity 0.5 arrives as a float extra.
        ShadowSettings.setCanDrawOverlays(false)
        assertEquals(false, overlay("canDrawOverlays").value)
        assertEquals("OVERLAY_PERMISSION_REQUIRED", overlay("startDcpOverlay", "expectedUserId" to "u1").code)

        ShadowSettings.setCanDrawOverlays(true)
        assertEquals("success", overlay("startDcpOverlay", "expectedUserId" to " u1 ", "opacity" to 0.5).kind)
        val started = shadowOf(activity).nextStartedService
        assertEquals(FloatingDcpOverlayService::class.java.name, started.component!!.className)
        assertEquals(0.5f, started.getFloatExtra("opacity", 0f))

        // An opacity change is sent as another service start carrying the SET_DCP_OVERLAY_OPACITY
        // action.
        overlay("setDcpOverlayOpacity", "opacity" to 0.3)
        val opacity = shadowOf(activity).nextStartedService
        assertEquals("com.protvde.smartcontrol.SET_DCP_OVERLAY_OPACITY", opacity.action)
        assertEquals(0.3f, opacity.getFloatExtra("opacity", 0f))

        assertEquals("success", overlay("stopDcpOverlay").kind)
        assertEquals(FloatingDcpOverlayService::class.java.name, shadowOf(activity).nextStoppedService.component!!.className)
    }

    @Test
    fun stateIsSetAndReadWithTheLatestPendingActivity() {
        session()
        // The name Drive is stored as the code C, and with nothing queued the start reads as 0.
        overlay("setDcpOverlayState", "activity" to "Drive")
        assertEquals("C", prefs().getString("current_activity", null))
        assertEquals(mapOf("activity" to "C", "startedAtMillis" to 0L, "hasPending" to false, "userId" to "u1"), overlay("getDcpOverlayState").value)

        // The state reports u1's own pending P at 20; D at 30 is newer but belongs to u9, so it is
        // ignored.
        queue("{\"activity\":\"P\",\"started_at_millis\":20}", "{\"activity\":\"D\",\"started_at_millis\":30,\"user_id\":\"u9\"}")
        assertEquals(mapOf("activity" to "P", "startedAtMillis" to 20L, "hasPending" to true, "userId" to "u1"), overlay("getDcpOverlayState").value)
    }

    @Test
    fun pendingEventsAreListedOldestFirstAndAcknowledgedById() {
        session()
        queue(
            "{\"activity\":\"P\",\"started_at_millis\":30,\"client_event_id\":\"b\",\"user_id\":\"u1\"}",
            "{\"activity\":\"C\",\"started_at_millis\":10,\"client_event_id\":\"a\"}",
            "{\"activity\":\"D\",\"started_at_millis\":5,\"client_event_id\":\"x\",\"user_id\":\"u9\"}",
            "{\"activity\":\"D\",\"started_at_millis\":0,\"client_event_id\":\"z\"}"
        )
        @Suppress("UNCHECKED_CAST")
        val events = overlay("getDcpOverlayPendingEvents").value as List<Map<String, Any?>>
        // The listing leaves out x, which is owned by u9, and z, whose start is 0, and it gives
        // the unowned a the session's user id.
        assertEquals(listOf("a", "b"), events.map { it["clientEventId"] })
        assertEquals("u1", events[0]["userId"])

        // " b " is trimmed and removed, x stays because it belongs to u9, and the empty id matches
        // nothing. That leaves a, x and z, and the snapshot is a's C at 10, not z at 0.
        overlay("acknowledgeDcpOverlayEvents", "clientEventIds" to listOf(" b ", "x", ""))
        val left = JSONArray(prefs().getString("pending_activity_queue_u1", null))
        assertEquals(3, left.length())
        assertEquals("C", prefs().getString("pending_activity", null))
        assertEquals(10L, prefs().getLong("pending_activity_at", 0))

        overlay("acknowledgeDcpOverlayEvents", "clientEventIds" to listOf("a", "z"))
        // Only another user's event is left: no snapshot.
        assertFalse(prefs().contains("pending_activity"))

        // Clearing the whole queue is refused, and the stored queue stays.
        assertEquals("UNSAFE_QUEUE_CLEAR_DISABLED", overlay("clearDcpOverlayPendingQueue").code)
        assertTrue(prefs().contains("pending_activity_queue_u1"))
    }

    @Test
    fun permissionAndSettingsCommandsOpenTheirScreensForThisPackage() {
        // Each settings command starts a screen for this package: the overlay permission screen,
        // then the battery exemption request and app details by package URI, then notification
        // settings by the package extra.
        val app = activity.application
        val packageUri = Uri.parse("package:com.protvde.smartcontrol")
        overlay("openOverlaySettings")
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        overlay("openBatteryOptimizationSettings")
        val battery = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        assertEquals(packageUri, battery.data)
        overlay("openAppDetailsSettings")
        assertEquals(packageUri, shadowOf(activity).nextStartedActivity.data)
        overlay("openAppNotificationSettings")
        assertEquals("com.protvde.smartcontrol", shadowOf(activity).nextStartedActivity.getStringExtra(Settings.EXTRA_APP_PACKAGE))

        // The notification request uses request code 9101, and canPostNotifications turns true
        // only once the permission is granted.
        overlay("requestPostNotifications")
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(9101, asked.requestCode)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions.single())
        assertEquals(false, overlay("canPostNotifications").value)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(true, overlay("canPostNotifications").value)

        // The battery answer follows the PowerManager exemption, and an unknown method still gets
        // notImplemented.
        assertEquals(false, overlay("isIgnoringBatteryOptimizations").value)
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(true, overlay("isIgnoringBatteryOptimizations").value)

        assertEquals("notImplemented", overlay("reboot").kind)
    }
}
