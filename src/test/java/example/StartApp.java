package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belraria.performer.MainActivity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start. Robolectric launches MainActivity as Android would; this then does the Dart screen's
 * part: it copies -Dfiles=DIR into the app's files directory, listens on flutter_player/event,
 * makes each call of -Dcalls=FILE ([{"method", "arguments", "waitMs"}]) on flutter_player, lets
 * waitMs pass and prints each event as a JSON line; at the end it destroys the activity.
 * Run: mvn -q test -Dtest=StartApp [-Dfiles=DIR] [-Dcalls=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(in -> {
        String number = in.nextString();
        return number.matches("-?\\d+") ? (Number) Integer.valueOf(number) : (Number) Double.valueOf(number);
    }).create();

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        copyFiles(Paths.get(System.getProperty("files")), activity.getFilesDir().toPath());
        listen(activity, event -> System.out.println(GSON.toJson(event)));
        List<Map<String, Object>> calls = GSON.fromJson(Files.readString(Paths.get(System.getProperty("calls"))),
                new TypeToken<List<Map<String, Object>>>() {}.getType());
        for (Map<String, Object> call : calls) {
            call(activity, (String) call.get("method"), asDart(call.get("arguments")));
            pass(((Number) call.getOrDefault("waitMs", 0)).longValue());
        }
        controller.pause().stop().destroy();
    }

    public static void copyFiles(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target);
                }
            }
        }
    }

    /**
     * Maps and lists as Flutter's codec hands them to Java: HashMap and ArrayList. A song, which
     * Dart sends as a JSON string, may be given as an object.
     */
    static Object asDart(Object value) {
        if (value instanceof Map) {
            Map<Object, Object> map = new HashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> map.put(key,
                    key.toString().endsWith("Json") && !(item instanceof String) ? GSON.toJson(item) : asDart(item)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(item -> list.add(asDart(item)));
            return list;
        }
        return value;
    }

    public static void listen(MainActivity activity, EventChannel.EventSink sink) {
        new EventChannel(messenger(activity), "flutter_player/event").listen(sink);
    }

    public static void call(MainActivity activity, String method, String argumentsJson) {
        call(activity, method, asDart(GSON.fromJson(argumentsJson, Object.class)));
    }

    public static void call(MainActivity activity, String method, Object arguments) {
        new MethodChannel(messenger(activity), "flutter_player").invokeMethod(method, arguments);
    }

    /**
     * Lets ms pass in real time for worker threads and timers, and on the main looper's clock.
     */
    public static void pass(long ms) throws InterruptedException {
        long start = System.currentTimeMillis();
        long passed = 0;
        while (passed < ms) {
            Thread.sleep(Math.min(10, ms - passed));
            long now = Math.min(System.currentTimeMillis() - start, ms);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - passed));
            passed = now;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BinaryMessenger messenger(MainActivity activity) {
        return activity.getFlutterEngine().getDartExecutor();
    }
}
