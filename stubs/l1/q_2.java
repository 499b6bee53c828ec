// Stand-in for Flutter's MethodCall (one call) under the name the first commit uses: h is the
// method's name and a(key) reads one argument from the call's map.
package l1;

import java.util.Map;

public final class q_2 {
    public final String h;
    private final Map<String, ?> arguments;

    public q_2(String method, Map<String, ?> arguments) {
        this.h = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T a(String key) {
        return arguments == null ? null : (T) arguments.get(key);
    }
}
