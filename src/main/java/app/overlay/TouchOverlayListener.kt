/*
 * Handles touches on an overlay option button and turns a short, still tap into an activity change
 * for code. Four Ref cells hold the gesture state between onTouch calls: DOWN resets them, MOVE
 * flags drift beyond the service's 8 dp conversion, and UP ignores moved or long presses. When the
 * service is locked, a valid tap only warns the user. Otherwise the tap hides the options panel
 * and first persists the event to the local pending queue. Only after that succeeds does it update
 * the service, the Flutter shared preferences and the main button. It then tries live delivery to
 * Flutter, falling back to the service's pending sync.
 */
package app.overlay

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.Toast

import com.protvde.smartcontrol.FloatingDcpOverlayService
import com.protvde.smartcontrol.MainActivity

import java.time.Instant

import kotlin.jvm.internal.Ref
import kotlin.math.abs

/**
 * The Ref holders are mutable cells, so gesture state written in one onTouch call is still there
 * in the next.
 */
class TouchOverlayListener(
    val touchMoved: Ref.BooleanRef,
    val startX: Ref.FloatRef,
    val startY: Ref.FloatRef,
    val downTime: Ref.LongRef,
    val service: FloatingDcpOverlayService,
    val code: String
) : View.OnTouchListener {
    /**
     * Every branch returns true, so the whole gesture is consumed and later events of the same
     * gesture keep arriving here.
     */
    override fun onTouch(view: View?, event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchMoved.element = false
                    startX.element = event.rawX
                    startY.element = event.rawY
                    downTime.element = System.currentTimeMillis()
                    view?.isPressed = true
                    return true
                }

                MotionEvent.ACTION_MOVE -> {
                    val deltaX = abs(event.rawX - startX.element)
                    val deltaY = abs(event.rawY - startY.element)

                    // The tolerance comes from dpToPx(8). If that returns 16, a drift of 17 px
                    // along either axis marks the touch as moved.
                    val threshold = service.dpToPx(8)

                    // Once touchMoved is set, it stays true until the next DOWN, so sliding back
                    // to the start does not restore a tap.
                    if (
                        deltaX > threshold ||
                        deltaY > threshold
                    ) {
                        touchMoved.element = true
                    }

                    return true
                }

                MotionEvent.ACTION_CANCEL -> {
                    // A cancelled gesture only clears the pressed state and never triggers an
                    // action.
                    view?.isPressed = false
                    return true
                }

                MotionEvent.ACTION_UP -> {
                    view?.isPressed = false

                    val elapsed = System.currentTimeMillis() - downTime.element

                    // A press held 900 ms or longer is ignored, while a still tap released at 899
                    // ms proceeds.
                    if (touchMoved.element || elapsed >= 900L) {
                        return true
                    }

                    Log.d(
                        "PulsoDcpOverlay",
                        "handleNativeOptionSelection recebido: code=$code transition=${service.recoveryRunning} locked=${service.locked}"
                    )

                    // While locked, no event is queued or recorded; the user gets a toast and a
                    // notification that opens the app.
                    if (service.locked) {
                        Toast.makeText(
                            service,
                            "Aplicação bloqueada ou offline. Abra a PULSO Smart Control para retomar o registo.",
                            Toast.LENGTH_LONG
                        ).show()

                        val notificationManager =
                            service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                        // Creating a channel that already exists is allowed, so this runs on every
                        // locked tap.
                        val channel = NotificationChannel(
                            "pulso_overlay_action_required_v2",
                            "PULSO Smart Control",
                            NotificationManager.IMPORTANCE_HIGH
                        ).apply {
                            description = "Avisos do botão flutuante quando a aplicação está bloqueada ou offline."
                        }

                        notificationManager.createNotificationChannel(channel)

                        // If the package has no launch intent, MainActivity is started directly.
                        val launchIntent =
                            service.packageManager.getLaunchIntentForPackage(service.packageName)
                                ?: Intent(service, MainActivity::class.java)

                        // NEW_TASK is required because the start comes from a service context,
                        // while CLEAR_TOP and SINGLE_TOP reuse an existing activity instance.
                        launchIntent.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                        )

                        // The fixed request code 9102 with FLAG_UPDATE_CURRENT reuses one
                        // PendingIntent. Notifying with the same id 9102 replaces an earlier
                        // warning instead of stacking a new one.
                        val pendingIntent = PendingIntent.getActivity(
                            service,
                            9102,
                            launchIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )

                        val notification = Notification.Builder(
                            service,
                            "pulso_overlay_action_required_v2"
                        )
                            .setSmallIcon(android.R.drawable.ic_dialog_info)
                            .setContentTitle("PULSO Smart Control precisa de atenção")
                            .setContentText("Abra a aplicação para retomar o registo operacional.")
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .build()

                        // Posting can throw SecurityException when notification permission is
                        // missing, in which case a toast asks the user to enable it.
                        try {
                            notificationManager.notify(9102, notification)
                        } catch (_: SecurityException) {
                            Toast.makeText(
                                service,
                                "Ative as notificações da PULSO Smart Control nas definições do Android.",
                                Toast.LENGTH_LONG
                            ).show()
                        }

                        return true
                    }

                    // The panel is hidden before the code is checked, so even an unrecognised code
                    // closes it.
                    service.optionsPanel.visibility = View.GONE

                    val activity = FloatingDcpOverlayService.normalizeActivity(code)

                    if (activity == "NONE") {
                        return true
                    }

                    val nowMillis = System.currentTimeMillis()

                    val clientEventId = FloatingDcpOverlayService.createClientEventId(activity, nowMillis, "android_overlay")

                    // Returns true when the event is in the queue, either appended now (the result
                    // is whatever savePendingQueue returns) or already present with the same
                    // activity and time. An existing entry with the same id but different data
                    // returns false.
                    fun updateLocalQueue(): Boolean {
                        val normalizedActivity = FloatingDcpOverlayService.normalizeActivity(activity)

                        if (normalizedActivity == "NONE" || nowMillis <= 0L || clientEventId.isBlank()) {
                            return false
                        }

                        val queue = service.loadPendingQueue()

                        val existingEvent = queue.firstOrNull {
                            it.clientEventId == clientEventId
                        }

                        return if (existingEvent == null) {
                            queue.add(
                                PendingOverlayEvent(
                                    normalizedActivity,
                                    nowMillis,
                                    "android_overlay",
                                    clientEventId
                                )
                            )

                            service.savePendingQueue(queue)
                        } else {
                            existingEvent.activity == normalizedActivity &&
                                    existingEvent.startedAtMillis == nowMillis
                        }
                    }

                    // Local persistence comes first, so if it fails, the recorded transition, the
                    // current activity, the Flutter preferences and the button all stay unchanged.
                    val wasPersistedLocally = updateLocalQueue()

                    if (!wasPersistedLocally) {
                        Log.e(
                            "PulsoDcpOverlay",
                            "Falha ao gravar localmente o evento: $clientEventId"
                        )

                        Toast.makeText(
                            service,
                            "Não foi possível guardar esta alteração. Tente novamente.",
                            Toast.LENGTH_LONG
                        ).show()

                        return true
                    }

                    service.recordTransition(activity, nowMillis, "android_overlay", clientEventId)
                    service.saveCurrentActivity(activity)

                    val dcpStatus = FloatingDcpOverlayService.activityToKey(activity)
                    // startedAt comes from nowMillis while changedAt is read separately, so the
                    // two can differ by a few milliseconds.
                    val startedAt = Instant.ofEpochMilli(nowMillis).toString()
                    val changedAt = Instant.now().toString()

                    // The keys use the "flutter." prefix under which the Flutter
                    // shared_preferences plugin stores values. pending_sync is set to true, and
                    // commit() writes synchronously before the button update and delivery attempt.
                    service.getSharedPreferences(
                        "FlutterSharedPreferences",
                        Context.MODE_PRIVATE
                    ).edit()
                        .putString("flutter.pulso_current_activity", dcpStatus)
                        .putString("flutter.pulso_current_activity_started_at", startedAt)
                        .putString(
                            "flutter.pulso_current_activity_source",
                            "android_overlay_native"
                        )
                        .putBoolean("flutter.pulso_current_activity_pending_sync", true)
                        .putString("flutter.pulso_current_activity_changed_at", changedAt)
                        .putString("flutter.pulso_current_activity_client_event_id", clientEventId)
                        .commit()

                    service.updateMainButton(activity)

                    // The same three codes map to the names ActivityStartTask sends to the RPC
                    // endpoint.
                    val flutterEvent = when (activity) {
                        "C" -> "trip"
                        "P" -> "pause"
                        "D" -> "available"
                        else -> null
                    }

                    // Live delivery needs a non-null, ready MainActivity event sink. A thrown
                    // exception is logged and the queued event is kept.
                    val deliveredToFlutter =
                        if (
                            flutterEvent != null &&
                            MainActivity.eventSink != null &&
                            MainActivity.ready
                        ) {
                            try {
                                MainActivity.eventSink?.deliver(flutterEvent)
                                Log.d(
                                    "PulsoDcpOverlay",
                                    "Evento persistido e entregue ao Flutter: $flutterEvent id=$clientEventId"
                                )
                                true
                            } catch (e: Exception) {
                                Log.w("PulsoDcpOverlay", "Falha na entrega ao Flutter. Evento preservado.", e)
                                false
                            }
                        } else {
                            false
                        }

                    // When live delivery fails or is skipped, the service pushes pending events
                    // itself, unless a recovery run is already in progress.
                    if (!deliveredToFlutter && !service.recoveryRunning) {
                        service.syncNextPending()
                    }

                    return true
                }
            }

            // Any other action, such as a pointer event, is also consumed.
            return true
        }
}
