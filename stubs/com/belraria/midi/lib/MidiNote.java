package com.belraria.midi.lib;

/**
 * Stand-in for the maker's MIDI data library: one note, times in ticks. volume is 1.0 unless the JSON gives one.
 */
public class MidiNote {
    private int startTime;
    private int duration;
    private int number;
    private int velocity;
    private int instrument;
    private int gamInstrument;
    private int track;
    private float volume = 1.0f;

    public int getStartTime() {
        return startTime;
    }

    public int getDuration() {
        return duration;
    }

    public int getEndTime() {
        return startTime + duration;
    }

    public int getNumber() {
        return number;
    }

    public int getVelocity() {
        return velocity;
    }

    public int getInstrument() {
        return instrument;
    }

    public void setInstrument(int instrument) {
        this.instrument = instrument;
    }

    public int getGamInstrument() {
        return gamInstrument;
    }

    public int getTrack() {
        return track;
    }

    public void setTrack(int track) {
        this.track = track;
    }

    public float getVolume() {
        return volume;
    }
}
