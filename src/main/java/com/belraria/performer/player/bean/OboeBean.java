/*
 * Captures every argument of a tone load so the load can be run once the running one ends. All
 * fields are final and set only by the constructor, but the map and the list are stored by
 * reference, so later changes made through the caller's own references still show through.
 */
package com.belraria.performer.player.bean;

import java.util.List;
import java.util.Map;

/**
 * A tone load request queued while another load runs.
 */
public class OboeBean {
    private final int mid;
    private final int version;
    private final String midiJson;
    private final Map<Integer, List<Integer>> noteMap;
    private final List<ChosenTone> chosenToneList;
    /**
     * Passed on unchanged when the queued load runs.
     */
    private final boolean reload;

    public OboeBean(int mid, int version, String midiJson, Map<Integer, List<Integer>> noteMap,
                    List<ChosenTone> chosenToneList, boolean reload) {
        this.mid = mid;
        this.version = version;
        this.midiJson = midiJson;
        this.noteMap = noteMap;
        this.chosenToneList = chosenToneList;
        this.reload = reload;
    }

    public int getMid() {
        return mid;
    }

    public int getVersion() {
        return version;
    }

    public String getMidiJson() {
        return midiJson;
    }

    public Map<Integer, List<Integer>> getNoteMap() {
        return noteMap;
    }

    public List<ChosenTone> getChosenToneList() {
        return chosenToneList;
    }

    public boolean isReload() {
        return reload;
    }
}
