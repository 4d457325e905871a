package com.belraria.midi.lib;

import java.util.List;

/**
 * Stand-in for the maker's MIDI data library: a song, as Gson reads it from the song JSON:
 * {"time": {"tempo", "quarter"}, "tracks": [...]}.
 */
public class CustomMidiBean {
    private MidiTime time;
    private List<MidiTrack> tracks;

    public MidiTime getTime() {
        return time;
    }

    public List<MidiTrack> getTracks() {
        return tracks;
    }

    /**
     * tempo is the length of a quarter note in microseconds, quarter its length in ticks.
     */
    public static class MidiTime {
        private long tempo;
        private int quarter;

        public long getTempo() {
            return tempo;
        }

        public int getQuarter() {
            return quarter;
        }
    }
}
