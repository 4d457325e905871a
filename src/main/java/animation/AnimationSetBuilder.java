package animation;

import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;

import q0.f0_2;
import q0.g0_2;
import q0.h0_2;

/**
 * Collects animators and starts them together; setters and with() are ignored while started is
 * true.
 */
public class AnimationSetBuilder {
    public boolean started;
    public Interpolator interpolator;
    /**
     * -1 means no duration was set; start() applies only values of 0 or more.
     */
    public long duration = (long) -1;
    public g0_2 listener;
    // Reports the first start and the last end of all animators to the listener
    public final h0_2 adapterListener = new h0_2() {
        public int endCount = 0;
        public boolean startNotified = false;

        @Override
        public void b(View animator) {
            // Counts one call per animator; when the count reaches the size of animators,
            // listener.b(null) fires once and the set resets.
            int i = this.endCount + 1;
            this.endCount = i;
            if (i == AnimationSetBuilder.this.animators.size()) {
                if (AnimationSetBuilder.this.listener != null) {
                    AnimationSetBuilder.this.listener.b(null);
                }
                reset();
            }
        }

        // Clearing both counters and started lets the same set be started and reported again.
        public void reset() {
            this.endCount = 0;
            this.startNotified = false;
            AnimationSetBuilder.this.markStopped();
        }

        @Override
        public void c(View animator) {
            // Only the first c call of a run reaches the listener until reset() clears the flag.
            if (!this.startNotified) {
                this.startNotified = true;
                if (AnimationSetBuilder.this.listener != null) {
                    AnimationSetBuilder.this.listener.c(null);
                }
            }
        }
    };
    public final ArrayList<f0_2> animators = new ArrayList();

    public void markStopped() {
        this.started = false;
    }

    public AnimationSetBuilder with(f0_2 animator) {
        if (!this.started) {
            this.animators.add(animator);
        }
        return this;
    }

    public AnimationSetBuilder playAfter(f0_2 playFirst, f0_2 playAfter) {
        // Both animators join the list, so both count toward the total the adapter waits for.
        this.animators.add(playFirst);
        playAfter.j(playFirst.d());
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

    public AnimationSetBuilder setListener(g0_2 listener) {
        if (!this.started) {
            this.listener = listener;
        }
        return this;
    }

    public void start() {
        if (!this.started) {
            for (f0_2 animator : this.animators) {
                if (this.duration >= 0) {
                    animator.f(this.duration);
                }
                if (this.interpolator != null) {
                    animator.g(this.interpolator);
                }
                // Without a listener the adapter is not attached, so started is cleared only by
                // cancel().
                if (this.listener != null) {
                    animator.h(this.adapterListener);
                }
                animator.l();
            }
            this.started = true;
        }
    }

    public void cancel() {
        if (this.started) {
            for (f0_2 animator : this.animators) {
                animator.c();
            }
            this.started = false;
        }
    }
}
