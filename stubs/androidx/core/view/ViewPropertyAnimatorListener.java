package androidx.core.view;

import android.view.View;

/**
 * Stand-in for androidx.core's ViewPropertyAnimatorListener, which is not served as a jar: hears
 * one view's animation start and end.
 */
public interface ViewPropertyAnimatorListener {
    void onAnimationStart(View view);

    void onAnimationEnd(View view);
}
