// Stand-in for a text target that a loaded typeface is applied to: the text view it wraps.
package text;

import android.graphics.Typeface;
import android.widget.TextView;

public final class TypefaceTarget {
    private final TextView textView;

    public TypefaceTarget(TextView textView) {
        this.textView = textView;
    }

    public void applyTypeface(Typeface typeface) {
        textView.setTypeface(typeface);
    }
}
