// Stand-in for the Flutter engine's messenger (method and event channels): the app registers its
// handlers by channel name, and the Dart side (a test, the start example) calls them and listens
// for events through it.
package flutter;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class FlutterMessenger {
    /** What the Dart side hands in to receive events. */
    public interface EventSink {
        void deliver(String event);
    }

    /** The app's side of an event channel. */
    public interface StreamHandler {
        void onListen(EventSink sink);

        void onCancel();
    }

    private static final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private static final Map<String, StreamHandler> streamHandlers = new HashMap<>();

    private FlutterMessenger() {
    }

    public static void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        methodHandlers.put(channel, handler);
    }

    public static void setStreamHandler(String channel, StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    /** A call from the Dart side; a channel with no handler answers not implemented. */
    public static void invokeMethod(String channel, String method, Map<String, ?> arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
    }

    public static void listen(String channel, EventSink sink) {
        StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onListen(sink);
        }
    }

    public static void cancel(String channel) {
        StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onCancel();
        }
    }
}
