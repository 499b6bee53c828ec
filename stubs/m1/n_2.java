// Stand-in for Flutter's MethodChannel.MethodCallHandler under the name the first commit uses.
package m1;

import l1.j;
import l1.q_2;

public interface n_2 {
    void k(q_2 call, j result);
}
