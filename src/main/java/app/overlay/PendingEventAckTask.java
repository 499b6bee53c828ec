/*
 * Handles, on the UI thread, the outcome of a remote send of one pending overlay event;
 * RemoteAckCallback posts it there. If the send was not confirmed, the event stays queued and only
 * the main button may be refreshed. If it was confirmed, the event is left in place when
 * MainActivity.flutterAckEnabled is set. Otherwise it is removed from the pending queue, the
 * button is refreshed and the event is marked synced if its activity is still current, and queue
 * processing restarts when events remain. recoveryRunning is cleared in finally on every path,
 * including exceptions.
 */
package app.overlay;

import com.protvde.smartcontrol.FloatingDcpOverlayService;
import com.protvde.smartcontrol.MainActivity;

public final class PendingEventAckTask implements Runnable {
    public final boolean confirmed;
    public final PendingOverlayEvent event;
    public final FloatingDcpOverlayService service;

    public PendingEventAckTask(boolean confirmed, PendingOverlayEvent pendingOverlayEvent, FloatingDcpOverlayService floatingDcpOverlayService) {
        this.confirmed = confirmed;
        this.event = pendingOverlayEvent;
        this.service = floatingDcpOverlayService;
    }

    @Override // java.lang.Runnable
    public final void run() {
        boolean hasPending;
        PendingOverlayEvent pendingOverlayEvent = this.event;
        FloatingDcpOverlayService floatingDcpOverlayService = this.service;
        try {
            if (!this.confirmed) {
                // The button is refreshed only when the event's normalized activity equals the
                // stored current activity (default "NONE") and canApplyActivity accepts its start
                // time.
                String currentActivity = FloatingDcpOverlayService.normalizeActivity(floatingDcpOverlayService.getOverlayPrefs().getString("current_activity", "NONE"));
                String eventActivity = FloatingDcpOverlayService.normalizeActivity(pendingOverlayEvent.activity);
                if (eventActivity.equals(currentActivity) && floatingDcpOverlayService.canApplyActivity(pendingOverlayEvent.activity, pendingOverlayEvent.startedAtMillis)) {
                    floatingDcpOverlayService.updateMainButton(eventActivity);
                }
                android.util.Log.w("PulsoDcpOverlay", "Evento mantido para nova tentativa: " + pendingOverlayEvent.clientEventId);
                return;
            }
            // When this flag is set, the confirmed event is not removed here; removal is left to a
            // separate acknowledgement.
            if (MainActivity.flutterAckEnabled) {
                android.util.Log.d("PulsoDcpOverlay", "Confirmação remota preservada para ACK do Flutter: " + pendingOverlayEvent.clientEventId);
                return;
            }
            // If local removal fails, the failure is logged and the method returns before
            // hasPending is set, so the queue is not reprocessed from here.
            if (!floatingDcpOverlayService.removePending(pendingOverlayEvent.clientEventId)) {
                android.util.Log.e("PulsoDcpOverlay", "Servidor confirmou, mas o evento não pôde ser removido localmente: " + pendingOverlayEvent.clientEventId);
                return;
            }
            String currentActivity = FloatingDcpOverlayService.normalizeActivity(floatingDcpOverlayService.getOverlayPrefs().getString("current_activity", "NONE"));
            String eventActivity = FloatingDcpOverlayService.normalizeActivity(pendingOverlayEvent.activity);
            if (eventActivity.equals(currentActivity) && floatingDcpOverlayService.canApplyActivity(pendingOverlayEvent.activity, pendingOverlayEvent.startedAtMillis)) {
                floatingDcpOverlayService.updateMainButton(eventActivity);
                floatingDcpOverlayService.markSynced(pendingOverlayEvent.activity, pendingOverlayEvent.startedAtMillis);
            }
            // Processing restarts only while at least one pending event is still stored.
            hasPending = true;
            if (floatingDcpOverlayService.loadPendingQueue().isEmpty()) {
                hasPending = false;
            }
        } finally {
            floatingDcpOverlayService.recoveryRunning = false;
        }
        // This runs after finally has cleared recoveryRunning, so processPendingQueue starts with
        // the flag already false.
        if (hasPending) {
            floatingDcpOverlayService.processPendingQueue();
        }
    }
}
