/*
 * Note start and stop events with their position, load progress and failure, and headset changes,
 * most tagged with mid and version.
 */
package callback;

import com.belraria.midi.lib.MidiNote;

/**
 * MidiSoundPlayer's load and note events.
 */
public interface PlaybackListener {
    void onNoteStart(int mid, int version, int pos, MidiNote note);

    void onNoteStop(int mid, int version, int pos, MidiNote note);

    void onHeadsetStatus();

    void onLoadFail(String failTids);

    void onLoadProgress(int mid, int version, int progress);
}
