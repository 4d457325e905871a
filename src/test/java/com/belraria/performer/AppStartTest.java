/*
 * Launches MainActivity under Robolectric and checks that its player plugin answers on the
 * flutter_player method channel and sends events on flutter_player/event. One test proves that a
 * call arrives by the events it causes. The other test checks that a known method replies success
 * and that an unknown method replies notImplemented.
 */
package com.belraria.performer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import example.StartApp;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void mainActivityStartsWithThePlayerPluginOnItsChannel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup() must leave the companion holding this very activity.
        assertSame(activity, MainActivity.companion.getActivity());
        List<Object> events = new ArrayList<>();
        StartApp.listen(activity, events::add);
        // A whole-song call with no song fails at once, so its events show that the call arrived.
        StartApp.call(activity, "autoPlayWholeMultiTimbre", Collections.singletonMap("isPlayedRecord", true));
        // Exactly two events are expected: the failure, then the prepared status, spelled
        // "prepered" as the plugin sends it.
        assertEquals(2, events.size());
        assertEquals("fail", ((Map<?, ?>) events.get(0)).get("status"));
        assertEquals("prepered", ((Map<?, ?>) events.get(1)).get("status"));
    }

    @Test
    public void everyCallOnTheChannelIsAnswered() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> replies = new ArrayList<>();
        // Replies are recorded by kind only; their values are not checked.
        MethodChannel.Result result = new MethodChannel.Result() {
            @Override
            public void success(Object reply) {
                replies.add("success");
            }

            @Override
            public void notImplemented() {
                replies.add("notImplemented");
            }
        };
        // A new channel with the same messenger and name reaches the handler that MainActivity
        // registered.
        MethodChannel channel = new MethodChannel(activity.getFlutterEngine().getDartExecutor(), "flutter_player");
        channel.invokeMethod("stopMultiTimbre", new HashMap<>(), result);
        channel.invokeMethod("noSuchMethod", new HashMap<>(), result);
        assertEquals(List.of("success", "notImplemented"), replies);
    }
}
