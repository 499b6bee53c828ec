// Stand-in for RecyclerView's prefetch task, ordered by EventComparator's default kind.
package prefetch;

import androidx.recyclerview.widget.RecyclerView;

public final class PrefetchTask {
    public final RecyclerView recyclerView;
    public final boolean immediate;
    public final int priority;
    public final int distance;

    public PrefetchTask(RecyclerView recyclerView, boolean immediate, int priority, int distance) {
        this.recyclerView = recyclerView;
        this.immediate = immediate;
        this.priority = priority;
        this.distance = distance;
    }
}
