// Stand-in for a delegate task: running it carries its request out for its owner.
package delegate;

import work.TaskOwner;

public final class DelegateTask implements Runnable {
    private final DelegateRequest request;
    private final TaskOwner owner;

    public DelegateTask(DelegateRequest request, TaskOwner owner) {
        this.request = request;
        this.owner = owner;
    }

    @Override
    public void run() {
        request.carryOut(owner);
    }
}
