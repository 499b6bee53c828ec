// Stand-in for Flutter's MethodChannel types that the app uses: the handler of calls on a channel
// and the reply to one call. stubs/flutter/FlutterMessenger.java routes the calls.
package io.flutter.plugin.common;

public final class MethodChannel {
    /**
     * Not constructible here; Flutter's MethodChannel is built from a messenger and a channel
     * name.
     */
    private MethodChannel() {
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
