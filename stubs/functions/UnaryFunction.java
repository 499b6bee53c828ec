// Stand-in for the Kotlin runtime's one-argument function type under the name the Java files use:
// kotlin-stdlib's Function1, so Kotlin callers can call it as callback(value).
package functions;

import kotlin.jvm.functions.Function1;

public interface UnaryFunction extends Function1<Object, Object> {
}
