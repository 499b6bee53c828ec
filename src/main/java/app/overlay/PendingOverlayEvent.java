/*
 * Immutable value for one overlay activity change waiting to be sent or acknowledged: activity
 * name, start time in milliseconds, source label and client event id. equals compares all four
 * fields with null-aware Intrinsics.areEqual, and hashCode combines the same four.
 */
package app.overlay;

import kotlin.jvm.internal.Intrinsics;

public final class PendingOverlayEvent {
    public final String activity;
    public final String clientEventId;
    public final String source;
    public final long startedAtMillis;

    public PendingOverlayEvent(String activity, long startedAtMillis, String source, String clientEventId) {
        // Only clientEventId is checked here; it is the key used to remove the event from the
        // pending queue and the tie-breaker in TieBreakComparator.
        Intrinsics.checkNotNullParameter(clientEventId, "clientEventId");
        this.activity = activity;
        this.startedAtMillis = startedAtMillis;
        this.source = source;
        this.clientEventId = clientEventId;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PendingOverlayEvent)) {
            return false;
        }
        PendingOverlayEvent pendingOverlayEvent = (PendingOverlayEvent) obj;
        if (!Intrinsics.areEqual(this.activity, pendingOverlayEvent.activity)) {
            return false;
        }
        if (this.startedAtMillis != pendingOverlayEvent.startedAtMillis) {
            return false;
        }
        if (!Intrinsics.areEqual(this.source, pendingOverlayEvent.source)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.clientEventId, pendingOverlayEvent.clientEventId)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The fields are folded with multiplier 31 in the same order equals checks them, so equal
        // events produce equal hashes.
        int result = this.activity.hashCode() * 31;
        result = (Long.hashCode(this.startedAtMillis) + result) * 31;
        result = (this.source.hashCode() + result) * 31;
        return this.clientEventId.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "PendingOverlayActivity(activity=" + this.activity + ", startedAtMillis=" + this.startedAtMillis + ", source=" + this.source + ", clientEventId=" + this.clientEventId + ")";
    }
}
