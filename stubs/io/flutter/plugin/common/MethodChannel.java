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
     * Makes the call that Dart would make on this channel; nothing happens while no handler is set.
     */
    public void invokeMethod(String method, Object arguments) {
        MethodCallHandler handler = (MethodCallHandler) messenger.getMessageHandler(name);
        if (handler != null) {
            handler.onMethodCall(new MethodCall(method, arguments), new Result() {
            });
        }
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
    }
}
