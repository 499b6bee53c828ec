/*
 * Wraps another comparator and breaks its ties by comparing the clientEventId strings of two
 * PendingOverlayEvent objects. Events with equal start times then still get a fixed order. Both
 * branches of kind run the same comparison.
 */
package app.overlay;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class TieBreakComparator implements Comparator {
    public final Comparator delegate;
    public final int kind;

    public TieBreakComparator(Comparator comparator, int kind) {
        this.kind = kind;
        this.delegate = comparator;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object other) {
        switch (this.kind) {
            case 0:
                int result = this.delegate.compare(obj, other);
                // For example, equal start times with ids "a1" and "b2" give a delegate result of
                // 0, and compareValues then returns a negative value, so "a1" sorts first.
                return result == 0 ? ComparisonsKt.compareValues(((PendingOverlayEvent) obj).clientEventId, ((PendingOverlayEvent) other).clientEventId) : result;
            default:
                int defaultResult = this.delegate.compare(obj, other);
                return defaultResult == 0 ? ComparisonsKt.compareValues(((PendingOverlayEvent) obj).clientEventId, ((PendingOverlayEvent) other).clientEventId) : defaultResult;
        }
    }
}
