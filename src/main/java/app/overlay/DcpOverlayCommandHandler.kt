/*
 * Answers Flutter method-channel calls on behalf of MainActivity, which acts as the receiver for
 * every context call. An instance built with channel id 0 serves only the file-save request: it
 * parks the result and bytes on the activity and then launches the system document picker. Any
 * other id serves the overlay methods. These share one private preferences file, where a stored
 * user id and access token gate the floating service, per-user JSON queues of pending activity
 * events are read, acknowledged and migrated, and a single last-transition record is read and
 * cleared by id. The remaining methods open system settings screens or report permission and
 * battery state.
 */
package app.overlay

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.protvde.smartcontrol.FloatingDcpOverlayService
import com.protvde.smartcontrol.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject

/**
 * channelId chooses which method set the instance serves: 0 is the save channel, and every other
 * value is the overlay channel.
 */
class DcpOverlayCommandHandler(
    private val activity: MainActivity,
    private val channelId: Int
) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        activity.apply {
            when (channelId) {
                0 -> {
            if (call.method != "saveFileAs") {
                result.notImplemented()
                return
            }

            // The activity holds a single pending result and byte array, so only one save may be
            // outstanding. A second request while one is waiting is refused rather than
            // overwriting the first.
            if (pendingSaveResult != null) {
                result.error(
                    "SAVE_IN_PROGRESS",
                    "Já existe uma gravação em curso. Conclua ou cancele antes de tentar novamente.",
                    null
                )
                return
            }

            // A missing name or MIME type falls back to a default; only the byte payload is
            // mandatory.
            val fileName = call.argument<String>("fileName") ?: "pulso_export.dat"
            val mimeType = call.argument<String>("mimeType") ?: "application/octet-stream"
            val bytes = call.argument<ByteArray>("bytes")

            // An empty array is treated like a missing one, so a blank file is never offered for
            // saving.
            if (bytes == null || bytes.isEmpty()) {
                result.error("EMPTY_FILE", "Não existem dados para guardar.", null)
                return
            }

            // The result is not answered here. It and the bytes are parked on the activity before
            // the picker is launched, so they already exist when the picker's outcome comes back.
            pendingSaveResult = result
            pendingSaveBytes = bytes

            // CATEGORY_OPENABLE limits the picker to locations whose documents can be opened as
            // streams. EXTRA_TITLE only suggests a name, which the user may change.
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = mimeType
                putExtra(Intent.EXTRA_TITLE, fileName)
            }

            // If the launch fails, the parked state is cleared first; otherwise every later save
            // would be refused as already in progress.
            try {
                startActivityForResult(intent, saveRequestCode)
            } catch (e: Exception) {
                pendingSaveResult = null
                pendingSaveBytes = null
                result.error(
                    "SAVE_DIALOG_ERROR",
                    "Não foi possível abrir o seletor para guardar o ficheiro.",
                    e.message
                )
                    }
                }
                else -> when (call.method) {
                    "startDcpOverlay" -> {
                        // The caller's expected user id must equal the id stored by
                        // configureOverlaySupabaseSession, and an access token must be stored. A
                        // blank value on either side also fails the check.
                        val expectedUserId = call.argument<String>("expectedUserId")?.trim().orEmpty()
                        val prefs = getSharedPreferences("protvde_dcp_overlay_prefs", Context.MODE_PRIVATE)
                        val configuredUserId = prefs.getString("supabase_user_id", "")?.trim().orEmpty()
                        val accessToken = prefs.getString("supabase_access_token", "")?.trim().orEmpty()

                        if (expectedUserId.isBlank() || configuredUserId.isBlank() || accessToken.isBlank() || expectedUserId != configuredUserId) {
                            // Stopping the service on a mismatch also closes an overlay that may
                            // still be running for another account. The error details return both
                            // ids.
                            stopService(Intent(activity, FloatingDcpOverlayService::class.java))
                            result.error(
                                "OVERLAY_SESSION_MISMATCH",
                                "O overlay foi bloqueado porque a sessão nativa não corresponde ao utilizador autenticado.",
                                mapOf(
                                    "expectedUserId" to expectedUserId,
                                    "configuredUserId" to configuredUserId
                                )
                            )
                            return
                        }

                        // This check runs after the session check, so a mismatched session reports
                        // OVERLAY_SESSION_MISMATCH even when permission is also missing.
                        if (!Settings.canDrawOverlays(activity)) {
                            result.error("OVERLAY_PERMISSION_REQUIRED", "É necessário autorizar a PULSO a aparecer sobre outras aplicações.", null)
                            return
                        }

                        // Dart doubles arrive as Double. An absent opacity defaults to 0.82 and is
                        // narrowed to Float for the service extra.
                        val initialOpacity = call.argument<Double>("opacity") ?: 0.82
                        val intent = Intent(activity, FloatingDcpOverlayService::class.java)
                        intent.putExtra("opacity", initialOpacity.toFloat())
                        startService(intent)
                        result.success(null)
                    }
                    "canDrawOverlays" -> {
                        result.success(Settings.canDrawOverlays(activity))
                    }
                    "getDcpOverlayState" -> {
                        // The queue key is scoped by the stored user id and falls back to the
                        // unscoped legacy key when no user is stored. getDcpOverlayPendingEvents
                        // and acknowledgeDcpOverlayEvents derive the key the same way.
                        val prefs = getSharedPreferences("protvde_dcp_overlay_prefs", Context.MODE_PRIVATE)
                        val expectedUserId = prefs.getString("supabase_user_id", "")?.trim().orEmpty()
                        val storageKey = if (expectedUserId.isNotBlank()) {
                            "pending_activity_queue_" + expectedUserId
                        } else {
                            "pending_activity_queue"
                        }

                        val currentActivity = prefs.getString(
                            "current_activity",
                            ""
                        ).orEmpty()

                        // Uma entrada antiga/corrompida da fila não pode impedir a leitura
                        // da atividade atual.
                        val rawQueue = prefs.getString(storageKey, "[]") ?: "[]"
                        // hasPending needs a non-blank activity with a positive start time, but
                        // the latest-activity pick below needs only a non-blank activity. For
                        // example, a queue holding only an event with activity P and no start time
                        // keeps hasPending false but reports activity P with startedAtMillis 0.
                        var hasPending = false
                        var latestPendingActivity = ""
                        var latestPendingStartedAt = 0L

                        try {
                            val queue = JSONArray(rawQueue)
                            for (index in 0 until queue.length()) {
                                // Non-object entries are skipped instead of failing the whole
                                // read.
                                val event = queue.optJSONObject(index) ?: continue
                                val eventUserId = event.optString("user_id", "").trim()
                                // Events tagged for another user are skipped. An event with a
                                // blank or missing user_id counts for the current session.
                                if (expectedUserId.isNotBlank() && eventUserId.isNotBlank() && eventUserId != expectedUserId) continue

                                val eventActivity = event.optString(
                                    "activity",
                                    ""
                                )
                                val eventStartedAt = event.optLong(
                                    "started_at_millis",
                                    0L
                                )

                                if (
                                    eventActivity.isNotBlank() &&
                                    eventStartedAt > 0L
                                ) {
                                    hasPending = true
                                }

                                // Because the comparison is >=, a tie goes to the later queue
                                // entry. For events C at 1000, P at 2000 and D at 2000, the result
                                // is D with 2000.
                                if (
                                    eventActivity.isNotBlank() &&
                                    eventStartedAt >= latestPendingStartedAt
                                ) {
                                    latestPendingActivity = eventActivity
                                    latestPendingStartedAt = eventStartedAt
                                }
                            }
                        } catch (_: Exception) {
                            // Text that fails to parse still signals pending work unless it is
                            // empty or an empty JSON array, so a corrupted queue is not reported
                            // as empty.
                            hasPending = rawQueue.trim().isNotEmpty() && rawQueue.trim() != "[]"
                        }

                        // When no queued event has an activity, the last activity written by
                        // setDcpOverlayState is reported instead, with startedAtMillis 0.
                        result.success(
                            mapOf(
                                "activity" to (latestPendingActivity.ifBlank { currentActivity }),
                                "startedAtMillis" to latestPendingStartedAt,
                                "hasPending" to hasPending,
                                "userId" to expectedUserId
                            )
                        )
                    }
                    "stopDcpOverlay" -> {
                        stopService(Intent(activity, FloatingDcpOverlayService::class.java))
                        result.success(null)
                    }
                    "getDcpOverlayTransitionJournal" -> {
                        val prefs = getSharedPreferences("protvde_dcp_overlay_prefs", Context.MODE_PRIVATE)
                        // The journal holds a single record rather than a queue, so only the last
                        // transition is kept.
                        val activity = prefs.getString("last_transition_activity", "").orEmpty()
                        val startedAt = prefs.getLong("last_transition_started_at", 0L)
                        val source = prefs.getString("last_transition_source", "android_overlay") ?: "android_overlay"
                        val clientEventId = prefs.getString("last_transition_client_event_id", "").orEmpty()

                        // Activity, a positive start time and a client event id must all be
                        // present; otherwise null is returned as if no transition exists. A
                        // missing source becomes android_overlay.
                        if (activity.isBlank() || startedAt <= 0L || clientEventId.isBlank()) {
                            result.success(null)
                        } else {
                            result.success(
                                mapOf(
                                    "activity" to activity,
                                    "startedAtMillis" to startedAt,
                                    "source" to source,
                                    "clientEventId" to clientEventId
                                )
                            )
                        }
                    }
                    "acknowledgeDcpOverlayTransition" -> {
                        val clientEventId = call.argument<String>("clientEventId").orEmpty()
                        val prefs = getSharedPreferences("protvde_dcp_overlay_prefs", Context.MODE_PRIVATE)
                        val storedClientEventId = prefs.getString("last_transition_client_event_id", "").orEmpty()

                        // The record is cleared only on an exact id match. A transition written
                        // after the caller read the journal therefore survives, and the reply is
                        // false.
                        if (clientEventId.isBlank() || clientEventId != storedClientEventId) {
                            result.success(false)
                            return
                        }

                        // commit writes synchronously and returns a boolean, so a true reply means
                        // the record was removed from storage.
                        val removed = prefs.edit()
                            .remove("last_transition_activity")
                            .remove("last_transition_started_at")
                            .remove("last_transition_source")
                            .remove("last_transition_client_event_id")
                            .commit()

                        result.success(removed)
                    }
                    "clearDcpOverlayPendingQueue" -> {
                        // This method always refuses. Queued events can only be removed through
                        // acknowledgeDcpOverlayEvents, by client event id.
                        result.error(
                            "UNSAFE_QUEUE_CLEAR_DISABLED",
                            "A limpeza integral da fila foi desativada. Use ACK individual por client_event_id.",
                            null
                        )
                    }
                    "configureOverlaySupabaseSession" -> {
                        val prefs = getSharedPreferences("protvde_dcp_overlay_prefs", Context.MODE_PRIVATE)
                        val userId = call.argument<String>("userId")?.trim().orEmpty()
                        val supabaseUrl = call.argument<String>("supabaseUrl").orEmpty()
                        val anonKey = call.argument<String>("anonKey").orEmpty()
                        val accessToken = call.argument<String>("accessToken").orEmpty()
                        val refreshToken = call.argument<String>("refreshToken").orEmpty()

                        if (userId.isBlank()) {
                            result.error("OVERLAY_USER_REQUIRED", "Motorista autenticado não identificado.", null)
                            return
                        }

                        // The previous id is read before the new one is written, so the migration
                        // below sees the account that was stored before this call.
                        val previousUserId = prefs.getString("supabase_user_id", "").orEmpty().trim()
                        val legacyQueue = prefs.getString("pending_activity_queue", null)
                        // With nothing stored and new user u1, the legacy queue moves to
                        // pending_activity_queue_u1. With u0 stored and new user u1, it moves to
                        // pending_activity_queue_u0, so old events stay with the account that was
                        // stored.
                        val queueOwnerId = previousUserId.ifBlank { userId }
                        val scopedQueueKey = "pending_activity_queue_" + queueOwnerId
                        val sessionEditor = prefs.edit()

                        // Migra a fila legada para a fila da conta guardada, ou da nova conta
                        // quando ainda não há identidade salva, se essa fila ainda não existir.
                        if (
                            queueOwnerId.isNotBlank() &&
                            !legacyQueue.isNullOrBlank() &&
                            legacyQueue.trim() != "[]" &&
                            !prefs.contains(scopedQueueKey)
                        ) {
                            sessionEditor
                                .putString(scopedQueueKey, legacyQueue)
                                .remove("pending_activity_queue")
                                .remove("pending_activity")
                                .remove("pending_activity_at")
                        }

                        // The migration edits and the new session share one editor and one commit,
                        // so a single commit result reports on both.
                        val saved = sessionEditor
                            .putString("supabase_user_id", userId)
                            .putString("supabase_url", supabaseUrl)
                            .putString("supabase_anon_key", anonKey)
                            .putString("supabase_access_token", accessToken)
                            .putString("supabase_refresh_token", refreshToken)
                            .commit()
                        // On success, the reply is the trimmed user id that was stored.
                        if (saved) result.success(userId) else result.error("OVERLAY_SESSION_COMMIT_FAILED", "Não foi possível confirmar a sessão nativa do overlay.", null)
                    }
                    "clearOverlaySupabaseSession" -> {
                        // Only the session keys are removed; the queues and the transition record
                        // stay. apply writes asynchronously, so success is sent without waiting
                        // for the disk write.
                        getSharedPreferences("protvde_dcp_overlay_prefs", Context.MODE_PRIVATE)
                            .edit()
                            .remove("supabase_user_id")
                            .remove("supabase_url")
                            .remove("supabase_anon_key")
                            .remove("supabase_access_token")
                            .remove("supabase_refresh_token")
                            .apply()
                        result.success(null)
                    }
                    "setDcpOverlayOpacity" -> {
                        // Opacity reaches the service as a start intent with a custom action. An
                        // absent value defaults to 0.82, as in startDcpOverlay.
                        val opacity = call.argument<Double>("opacity") ?: 0.82
                        val intent = Intent(activity, FloatingDcpOverlayService::class.java)
                        intent.action = "com.protvde.smartcontrol.SET_DCP_OVERLAY_OPACITY"
                        intent.putExtra("opacity", opacity.toFloat())
                        startService(intent)
                        result.success(null)
                    }
                    "setDcpOverlayState" -> {
                        // The input is lowercased, so Trip and TRIP both map to C. Anything
                        // unrecognised, including blank, becomes NONE.
                        val requestedActivity = call.argument<String>("activity").orEmpty().lowercase()
                        val activity = when (requestedActivity) {
                            "c", "trip", "drive", "driving" -> "C"
                            "p", "pause", "break" -> "P"
                            "d", "available" -> "D"
                            "none", "idle", "neutral", "stopped", "" -> "NONE"
                            else -> "NONE"
                        }

                        // The value is stored before the service is touched, so getDcpOverlayState
                        // can fall back to it. When no service instance exists, both calls below
                        // are skipped and the stored value remains.
                        getSharedPreferences("protvde_dcp_overlay_prefs", Context.MODE_PRIVATE)
                            .edit()
                            .putString("current_activity", activity)
                            .apply()

                        FloatingDcpOverlayService.instance?.saveCurrentActivity(activity)
                        FloatingDcpOverlayService.instance?.applyActivityState(activity)
                        result.success(null)
                    }
                    "openOverlaySettings" -> {
                        // The package URI points the permission screen at this app. The reply
                        // reports only that the screen was launched, not whether permission was
                        // granted.
                        val intent = Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:$packageName")
                        )
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                        result.success(null)
                    }
                    "requestPostNotifications" -> {
                        // The runtime notification permission exists only from API 33, so nothing
                        // is requested below that. The reply is sent at once, before the user
                        // answers the dialog, and the outcome has to be read through
                        // canPostNotifications.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            ActivityCompat.requestPermissions(
                                activity,
                                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                                9101
                            )
                        }
                        result.success(null)
                    }
                    "canPostNotifications" -> {
                        // Below API 33 notifications need no runtime grant, so true is reported.
                        val granted = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                            true
                        } else {
                            ContextCompat.checkSelfPermission(
                                activity,
                                Manifest.permission.POST_NOTIFICATIONS
                            ) == PackageManager.PERMISSION_GRANTED
                        }
                        result.success(granted)
                    }
                    "getDcpOverlayPendingEvents" -> {
                        val prefs = getSharedPreferences(
                            "protvde_dcp_overlay_prefs",
                            Context.MODE_PRIVATE
                        )

                        val userId = prefs.getString(
                            "supabase_user_id",
                            ""
                        ).orEmpty()
                        // The scoped key is derived the same way as in getDcpOverlayState, so both
                        // read the same queue.
                        val scopedQueueKey = if (userId.isNotBlank()) {
                            "pending_activity_queue_" + userId
                        } else {
                            "pending_activity_queue"
                        }
                        val raw = prefs.getString(scopedQueueKey, "[]") ?: "[]"

                        val events = ArrayList<Map<String, Any?>>()
                        try {
                            val queue = JSONArray(raw)
                            for (index in 0 until queue.length()) {
                                val event = queue.optJSONObject(index) ?: continue
                                // A missing user_id defaults to the session id, so such events
                                // pass the filter and are returned tagged with that id.
                                val eventUserId = event.optString("user_id", userId)

                                if (userId.isNotBlank() && eventUserId.isNotBlank() && eventUserId != userId) continue

                                val startedAt = event.optLong("started_at_millis", 0L)
                                val clientEventId = event.optString("client_event_id", "")
                                // Events without a positive start time or a client event id are
                                // dropped. A blank id can never match the set used by
                                // acknowledgeDcpOverlayEvents.
                                if (startedAt <= 0L || clientEventId.isBlank()) continue

                                events.add(
                                    mapOf(
                                        "activity" to event.optString("activity", ""),
                                        "startedAtMillis" to startedAt,
                                        "source" to event.optString("source", "android_overlay"),
                                        "clientEventId" to clientEventId,
                                        "userId" to eventUserId
                                    )
                                )
                            }
                        } catch (_: Exception) {
                            // Fila corrompida: devolve os eventos lidos até ao erro.
                        }

                        // Events are sorted oldest first by start time. sortWith is stable, so
                        // events with equal times keep their queue order.
                        events.sortWith(compareBy { (it["startedAtMillis"] as? Long) ?: 0L })
                        result.success(events)
                    }
                    "acknowledgeDcpOverlayEvents" -> {
                        // Ids are trimmed, blanks are dropped and duplicates are merged. An empty
                        // or missing list therefore removes nothing.
                        val eventIds = (call.argument<List<String>>("clientEventIds") ?: emptyList())
                            .map { it.trim() }
                            .filter { it.isNotEmpty() }
                            .toSet()

                        val prefs = getSharedPreferences(
                            "protvde_dcp_overlay_prefs",
                            Context.MODE_PRIVATE
                        )
                        val userId = prefs.getString(
                            "supabase_user_id",
                            ""
                        ).orEmpty()
                        val scopedQueueKey = if (userId.isNotBlank()) {
                            "pending_activity_queue_" + userId
                        } else {
                            "pending_activity_queue"
                        }
                        val raw = prefs.getString(scopedQueueKey, "[]") ?: "[]"
                        val remaining = JSONArray()

                        try {
                            val queue = JSONArray(raw)
                            for (index in 0 until queue.length()) {
                                val event = queue.optJSONObject(index) ?: continue
                                val eventUserId = event.optString(
                                    "user_id",
                                    userId
                                )
                                // This is the same ownership rule as the read path: a blank
                                // session id or a blank event user counts as belonging.
                                val belongsToSession = userId.isBlank() || eventUserId.isBlank() || eventUserId == userId
                                val clientEventId = event.optString(
                                    "client_event_id",
                                    ""
                                )
                                // An event is kept unless it both belongs to the session and has
                                // an acknowledged id, so events of other users always survive.
                                if (!belongsToSession || clientEventId !in eventIds) {
                                    remaining.put(event)
                                }
                            }
                        } catch (_: Exception) {
                            // If the queue cannot be parsed, nothing is written and success is
                            // still returned, so the stored text is left unchanged.
                            result.success(null)
                            return
                        }

                        val editor = prefs.edit()
                        // An emptied queue deletes its key together with the pending_activity
                        // snapshot keys.
                        if (remaining.length() == 0) {
                            editor
                                .remove(scopedQueueKey)
                                .remove("pending_activity")
                                .remove("pending_activity_at")
                        } else {
                            editor.putString(scopedQueueKey, remaining.toString())

                            // A “primeira pendente” só é atualizada com um item que ainda
                            // pertence à sessão atual.
                            var visibleSnapshot: JSONObject? = null
                            // The snapshot is the first remaining entry owned by the session in
                            // stored order, not the oldest by time. For example, with session u1
                            // and only an event by u2 remaining, there is no owned entry, so the
                            // snapshot keys are removed.
                            for (index in 0 until remaining.length()) {
                                val candidate = remaining.optJSONObject(index) ?: continue
                                val candidateUserId = candidate.optString(
                                    "user_id",
                                    userId
                                )
                                val belongsToSession = userId.isBlank() || candidateUserId.isBlank() || candidateUserId == userId
                                if (belongsToSession) {
                                    visibleSnapshot = candidate
                                    break
                                }
                            }

                            if (visibleSnapshot != null) {
                                editor
                                    .putString(
                                        "pending_activity",
                                        visibleSnapshot.optString("activity", "")
                                    )
                                    .putLong(
                                        "pending_activity_at",
                                        visibleSnapshot.optLong("started_at_millis", 0L)
                                    )
                            } else {
                                editor
                                    .remove(
                                        "pending_activity"
                                    )
                                    .remove(
                                        "pending_activity_at"
                                    )
                            }
                        }
                        // apply is asynchronous, so success is returned before the write reaches
                        // disk.
                        editor.apply()
                        result.success(null)
                    }
                    "openBatteryOptimizationSettings" -> {
                        // This tries the direct exemption request first, then the general battery
                        // optimisation list, then the app details screen. The last launch is not
                        // caught here.
                        try {
                            val intent = Intent(
                                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                Uri.parse("package:$packageName")
                            )
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(intent)
                        } catch (_: Exception) {
                            try {
                                val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                startActivity(intent)
                            } catch (_: Exception) {
                                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                intent.data = Uri.parse("package:$packageName")
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                startActivity(intent)
                            }
                        }
                        result.success(null)
                    }
                    "openAppDetailsSettings" -> {
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        intent.data = Uri.parse("package:$packageName")
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                        result.success(null)
                    }
                    "openAppNotificationSettings" -> {
                        // EXTRA_APP_PACKAGE selects this app's page within the notification
                        // settings.
                        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                            putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        startActivity(intent)
                        result.success(null)
                    }
                    "isIgnoringBatteryOptimizations" -> {
                        // A true reply means this package is already exempt from battery
                        // optimisations.
                        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
                        result.success(powerManager.isIgnoringBatteryOptimizations(packageName))
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }
}
