package app.midi.audio;

/**
 * Hears each step of a MidiMixer run.
 */
public interface MixListener {
    void onStatus(MidiMixer.MixEvent event, boolean isFail);
}
