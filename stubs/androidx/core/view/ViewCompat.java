package androidx.core.view;

import android.view.View;

/**
 * Stand-in for androidx.core's ViewCompat, which is not served as a jar: gives a view's animator.
 */
public final class ViewCompat {

    public static ViewPropertyAnimatorCompat animate(View view) {
        return new ViewPropertyAnimatorCompat(view);
    }
}
