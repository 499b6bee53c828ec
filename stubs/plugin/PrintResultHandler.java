// Stand-in for a printing plugin's result handler, handed in by the plugin's caller.
package plugin;

import printing.PrintJobTracker;

public interface PrintResultHandler {
    void onPrintResult(PrintJobTracker tracker, boolean completed, String error);
}
