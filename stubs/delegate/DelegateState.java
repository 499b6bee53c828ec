// Stand-in for the delegate framework's shared state; UiActionRunnable reads its mode.
package delegate;

public final class DelegateState {
    public static int mode;

    private DelegateState() {
    }
}
