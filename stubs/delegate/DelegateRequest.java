// Stand-in for a request that a delegate task carries out for its owner.
package delegate;

import work.TaskOwner;

public interface DelegateRequest {
    void carryOut(TaskOwner owner);
}
