package androidx.core.view;

import android.view.View;

/**
 * Stand-in for androidx.core's ViewPropertyAnimatorListenerAdapter, which is not served as a jar:
 * a listener that does nothing, for overriding the calls one needs.
 */
public class ViewPropertyAnimatorListenerAdapter implements ViewPropertyAnimatorListener {
    @Override
    public void onAnimationStart(View view) {
    }

    @Override
    public void onAnimationEnd(View view) {
    }
}
