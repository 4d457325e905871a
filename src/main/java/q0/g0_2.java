package q0;

import android.view.View;

/**
 * Hears one view's animation: c when it starts, b when it ends.
 */
public interface g0_2 {
    void b(View view);

    void c(View view);
}
