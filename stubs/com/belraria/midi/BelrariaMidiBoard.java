package com.belraria.midi;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the maker's native sound engine, a device: it keeps each engine's loaded sounds
 * and the streams started on them, and plays nothing. Its state is public to read.
 */
public final class BelrariaMidiBoard {
    public static final Map<Long, Engine> engines = new ConcurrentHashMap<>();
    public static volatile int sampleRate;
    public static volatile int framesPerBuffer;
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final AtomicInteger nextId = new AtomicInteger(1);

    public static final class Engine {
        public final Map<Integer, String> soundPaths = new ConcurrentHashMap<>();
        public final Map<Integer, Integer> soundDurations = new ConcurrentHashMap<>();
        /** Every stream started, in order, by stream id. */
        public final Map<Integer, Stream> streams = Collections.synchronizedMap(new LinkedHashMap<>());
        public volatile int vibrato;
        public volatile boolean running = true;
    }

    public static final class Stream {
        public final int soundId;
        public final float volume;
        public volatile boolean sounding = true;

        Stream(int soundId, float volume) {
            this.soundId = soundId;
            this.volume = volume;
        }
    }

    public static long startEngine(int bufferFrames) {
        long handle = nextHandle.getAndIncrement();
        engines.put(handle, new Engine());
        return handle;
    }

    public static void stopEngine(long handle) {
        Engine engine = engines.get(handle);
        if (engine != null) {
            engine.running = false;
        }
    }

    public static void setDefaultStreamValues(int rate, int frames) {
        sampleRate = rate;
        framesPerBuffer = frames;
    }

    /**
     * Returns the new sound's id, or -1 when the engine is gone or the file can't be read.
     */
    public static int loadTones(long handle, String path, int latencyMs) {
        Engine engine = engines.get(handle);
        if (engine == null || !engine.running) {
            return -1;
        }
        int duration;
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            duration = wavDurationMs(file);
        } catch (Exception e) {
            return -1;
        }
        int id = nextId.getAndIncrement();
        engine.soundPaths.put(id, path);
        engine.soundDurations.put(id, duration);
        return id;
    }

    public static int getTonesDuration(long handle, int soundId) {
        Engine engine = engines.get(handle);
        Integer duration = engine == null ? null : engine.soundDurations.get(soundId);
        return duration == null ? 0 : duration;
    }

    /**
     * Returns the new stream's id, or -1 when the engine or the sound is missing.
     */
    public static int noteOn(long handle, int soundId, float volume) {
        Engine engine = engines.get(handle);
        if (engine == null || !engine.running || !engine.soundPaths.containsKey(soundId)) {
            return -1;
        }
        int streamId = nextId.getAndIncrement();
        engine.streams.put(streamId, new Stream(soundId, volume));
        return streamId;
    }

    public static void noteOff(long handle, int soundId, int streamId) {
        Engine engine = engines.get(handle);
        Stream stream = engine == null ? null : engine.streams.get(streamId);
        if (stream != null) {
            stream.sounding = false;
        }
    }

    public static void openVibratoFilter(long handle, int on) {
        Engine engine = engines.get(handle);
        if (engine != null) {
            engine.vibrato = on;
        }
    }

    /**
     * The PCM length of a RIFF/WAVE file in ms from its fmt chunk and its size; 0 when it is no
     * WAV.
     */
    private static int wavDurationMs(RandomAccessFile file) throws Exception {
        if (file.length() < 44) {
            return 0;
        }
        byte[] header = new byte[44];
        file.readFully(header);
        ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        if (!"RIFF".equals(new String(header, 0, 4)) || !"WAVE".equals(new String(header, 8, 4))) {
            return 0;
        }
        int byteRate = buffer.getInt(28);
        return byteRate <= 0 ? 0 : (int) ((file.length() - 44) * 1000 / byteRate);
    }
}
