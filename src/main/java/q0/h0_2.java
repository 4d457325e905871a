package q0;

import android.view.View;

/**
 * A g0_2 that does nothing, for overriding the calls one needs.
 */
public class h0_2 implements g0_2 {
    @Override
    public void b(View view) {
    }

    @Override
    public void c(View view) {
    }
}
