// Stand-in for a task queue: it runs what is enqueued, one after another, in order; a task
// enqueued while another runs waits for it.
package work;

import java.util.ArrayDeque;

public final class TaskQueue {
    private final ArrayDeque<Runnable> pending = new ArrayDeque<>();
    private boolean running;

    public void enqueue(Runnable task) {
        pending.add(task);
        if (running) {
            return;
        }
        running = true;
        try {
            for (Runnable next = pending.poll(); next != null; next = pending.poll()) {
                next.run();
            }
        } finally {
            running = false;
        }
    }
}
