/*
 * DecodeManager.decode calls onSuccess once the WAV is written, or onFailure when any exception is
 * caught.
 */
package callback;

public interface DecodeCallback {
    void onSuccess();

    void onFailure();
}
