// Stand-in for the owner of a task queue, for whom delegate tasks are carried out.
package work;

public class TaskOwner {
    public final TaskQueue queue;

    public TaskOwner(TaskQueue queue) {
        this.queue = queue;
    }
}
