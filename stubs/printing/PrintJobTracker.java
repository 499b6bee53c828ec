// Stand-in for a printing plugin's job tracker: the job polled by UiActionRunnable and the handler
// that hears its result.
package printing;

import android.print.PrintJob;

import plugin.PrintResultHandler;

public final class PrintJobTracker {
    public final PrintResultHandler callback;
    public final PrintJob printJob;

    public PrintJobTracker(PrintResultHandler callback, PrintJob printJob) {
        this.callback = callback;
        this.printJob = printJob;
    }
}
