/*
 * Robolectric tests for AnimationSetBuilder that advance the main looper by hand to finish
 * animations. The first test checks that several view animators share one start and one end event,
 * take the settings given before start but not those given after, clear started when they end or
 * are cancelled, and can start again. The second test checks that playAfter delays the second
 * animator by the first's duration.
 */
package animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnimationSetBuilderTest {
    /**
     * Records the order of listener calls; it is compared whole, so any extra or repeated event
     * fails the test.
     */
    final List<String> heard = new ArrayList<>();
    final ViewPropertyAnimatorListener listener = new ViewPropertyAnimatorListener() {
        @Override
        public void onAnimationEnd(View view) {
            heard.add("end");
        }

        @Override
        public void onAnimationStart(View view) {
            heard.add("start");
        }
    };

    View view() {
        return new View(RuntimeEnvironment.getApplication());
    }

    @Test
    public void viewsAnimateTogetherWithOneStartAndOneEndAndCanStartAgain() {
        View first = view();
        View second = view();
        AnimationSetBuilder set = new AnimationSetBuilder().with(ViewCompat.animate(first)).with(ViewCompat.animate(second))
                .setDuration(100).setInterpolator(new LinearInterpolator()).setListener(listener);
        set.start();
        // This is set after start, so the assertion below expects the running duration to stay
        // 100.
        set.setDuration(500);
        assertEquals(Arrays.asList("start"), heard);
        assertEquals(100, second.animate().getDuration());
        assertTrue(second.animate().getInterpolator() instanceof LinearInterpolator);
        // Advancing the looper by the 100 ms duration lets both animators end; a single end in the
        // list means the set reports one end for all of them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Arrays.asList("start", "end"), heard);
        assertFalse(set.started);
        set.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Arrays.asList("start", "end", "start", "end"), heard);
        set.start();
        // Cancelling a running set must also clear started.
        set.cancel();
        assertFalse(set.started);
    }

    @Test
    public void playAfterDelaysTheSecondByTheFirstsDuration() {
        View second = view();
        ViewPropertyAnimatorCompat first = ViewCompat.animate(view()).setDuration(250);
        new AnimationSetBuilder().playAfter(first, ViewCompat.animate(second));
        assertEquals(250, second.animate().getStartDelay());
    }
}
