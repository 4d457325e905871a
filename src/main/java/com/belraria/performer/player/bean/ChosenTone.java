/*
 * Holds one track's tone choice as Dart sent it. Only chosenTid has a setter, so it is the one
 * field that can change after construction; the change is made in place, so every holder of the
 * same object sees the new tone.
 */
package com.belraria.performer.player.bean;

/**
 * The tone chosen for one track, as Dart sends it: {trackIndex, chosenTid, enable, version}.
 */
public class ChosenTone {
    private int trackIndex;
    private int chosenTid;
    private boolean enable;
    private int version;

    public ChosenTone(int trackIndex, int chosenTid, boolean enable, int version) {
        this.trackIndex = trackIndex;
        this.chosenTid = chosenTid;
        this.enable = enable;
        this.version = version;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public int getChosenTid() {
        return chosenTid;
    }

    public void setChosenTid(int chosenTid) {
        this.chosenTid = chosenTid;
    }

    public boolean getEnable() {
        return enable;
    }

    public int getVersion() {
        return version;
    }
}
