package io.flutter.plugin.common;

/**
 * Stand-in for Flutter's Android embedding (the Flutter engine host is not served):
 * a named channel whose handler the host side calls in Dart's place through invokeMethod.
 */
public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    /**
     * Makes the call that Dart would make on this channel, leaving its reply unread.
     */
    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, new Result() {
            @Override
            public void success(Object result) {
            }

            @Override
            public void notImplemented() {
            }
        });
    }

    /**
     * Makes the call that Dart would make on this channel; the handler replies to callback.
     * Nothing happens while no handler is set.
     */
    public void invokeMethod(String method, Object arguments, Result callback) {
        MethodCallHandler handler = (MethodCallHandler) messenger.getMessageHandler(name);
        if (handler != null) {
            handler.onMethodCall(new MethodCall(method, arguments), callback);
        }
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void notImplemented();
    }
}
