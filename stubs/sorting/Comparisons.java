// Stand-in for the Kotlin runtime's compareValues under the name the Java files use; it hands on to
// kotlin-stdlib (nulls first, else natural order).
package sorting;

import kotlin.comparisons.ComparisonsKt;

public final class Comparisons {
    private Comparisons() {
    }

    public static <T extends Comparable<?>> int compareValues(T first, T second) {
        return ComparisonsKt.compareValues(first, second);
    }
}
