package io.flutter.plugin.common;

/**
 * Stand-in for Flutter's Android embedding (the Flutter engine host is not served):
 * a method name and its arguments as Java objects.
 */
public class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T arguments() {
        return (T) arguments;
    }
}
