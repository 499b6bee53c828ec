// Stand-in for the Kotlin runtime's Unit under the name the Java files use; it is kotlin-stdlib's Unit.
package results;

import kotlin.Unit;

public final class NoResult {
    public static final Unit INSTANCE = Unit.INSTANCE;

    private NoResult() {
    }
}
