package com.belraria.midi.lib;

import java.util.List;

/**
 * Stand-in for the maker's MIDI data library: one track of a song: {"gamInstrument", "notes": [...]}.
 */
public class MidiTrack {
    private int gamInstrument;
    private List<MidiNote> notes;

    public int getGamInstrument() {
        return gamInstrument;
    }

    public List<MidiNote> getNotes() {
        return notes;
    }
}
