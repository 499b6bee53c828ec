/*
 * Sorts several unrelated element types by a mode fixed at construction. It orders pending overlay
 * events, and string-keyed maps, by ascending start time, and orders prefetch tasks by whether
 * they have a view, then immediacy, priority and distance. Each compare call casts both arguments
 * to the type its kind expects, so a comparator built for one kind must only be given that kind's
 * elements, or the cast throws ClassCastException.
 */
package app.overlay;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Comparator;
import java.util.HashMap;

import kotlin.comparisons.ComparisonsKt;
import prefetch.PrefetchTask;

public final class EventComparator implements Comparator {
    /**
     * Selects the ordering: 0 and 1 compare PendingOverlayEvent start times, 2 compares HashMap
     * entries by their "startedAtMillis" value, and any other value compares PrefetchTask objects.
     */
    public final int kind;

    public EventComparator(int kind) {
        this.kind = kind;
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        switch (this.kind) {
            case 0:
                // compareValues gives ascending order, so the earliest-started event sorts first.
                return ComparisonsKt.compareValues(((PendingOverlayEvent) first).startedAtMillis, ((PendingOverlayEvent) second).startedAtMillis);
            case 1:
                return ComparisonsKt.compareValues(((PendingOverlayEvent) first).startedAtMillis, ((PendingOverlayEvent) second).startedAtMillis);
            case 2: {
                // Map entries without a Long start time sort as if started at 0
                Object firstValue = ((HashMap) first).get("startedAtMillis");
                Long firstTime = firstValue instanceof Long ? (Long) firstValue : null;
                long firstMillis = firstTime != null ? firstTime.longValue() : 0L;
                Object secondValue = ((HashMap) second).get("startedAtMillis");
                Long secondTime = secondValue instanceof Long ? (Long) secondValue : null;
                return ComparisonsKt.compareValues(firstMillis, secondTime != null ? secondTime.longValue() : 0L);
            }
            default: {
                PrefetchTask firstTask = (PrefetchTask) first;
                PrefetchTask secondTask = (PrefetchTask) second;
                RecyclerView firstView = firstTask.recyclerView;
                // Tasks without a view go last, then immediate ones first
                if ((firstView == null) != (secondTask.recyclerView == null)) {
                    if (firstView == null) {
                        return 1;
                    }
                    return -1;
                }
                boolean immediate = firstTask.immediate;
                if (immediate == secondTask.immediate) {
                    // The reversed subtraction puts higher priority first: priorities 5 and 2 give
                    // 2 - 5 = -3, so the priority-5 task sorts ahead; on equal priority, the
                    // smaller distance sorts first.
                    int priorityDelta = secondTask.priority - firstTask.priority;
                    if (priorityDelta != 0) {
                        return priorityDelta;
                    }
                    return firstTask.distance - secondTask.distance;
                }
                if (!immediate) {
                    return 1;
                }
                return -1;
            }
        }
    }
}
