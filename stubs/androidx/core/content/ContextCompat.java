// Stand-in for AndroidX core's ContextCompat: the permission check, through the platform's own
// call.
package androidx.core.content;

import android.content.Context;

public final class ContextCompat {
    private ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
