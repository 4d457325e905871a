package io.flutter.embedding.engine.plugins.activity;

/**
 * Stand-in for Flutter's Android embedding (the Flutter engine host is not served):
 * a plugin that hears the host activity come and go.
 */
public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
