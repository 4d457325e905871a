package plugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

/**
 * Registered by MainActivity; it has no channel of its own yet.
 */
public class NativePlugin implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }
}
