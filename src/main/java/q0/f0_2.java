package q0;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Interpolator;

/**
 * One view's animator, on View.animate().
 */
public class f0_2 {
    private final View view;
    private final ViewPropertyAnimator animator;

    public f0_2(View view) {
        this.view = view;
        this.animator = view.animate();
    }

    public f0_2 f(long duration) {
        animator.setDuration(duration);
        return this;
    }

    public f0_2 g(Interpolator interpolator) {
        animator.setInterpolator(interpolator);
        return this;
    }

    public f0_2 h(g0_2 listener) {
        animator.setListener(listener == null ? null : new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                listener.c(view);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.b(view);
            }
        });
        return this;
    }

    public f0_2 j(long delay) {
        animator.setStartDelay(delay);
        return this;
    }

    public long d() {
        return animator.getDuration();
    }

    public void l() {
        animator.start();
    }

    public void c() {
        animator.cancel();
    }
}
