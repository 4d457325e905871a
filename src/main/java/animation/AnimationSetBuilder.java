/*
 * Groups several ViewPropertyAnimatorCompat animators so they start and cancel together, applying
 * one shared duration, interpolator and listener when start() runs. The setters and with() return
 * the builder for chaining and change nothing while the set is started. The anonymous adapter
 * turns each animator's own start and end events into one start and one end for the whole set,
 * then clears the started flag once every animator has ended.
 */
package animation;

import android.view.View;
import android.view.animation.Interpolator;

import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;

import java.util.ArrayList;

public class AnimationSetBuilder {
    /**
     * Set by start() and cleared by cancel() or by the adapter after the last end; while true,
     * with() and the setters leave the set unchanged.
     */
    public boolean started;
    public Interpolator interpolator;
    /**
     * -1 means no shared duration; start() applies any value of 0 or more and otherwise leaves
     * each animator's own duration.
     */
    public long duration = -1;
    public ViewPropertyAnimatorListener listener;
    // Reports the first start and the last end of all animators to the listener
    public final ViewPropertyAnimatorListenerAdapter adapterListener = new ViewPropertyAnimatorListenerAdapter() {
        public int endCount = 0;
        public boolean startNotified = false;

        @Override
        public void onAnimationEnd(View view) {
            // Counts one call per animator; when the count reaches the size of animators,
            // listener.onAnimationEnd(null) fires once and the set resets.
            this.endCount++;
            if (this.endCount == AnimationSetBuilder.this.animators.size()) {
                if (AnimationSetBuilder.this.listener != null) {
                    AnimationSetBuilder.this.listener.onAnimationEnd(null);
                }
                reset();
            }
        }

        // Called after the last end; clearing both fields lets the same set be started and
        // reported again.
        public void reset() {
            this.endCount = 0;
            this.startNotified = false;
            AnimationSetBuilder.this.markStopped();
        }

        @Override
        public void onAnimationStart(View view) {
            // Only the first start of a run reaches the listener until reset() clears the flag.
            if (!this.startNotified) {
                this.startNotified = true;
                if (AnimationSetBuilder.this.listener != null) {
                    AnimationSetBuilder.this.listener.onAnimationStart(null);
                }
            }
        }
    };
    /**
     * Its size is the number of end events the adapter waits for before it reports the set
     * finished.
     */
    public final ArrayList<ViewPropertyAnimatorCompat> animators = new ArrayList<>();

    public void markStopped() {
        this.started = false;
    }

    public AnimationSetBuilder with(ViewPropertyAnimatorCompat animator) {
        if (!this.started) {
            this.animators.add(animator);
        }
        return this;
    }

    /**
     * The second animator's delay is read from the first animator's duration at call time, so a
     * 300 ms first animator makes the second begin 300 ms after start(); a shared duration applied
     * later by start() changes both durations but not this delay.
     */
    public AnimationSetBuilder playAfter(ViewPropertyAnimatorCompat playFirst, ViewPropertyAnimatorCompat playAfter) {
        this.animators.add(playFirst);
        playAfter.setStartDelay(playFirst.getDuration());
        this.animators.add(playAfter);
        return this;
    }

    public AnimationSetBuilder setDuration(long duration) {
        if (!this.started) {
            this.duration = duration;
        }
        return this;
    }

    public AnimationSetBuilder setInterpolator(Interpolator interpolator) {
        if (!this.started) {
            this.interpolator = interpolator;
        }
        return this;
    }

    public AnimationSetBuilder setListener(ViewPropertyAnimatorListener listener) {
        if (!this.started) {
            this.listener = listener;
        }
        return this;
    }

    public void start() {
        if (!this.started) {
            for (ViewPropertyAnimatorCompat animator : this.animators) {
                if (this.duration >= 0) {
                    animator.setDuration(this.duration);
                }
                if (this.interpolator != null) {
                    animator.setInterpolator(this.interpolator);
                }
                // Without a listener the adapter is never attached, so nothing calls markStopped()
                // and the set stays started until cancel().
                if (this.listener != null) {
                    animator.setListener(this.adapterListener);
                }
                animator.start();
            }
            this.started = true;
        }
    }

    public void cancel() {
        if (this.started) {
            for (ViewPropertyAnimatorCompat animator : this.animators) {
                animator.cancel();
            }
            this.started = false;
        }
    }
}
