/*
 * Packs several unrelated main-thread actions into one Runnable: kind picks the action and casts
 * target and arg to the types that action needs. Kind 0 shows the overlay options panel after
 * OverlayDragListener has reordered it. Kinds 1 and 2 report print job outcomes to a
 * PrintResultHandler, 3 and 4 put work on a TaskQueue, and any other kind applies a Typeface. A
 * mismatched kind and argument type throws ClassCastException.
 */
package app.overlay;

import com.protvde.smartcontrol.FloatingDcpOverlayService;

import delegate.DelegateRequest;
import delegate.DelegateTask;
import kotlin.jvm.internal.Intrinsics;
import plugin.PrintResultHandler;
import printing.PrintJobTracker;
import source.TaskSource;
import text.TypefaceTarget;
import work.TaskOwner;
import work.TaskQueue;

public final class UiActionRunnable implements Runnable {
    public final Object arg;
    public final int kind;
    public final Object target;

    public UiActionRunnable(Object target, int kind, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        Object arg = this.arg;
        Object target = this.target;
        // Only kind 2 reads this; it starts true and is cleared when the print job is missing or
        // not completed.
        boolean completed = true;
        switch (kind) {
            case 0:
                FloatingDcpOverlayService floatingDcpOverlayService = (FloatingDcpOverlayService) target;
                android.view.WindowManager.LayoutParams layoutParams = (android.view.WindowManager.LayoutParams) arg;
                android.widget.LinearLayout linearLayout = floatingDcpOverlayService.optionsPanel;
                if (linearLayout == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("optionsPanel");
                    throw null;
                }
                // The panel becomes visible only here, after the reorder done in
                // OverlayDragListener. The layout requests and updateViewLayout then have the
                // overlay window measured again with the panel shown.
                linearLayout.setVisibility(android.view.View.VISIBLE);
                android.view.ViewGroup viewGroup = floatingDcpOverlayService.rootLayout;
                if (viewGroup == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("rootLayout");
                    throw null;
                }
                viewGroup.requestLayout();
                android.view.View view = floatingDcpOverlayService.overlayView;
                if (view != null) {
                    view.requestLayout();
                }
                android.view.ViewManager viewManager = floatingDcpOverlayService.windowManager;
                if (viewManager != null) {
                    viewManager.updateViewLayout(floatingDcpOverlayService.overlayView, layoutParams);
                    break;
                }
                break;
            case 1:
                PrintJobTracker tracker = (PrintJobTracker) target;
                // A single-element array shared with the caller: each terminal state sets it to
                // false, while any other job state leaves it unchanged.
                boolean[] keepPolling = (boolean[]) arg;
                PrintResultHandler handler = tracker.callback;
                android.print.PrintJob printJob = tracker.printJob;
                int state;
                // A missing print job is treated as failed, so it is reported with the message
                // "Unable to print".
                if (printJob == null) {
                    state = android.print.PrintJobInfo.STATE_FAILED;
                } else {
                    state = printJob.getInfo().getState();
                }
                if (state == android.print.PrintJobInfo.STATE_COMPLETED) {
                    handler.onPrintResult(tracker, true, null);
                    keepPolling[0] = false;
                } else if (state == android.print.PrintJobInfo.STATE_CANCELED) {
                    handler.onPrintResult(tracker, false, null);
                    keepPolling[0] = false;
                } else if (state == android.print.PrintJobInfo.STATE_FAILED) {
                    handler.onPrintResult(tracker, false, "Unable to print");
                    keepPolling[0] = false;
                }
                break;
            case 2:
                PrintJobTracker failedTracker = (PrintJobTracker) target;
                PrintResultHandler failedHandler = failedTracker.callback;
                android.print.PrintJob failedJob = failedTracker.printJob;
                // Success is reported only if the job exists and isCompleted; the exception's
                // message is passed along in every case.
                if (failedJob == null || !failedJob.isCompleted()) {
                    completed = false;
                }
                failedHandler.onPrintResult(failedTracker, completed, ((Exception) arg).getMessage());
                break;
            case 3:
                TaskOwner owner = (TaskOwner) target;
                DelegateRequest request = (DelegateRequest) arg;
                TaskQueue queue = owner.queue;
                // Wraps the request together with its owner in a DelegateTask before queueing it
                // on the owner's own queue.
                queue.enqueue(new DelegateTask(request, owner));
                break;
            case 4:
                TaskSource source = (TaskSource) target;
                ((TaskQueue) arg).enqueue(source.task);
                break;
            default:
                ((TypefaceTarget) target).applyTypeface((android.graphics.Typeface) arg);
                break;
        }
    }
}
