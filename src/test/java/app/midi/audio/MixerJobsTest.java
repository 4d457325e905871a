/*
 * Robolectric tests that drive the app through MainActivity's channel calls via StartApp and
 * record each event map it sends back. Before each test, two constant-valued tone WAVs are written
 * into the files folder, so mixed output can be checked by reading single samples at known times.
 * Other tests call PcmMixer, MidiAudioUtils.renderTrack and AudioDecoder directly.
 */
package app.midi.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.belraria.midi.lib.MidiNote;
import com.belraria.performer.FlutterPlayerPlugin;
import com.belraria.performer.MainActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import example.StartApp;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import model.DecodedAudio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import util.AudioCodec;
import util.CacheFiles;
import util.PcmMixer;

/**
 * The mixer's jobs. Tones are constant samples, so the mix can be read sample by sample; at tempo
 * 1000000/1000 a tick is 1 ms.
 */
@RunWith(RobolectricTestRunner.class)
public class MixerJobsTest {
    /**
     * Track 0 plays note 60 from 0 to 100 ms and track 1 plays note 48 from 50 to 150 ms, so the
     * two overlap from 50 to 100 ms.
     */
    static final String SONG = "{time: {tempo: 1000000, quarter: 1000}, tracks: ["
            + "{notes: [{startTime: 0, duration: 100, number: 60, velocity: 100}]},"
            + "{notes: [{startTime: 50, duration: 100, number: 48, velocity: 100}]}]}";
    /**
     * Track 0 uses tone 5 and track 1 uses tone 7, matching the folders 5/ and 7/ that launch
     * writes.
     */
    static final String TONES = "[{trackIndex: 0, chosenTid: 5, enable: true, version: 1},"
            + " {trackIndex: 1, chosenTid: 7, enable: true, version: 1}]";

    MainActivity activity;
    /**
     * Every event the app sends back, in order; tests compare it whole or by its last entry.
     */
    final List<Map<String, Object>> events = new ArrayList<>();

