/*
 * Drives FlutterPlayerPlugin's jobs through the flutter_player channel, as the Dart side would,
 * and checks both the events it sends and the streams of the engine behind its player. Each test
 * launches MainActivity with the example tones copied in. StartApp.pass lets both real time and
 * looper time run, so loads, notes and timers can finish. The tests cover loading and reloading
 * tones, playing notes, whole-song playback with seeks, queued and failing loads, the sound-pool
 * key, and MidiSoundPlayer's timing helpers.
 */
package com.belraria.performer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.midi.player.MidiSoundPlayer;

import com.belraria.midi.BelrariaMidiBoard;
import com.belraria.midi.lib.MidiNote;
import com.belraria.performer.player.bean.ChosenTone;
import com.google.gson.Gson;

import example.StartApp;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The player's jobs on flutter_player, with the tones of example/files: tid 5 has notes 60, 62
 * and 64, tid 7 has 48 and 55, each a 250 ms sample. At tempo 480000/960 a tick is 0.5 ms.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {
    /**
     * Times are in ticks. At 0.5 ms a tick, note 62 starts at 240 ms, and the last notes end at
     * 960 ticks, which is the 480 ms duration the whole-song test expects.
     */
    static final String SONG = "{time: {tempo: 480000, quarter: 960}, tracks: ["
            + "{notes: [{startTime: 0, duration: 480, number: 60, velocity: 127},"
            + " {startTime: 480, duration: 480, number: 62, velocity: 63}]},"
            + "{notes: [{startTime: 0, duration: 960, number: 48, velocity: 100}]},"
            + "{notes: [{startTime: 0, duration: 960, number: 64, velocity: 100}]}]}";
    /**
     * Track 2 is disabled, so its note 64 is never loaded or played.
     */
    static final String TONES = "[{trackIndex: 0, chosenTid: 5, enable: true, version: 1},"
            + " {trackIndex: 1, chosenTid: 7, enable: true, version: 1},"
            + " {trackIndex: 2, chosenTid: 5, enable: false, version: 1}]";

    MainActivity activity;
    FlutterPlayerPlugin plugin;
    final List<Map<String, Object>> events = new ArrayList<>();

    @Before
    public void launch() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartApp.copyFiles(Paths.get("example/files"), activity.getFilesDir().toPath());
        plugin = (FlutterPlayerPlugin) activity.getFlutterEngine().getDartExecutor().getMessageHandler("flutter_player");
        // Every event is kept in order; named picks out one kind.
        StartApp.listen(activity, event -> events.add((Map<String, Object>) event));
    }

    /**
     * Sends the shared SONG with the given tones; isReload true asks for a new player even with
     * the same mid and version.
     */
    void load(int mid, String tones, boolean reload) throws Exception {
        StartApp.call(activity, "loadMultiInstrumentTimbre",
                "{mid: " + mid + ", version: 1, midiJson: " + SONG + ", tones: " + tones + ", isReload: " + reload + "}");
    }

    List<Map<String, Object>> named(String eventName) {
        return events.stream().filter(e -> eventName.equals(e.get("eventName"))).collect(Collectors.toList());
    }

    BelrariaMidiBoard.Engine engine() {
        // The engine is found through the current player's handle, so this needs plugin.player to
        // be set.
        return BelrariaMidiBoard.engines.get(plugin.player.engineHandle);
    }

    List<Float> volumes() {
        // The volumes are sorted so the assertion does not depend on stream order. The expected
        // values fit (velocity + 1) / 128: 127 gives 1.0, 100 gives 101/128 and 63 gives 0.5.
        return engine().streams.values().stream().map(s -> s.volume).sorted().collect(Collectors.toList());
    }

    @Test
    public void loadTonesOnceAKeyAndReloadOnRequest() throws Exception {
        load(1, TONES, false);
        StartApp.pass(1000);
        // One load gives exactly one event, its 100 percent progress.
        assertEquals(1, events.size());
        assertEquals(Map.of("eventName", "loadProgressCallback", "progress", 100, "mid", 1, "version", 1), events.get(0));
        // 5_60, 5_62 and 7_48; the disabled track's 5_64 is not loaded.
        assertEquals(3, engine().soundPaths.size());
        Object player = plugin.player;
        load(1, TONES, false);
        // The same mid and version without isReload reports progress again with no wait.
        assertEquals(2, named("loadProgressCallback").size());
        load(1, TONES, true);
        StartApp.pass(1000);
        assertEquals(3, named("loadProgressCallback").size());
        // With isReload true a new player is built, checked by identity against the one saved
        // before.
        assertNotSame(player, plugin.player);
    }

    @Test
    public void playNotesOfEnabledTracksInTheEngine() throws Exception {
        String notes = "{notes: [[{startTime: 0, duration: 480, number: 60, velocity: 127},"
                + " {startTime: 480, duration: 480, number: 62, velocity: 63}],"
                + " [{startTime: 0, duration: 960, number: 48, velocity: 100}],"
                + " [{startTime: 0, duration: 960, number: 64, velocity: 100}]]}";
        StartApp.call(activity, "playMultiTimbre", notes);
        StartApp.pass(100);
        // With no player loaded, a play call sends nothing.
        assertTrue(events.isEmpty());
        load(1, TONES, false);
        StartApp.pass(1000);
        StartApp.call(activity, "playMultiTimbre", notes);
        StartApp.pass(50);
        // After 50 ms only the time-0 notes on enabled tracks sound: note 60 at 1.0 and note 48 at
        // 101/128.
        assertEquals(Arrays.asList(101 / 128f, 1.0f), volumes());
        StartApp.call(activity, "stopMultiTimbre", "{}");
        // Only track 0's note 60 (velocity 127) is cut.
        for (BelrariaMidiBoard.Stream stream : engine().streams.values()) {
            assertEquals(stream.volume != 1.0f, stream.sounding);
        }
        StartApp.pass(300);
        // By now note 62 has started at 240 ms, at volume 0.5.
        assertEquals(Arrays.asList(0.5f, 101 / 128f, 1.0f), volumes());
        List<Map<String, Object>> started = named("startPlayCallback");
        assertEquals(3, started.size());
        assertEquals(Map.of("eventName", "startPlayCallback", "mid", 1, "version", 1, "trackindex", 0,
                "starttime", 480, "notenumber", 62, "duration", 480, "velocity", 63), started.get(2));
        // Note 48 has played its 250 ms sample out; note 60, cut by the stop, sends no end.
        assertEquals(List.of(Map.of("eventName", "stopPlayCallback", "mid", 1, "version", 1, "trackindex", 1,
                "starttime", 0, "notenumber", 48, "duration", 960, "velocity", 100)), named("stopPlayCallback"));

        // With an explicit tid, track 1's note plays on tone 7, adding a fourth stream.
        StartApp.call(activity, "playMultiTimbreWithTid", "{tid: 7, notes: [[], [{startTime: 0, duration: 40, number: 48, velocity: 127}]]}");
        StartApp.pass(50);
        assertEquals(4, engine().streams.size());
        // Its 20 ms and the tone's 200 ms latency are shorter than the sample: it is cut early,
        // and its end is sent after the latency.
        StartApp.pass(250);
        List<Map<String, Object>> stopped = named("stopPlayCallback");
        assertEquals(40, stopped.get(stopped.size() - 1).get("duration"));
        StartApp.call(activity, "openVibratoFilter", "{openVibrato: 1}");
        // The vibrato flag is passed straight to the engine.
        assertEquals(1, engine().vibrato);
    }

    @Test
    public void playAWholeSongFromThePlayhead() throws Exception {
        StartApp.call(activity, "autoPlayWholeMultiTimbre",
                "{mid: 1, version: 1, midiJson: " + SONG + ", tones: " + TONES + ", isPlayedRecord: false}");
        StartApp.pass(1000);
        // autoPlayWholeMultiTimbre both loads and prepares the song, and the prepared status
        // carries the song's length in ms.
        assertEquals(Map.of("eventName", "playStatusChangeCallback", "status", "prepered", "duration", 480), events.get(1));
        // Seeking to 200 ms skips the notes that start at 0.
        StartApp.call(activity, "seekToWholeMultiVoicePartTime", "{seekTime: 200}");
        StartApp.call(activity, "startPlayWholeMultiTimbre", "{}");
        StartApp.pass(600);
        assertEquals("start", events.get(2).get("status"));
        assertTrue(named("playProgressCallback").size() >= 2);
        assertEquals("stop", events.get(events.size() - 1).get("status"));
        // From 200 ms on only note 62 (at 240 ms) is left to play.
        assertEquals(Arrays.asList(0.5f), volumes());

        StartApp.call(activity, "replayPlayWholeMultiTimbre", "{}");
        StartApp.pass(50);
        // Replay starts again from the beginning, bringing the engine to three streams.
        assertEquals(3, engine().streams.size());
        StartApp.call(activity, "pausePlayWholeMultiTimbre", "{}");
        StartApp.call(activity, "releasePlayer", "{}");
        // releasePlayer alone leaves the engine running; only releasePlayWholeMultiTimbre stops it
        // and clears the player.
        assertTrue(engine().running);
        // The engine is kept before release, since engine() goes through plugin.player, which
        // release sets to null.
        BelrariaMidiBoard.Engine engine = engine();
        StartApp.call(activity, "releasePlayWholeMultiTimbre", "{}");
        assertNull(plugin.player);
        assertFalse(engine.running);
    }

    @Test
    public void aSeekPastTheLastNoteStartPlaysNoNote() throws Exception {
        StartApp.call(activity, "autoPlayWholeMultiTimbre",
                "{mid: 1, version: 1, midiJson: " + SONG + ", tones: " + TONES + ", isPlayedRecord: false}");
        StartApp.pass(1000);
        // 300 ms is past note 62's start at 240 ms, so nothing is left to play and playback stops
        // with no stream.
        StartApp.call(activity, "seekToWholeMultiVoicePartTime", "{seekTime: 300}");
        StartApp.call(activity, "startPlayWholeMultiTimbre", "{}");
        StartApp.pass(300);
        assertEquals("stop", events.get(events.size() - 1).get("status"));
        assertTrue(engine().streams.isEmpty());
    }

    @Test
    public void soundPoolKeyOrdersTracksAndSkipsDisabledTones() {
        List<ChosenTone> tones = new ArrayList<>(Arrays.asList(new ChosenTone(1, 7, true, 2),
                new ChosenTone(2, 9, false, 1), new ChosenTone(0, 5, true, 1)));
        // The key is mid 12 and version 3, then trackIndex, tid and version for each enabled tone
        // in track order: track 0 gives 0_5_1, track 1 gives 1_7_2, and the disabled track 2 is
        // left out.
        assertEquals("12_3_0_5_1_1_7_2", plugin.buildSoundPoolKey(12, 3, tones));
    }

    @Test
    public void aLoadDuringALoadIsQueuedAndRunsAfterIt() throws Exception {
        load(1, TONES, false);
        // The second load arrives while the first is running and runs after it, and only its
        // progress event is seen.
        load(2, TONES, false);
        StartApp.pass(2000);
        assertEquals(1, events.size());
        assertEquals(2, events.get(0).get("mid"));
    }

    @Test
    public void aToneWithoutFolderOrNoteFileFailsWithItsTid() throws Exception {
        load(1, "[{trackIndex: 0, chosenTid: 9, enable: true, version: 1}]", false);
        StartApp.pass(1000);
        // tid 9 has no folder, so the failure comes straight away, with its tid given as a string.
        assertEquals(Map.of("eventName", "loadTimbreFailCallback", "failTids", "9"), events.get(0));
        // tid 7 has no file for track 2's note 64: the watchdog fails the load once 3 s pass
        // without a file arriving.
        events.clear();
        load(1, "[{trackIndex: 2, chosenTid: 7, enable: true, version: 1}]", false);
        // 7 s leaves room for the 3 s watchdog plus the load before it.
        StartApp.pass(7000);
        assertEquals(List.of(Map.of("eventName", "loadTimbreFailCallback", "failTids", "7")), events);
    }

    @Test
    public void aSecondToneUpdateOfAPlayerReportsItsFailure() throws Exception {
        load(1, TONES, false);
        StartApp.pass(1000);
        events.clear();
        // Tone 7 has no file for track 2's note 64.
        plugin.player.startToneUpdate(SONG, List.of(new ChosenTone(2, 7, true, 1)), Map.of(), false);
        StartApp.pass(7000);
        assertEquals(List.of(Map.of("eventName", "loadTimbreFailCallback", "failTids", "7")), events);
    }

    @Test
    public void notesAreDueUpTo5MsEarlyAndTheSongEndsWithItsLastNote() {
        MidiSoundPlayer player = new MidiSoundPlayer(activity, 1, 1, null);
        player.tempo = 500;
        MidiNote note = new Gson().fromJson("{startTime: 960, duration: 480}", MidiNote.class);
        // The note starts at 960 ticks, which is 480 ms at 0.5 ms a tick; being due up to 5 ms
        // early makes 475 due and 474 not.
        assertTrue(player.isNoteDue(note, 475));
        assertFalse(player.isNoteDue(note, 474));
        player.notes.add(note);
        player.notes.add(new Gson().fromJson("{startTime: 0, duration: 1000}", MidiNote.class));
        // The length is 720 ms: the first note ends at 1440 ticks, later than the second note's
        // end at 1000 ticks.
        assertEquals(720, player.computeDurationMs());
        player.release();
    }
}
