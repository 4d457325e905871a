package io.flutter.plugin.common;

/**
 * Stand-in for Flutter's Android embedding (the Flutter engine host is not served):
 * a named event stream to which the host side subscribes in Dart's place through listen.
 */
public class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    /**
     * Subscribes as Dart would: the stream handler set on this channel gets the sink.
     */
    public void listen(EventSink sink) {
        StreamHandler handler = (StreamHandler) messenger.getMessageHandler(name);
        if (handler != null) {
            handler.onListen(null, sink);
        }
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);
    }
}
