package app.midi.audio;

/**
 * Hears a mix's progress (state 0 running, 1 failed, 2 done) and a player's status strings.
 */
public interface CompositionListener {
    void onProgress(int state, float progress);

    void onStatus(String status, int value);
}