    @Before
    public void launch() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Collects each event as a map for the assertions.
        StartApp.listen(activity, event -> events.add((Map<String, Object>) event));
        // Both tones hold the sample 20000 for 100 ms, so one note alone gives 20000 and two
        // overlapping notes give 40000, which clips to 32767.
        tone("5/normal/a_60.wav", 20000, 100);
        tone("7/normal/b_48.wav", 20000, 100);
    }

    /**
     * A 44.1 kHz stereo 16-bit WAV holding one sample value.
     */
    File tone(String path, int sample, int ms) throws Exception {
        File file = new File(activity.getFilesDir(), "instrument2/" + path);
        file.getParentFile().mkdirs();
        // A stereo 16-bit frame takes 4 bytes, so 100 ms is 4410 frames, 17640 bytes.
        ByteBuffer pcm = ByteBuffer.allocate(44100 * ms / 1000 * 4).order(ByteOrder.LITTLE_ENDIAN);
        while (pcm.hasRemaining()) {
            pcm.putShort((short) sample);
        }
        // Raw PCM goes to a side file first, since WavWriter reads its input from a path.
        File raw = new File(file.getPath() + ".pcm");
        Files.write(raw.toPath(), pcm.array());
        new WavWriter(44100, 2, 16).pcmToWav(raw.getPath(), file.getPath());
        raw.delete();
        return file;
    }

    static short sampleAt(byte[] wav, int ms) {
        // Byte offset of the frame at ms is the 44-byte header plus whole frames; 25 ms is 1102
        // frames of 4 bytes, and the left channel is read.
        return ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getShort(44 + ms * 441 / 10 * 4);
    }

    void compose(String song, File out) throws Exception {
        StartApp.call(activity, "compositionAudio", "{playedJson: " + song + ", tones: " + TONES
                + ", audioPath: '" + out + "', audioName: 'song.wav'}");
        StartApp.pass(1500);
    }

    @Test
    public void compositionAudioWritesTheNotesSummedAndClipped() throws Exception {
        File out = new File(activity.getCacheDir(), "out/song.wav");
        compose(SONG, out);
        // The last event must report state 2, done, at full progress; state 0 must come first, and
        // done must arrive exactly once.
        assertEquals(Map.of("eventName", "compositionProgressCallback", "status", 2, "progress", 1.0f),
                events.get(events.size() - 1));
        assertEquals(0, events.get(0).get("status"));
        assertEquals(1, events.stream().filter(e -> Integer.valueOf(2).equals(e.get("status"))).count());
        byte[] wav = Files.readAllBytes(out.toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8));
        // The RIFF size is the file length less 8 bytes for the RIFF id and size field; the data
        // size at offset 40 is the length less 44.
        assertEquals(wav.length - 8, header.getInt(4));
        // Offsets 22, 24 and 34 hold the channel count, sample rate and bits per sample.
        assertEquals(2, header.getShort(22));
        assertEquals(44100, header.getInt(24));
        assertEquals(16, header.getShort(34));
        assertEquals(wav.length - 44, header.getInt(40));
        // Note 48 overlaps note 60 from 50 ms, so it gets a track of its own and the two are summed.
        assertEquals(20000, sampleAt(wav, 25));
        // At 75 ms both tones sound and 20000 + 20000 clips to 32767; at 125 ms only note 48 is
        // left, and by 200 ms both notes have ended.
        assertEquals(32767, sampleAt(wav, 75));
        assertEquals(20000, sampleAt(wav, 125));
        assertEquals(0, sampleAt(wav, 200));
    }

    @Test
    public void aTrackThatEndsBeforeTheFirstIsSilenceInTheMix() throws Exception {
        // The first track plays note 60 at 0 and 300 ms and holds its decay to 600 ms. The second
        // plays note 48 from 250 ms, cut to 100 + 200 ms of its 400 ms tone: it fades out at
        // 550 ms, after the song's end at 400 ms, so it is not padded.
        tone("7/normal/b_48.wav", 20000, 400);
        File out = new File(activity.getCacheDir(), "early.wav");
        // The edits move note 48 to 250 ms and add a second note 60 at 300 ms.
        compose(SONG.replace("startTime: 50,", "startTime: 250,").replace("number: 60, velocity: 100}",
                "number: 60, velocity: 100}, {startTime: 300, duration: 100, number: 60, velocity: 100}"), out);
        ByteBuffer samples = ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // The file holds exactly 26460 frames, 600 ms at 44100 Hz, after the header.
        assertEquals(44 + 26460 * 4, samples.limit());
        // Frames 24255 to 26459 cover 550 to 600 ms, after the second track fades out; every
        // sample there must be zero.
        for (int frame = 24255; frame < 26460; frame++) {
            assertEquals("frame " + frame, 0, samples.getShort(44 + frame * 4));
        }
    }

    @Test
    public void compositionAudioFailsOnABadSongOrAMissingTone() throws Exception {
        // The failure event a bad mix must send, and the only event it may send.
        Map<String, Object> failed = Map.of("eventName", "compositionProgressCallback", "status", 1, "progress", 0.0f);
        // A quoted string stands where the song JSON should be.
        compose("'not a song'", new File(activity.getCacheDir(), "bad.wav"));
        assertEquals(List.of(failed), events);
        events.clear();
        // Tone 7 has no note 50.
        compose(SONG.replace("number: 48", "number: 50"), new File(activity.getCacheDir(), "missing.wav"));
        assertEquals(List.of(failed), events);
        events.clear();
        // Two missing tones end a recorded song's mix once.
        StartApp.call(activity, "autoPlayWholeMultiTimbre", "{midiJson: " + SONG.replace("number: 48", "number: 50")
                .replace("number: 60", "number: 61") + ", tones: " + TONES + ", isPlayedRecord: true}");
        StartApp.pass(500);
        // Both missing tones give a single fail status, and the load still reports prepered
        // afterwards.
        assertEquals(List.of("fail", "prepered"), events.stream().map(e -> e.get("status")).collect(Collectors.toList()));
    }

    @Test
    public void aTrackWhoseLastNoteHasNoAudioIsPaddedToTheSongsEnd() throws Exception {
        // The DecodedAudio is built by hand, so its defaults supply 44100 Hz stereo at 16 bits.
        DecodedAudio da = new DecodedAudio();
        da.setPath(tone("5/normal/a_60.wav", 20000, 100).getPath());
        da.setLength(100);
        // Note 62 at 200 ms has no entry in the map, which holds only the key 5_60.
        List<MidiNote> notes = new Gson().fromJson("[{startTime: 0, duration: 100, number: 60, instrument: 5},"
                + " {startTime: 200, duration: 100, number: 62, instrument: 5}]", new TypeToken<List<MidiNote>>() {}.getType());
        MidiAudioUtils.renderTrack(activity, 5, 1, 0, 400, notes, Map.of("5_60", da), (event, isFail) -> { });
        // The track file must still cover the whole 400 ms: 17640 frames, 70560 bytes.
        assertEquals(PcmMixer.msToBytes(400, 44100, 2, 16), new File(CacheFiles.getTrackDir(activity), "5.pcm").length());
    }

    @Test
    public void aRecordedSongPlaysFromItsMix() throws Exception {
        // Keeps the plugin so its state can be checked after release.
        FlutterPlayerPlugin plugin = (FlutterPlayerPlugin) activity.getFlutterEngine().getDartExecutor().getMessageHandler("flutter_player");
        StartApp.call(activity, "autoPlayWholeMultiTimbre", "{midiJson: " + SONG + ", tones: " + TONES + ", isPlayedRecord: true}");
        StartApp.pass(1500);
        // The mix of SONG runs from 0 to 150 ms, reported as duration 150 with the status spelled
        // prepered.
        assertEquals(List.of(Map.of("eventName", "playStatusChangeCallback", "status", "prepered", "duration", 150)), events);
        StartApp.call(activity, "startPlayWholeMultiTimbre", "{}");
        StartApp.pass(500);
        // Playback must pass 100 ms and end in stop.
        assertTrue(events.contains(Map.of("eventName", "playProgressCallback", "progressMillisecond", 100)));
        assertEquals("stop", events.get(events.size() - 1).get("status"));
        // The first start event carries only its name and status.
        assertEquals(Map.of("eventName", "playStatusChangeCallback", "status", "start"),
                events.stream().filter(e -> "start".equals(e.get("status"))).findFirst().get());
        events.clear();
        // Seeking to 100 ms before resuming means that progress 100 must not be reported again.
        StartApp.call(activity, "seekToWholeMultiVoicePartTime", "{seekTime: 100}");
        StartApp.call(activity, "resumePlayWholeMultiTimbre", "{}");
        StartApp.pass(300);
        assertEquals("stop", events.get(events.size() - 1).get("status"));
        assertFalse(events.stream().anyMatch(e -> Integer.valueOf(100).equals(e.get("progressMillisecond"))));
        StartApp.call(activity, "releasePlayWholeMultiTimbre", "{}");
        // Release must drop the composition player and leave whole mode.
        assertNull(plugin.compositionPlayer);
        assertFalse(plugin.isWholeMode);
    }

    @Test
    public void audioDecoderWritesTheTrackAsWavAndRemovesThePcm() throws Exception {
        // A 50 ms tone of sample 1234 serves as an input that is already uncompressed.
        File in = tone("in.wav", 1234, 50);
        File out = new File(activity.getCacheDir(), "out.wav");
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(in.getPath());
        AudioDecoder.instance.decodeToWav(extractor, extractor.getTrackFormat(0), out.getPath(), 44100, 2, 16);
        // Decoding an uncompressed WAV must reproduce it byte for byte, header included, and the
        // side .pcm file must be gone.
        assertArrayEquals(Files.readAllBytes(in.toPath()), Files.readAllBytes(out.toPath()));
        assertFalse(new File(activity.getCacheDir(), "out.pcm").exists());
        // A decoder that gives each buffer back one call late, as a device's does, is drained to
        // its end.
        ByteBuffer held = ByteBuffer.allocate(4096);
        // Each call emits the previous input and keeps the current one, so the output lags one
        // buffer behind.
        ShadowMediaCodec.addDecoder("audio/late", new ShadowMediaCodec.CodecConfig(4096, 4096, (input, output) -> {
            // flip makes the held bytes readable from the start before they are copied out.
            output.put(held.flip());
            held.clear().put(input);
        }));
        extractor = new MediaExtractor();
        extractor.setDataSource(in.getPath());
        MediaFormat late = extractor.getTrackFormat(0);
        // Changing the MIME type makes the codec lookup pick the lagging decoder registered above.
        late.setString(MediaFormat.KEY_MIME, "audio/late");
        AudioDecoder.instance.decodeToWav(extractor, late, out.getPath(), 44100, 2, 16);
        assertArrayEquals(Files.readAllBytes(in.toPath()), Files.readAllBytes(out.toPath()));
    }

    @Test
    public void pcmMixerSumsClipsAndFades() throws Exception {
        // 10 ms at 44100 Hz stereo is 441 frames of 4 bytes; 1 ms at 22050 Hz mono is 22 frames of
        // 2 bytes.
        assertEquals(1764, PcmMixer.msToBytes(10, 44100, 2, 16));
        assertEquals(44, PcmMixer.msToBytes(1, 22050, 1, 16));
        // loud holds 32767, -32768 and 16; soft holds 1 and -1 and is one sample short.
        byte[] loud = {(byte) 0xff, 0x7f, 0x00, (byte) 0x80, 0x10, 0x00};
        byte[] soft = {0x01, 0x00, (byte) 0xff, (byte) 0xff};
        // 32767 + 1 clips back to 32767, -32768 - 1 clips to -32768, and 16 is kept because soft
        // ends before it.
        assertArrayEquals(new byte[]{(byte) 0xff, 0x7f, 0x00, (byte) 0x80, 0x10, 0x00},
                PcmMixer.mix(AudioCodec.createHandle(), new byte[][]{loud, soft}));

        DecodedAudio da = new DecodedAudio();
        da.setPath(tone("fade.wav", 10000, 100).getPath());
        File track = new File(activity.getCacheDir(), "fade.pcm");
        try (RandomAccessFile raf = new RandomAccessFile(track, "rw")) {
            // Writes 50 ms at half volume with the last 20 ms faded out.
            PcmMixer.writeTruncated(raf, da, 0, 50, 0.5f, 20);
        }
        byte[] pcm = Files.readAllBytes(track.toPath());
        assertEquals(PcmMixer.msToBytes(50, 44100, 2, 16), pcm.length);
        ByteBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        // 10000 halved is 5000 at the start, and still 5000 at 21 ms before the end, just outside
        // the 882-frame fade.
        assertEquals(5000, samples.getShort(0));
        assertEquals(5000, samples.getShort(pcm.length - PcmMixer.msToBytes(21, 44100, 2, 16)));
        // 10 ms before the end is about halfway through the fade, so the sample is near 2500; the
        // last frame is near 0; both are checked within 10.
        assertEquals(2500, samples.getShort(pcm.length - PcmMixer.msToBytes(10, 44100, 2, 16)), 10);
        assertEquals(0, samples.getShort(pcm.length - 4), 10);
    }
}
