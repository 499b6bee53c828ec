// Stand-in for AndroidX core's compat permission calls under the name the first commit uses:
// E asks for runtime permissions and k checks one, through the platform's own calls.
package q;

import android.app.Activity;
import android.content.Context;

public final class r {
    private r() {
    }

    public static void E(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static int k(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
