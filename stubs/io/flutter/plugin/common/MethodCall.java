// Stand-in for Flutter's MethodCall (one call from the Dart side): the method's name and its
// arguments by key.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    /**
     * A private map here; Flutter's MethodCall exposes arguments as a public Object field.
     */
    private final Map<String, ?> arguments;

    public MethodCall(String method, Map<String, ?> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments == null ? null : (T) arguments.get(key);
    }
}
