// Stand-in for AndroidX's RecyclerView: the first commit only uses its type (a prefetch task's view).
package androidx.recyclerview.widget;

public class RecyclerView {
}
