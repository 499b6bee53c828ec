// Stand-in for a source that offers one task to be enqueued.
package source;

public final class TaskSource {
    public final Runnable task;

    public TaskSource(Runnable task) {
        this.task = task;
    }
}
