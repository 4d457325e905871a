/*
 * Converts millisecond spans to byte counts for a DecodedAudio, then writes into a track file
 * either silence, a slice of a decoded WAV scaled by a volume with an optional linear fade, or raw
 * bytes. mix sums several buffers into an output array held by a CodecHandle, so the next call on
 * the same handle overwrites the returned array. Every sample write clamps to the 16-bit range.
 */
package util;

import java.io.IOException;
import java.io.RandomAccessFile;

import model.DecodedAudio;
import util.AudioCodec.CodecHandle;

/**
 * Byte arithmetic and writing of 16-bit little-endian PCM. Decoded audio is read after its
 * 44-byte WAV header.
 */
public final class PcmMixer {
    private static final int WAV_HEADER_SIZE = 44;

    /**
     * Whole frames only: 10 ms at 44100 Hz stereo 16 bits is 441 frames, 1764 bytes.
     */
    public static int msToBytes(long ms, int sampleRate, int channels, int bits) {
        // The cast truncates to whole frames before multiplying, so byte counts stay
        // frame-aligned: 1 ms at 22050 Hz mono is 22 frames, 44 bytes.
        return (int) (ms * sampleRate / 1000) * channels * (bits / 8);
    }

    public static int prepare(long ms, DecodedAudio da) {
        return msToBytes(ms, da.getSampleRate(), da.getChannelCount(), da.getBitDepth());
    }

    public static void fill(RandomAccessFile raf, DecodedAudio da, long ms) throws IOException {
        // Zeroed bytes are silence in signed PCM.
        raf.write(new byte[prepare(ms, da)]);
    }

    public static void writeNote(RandomAccessFile raf, DecodedAudio da, long offsetMs, long lengthMs, float volume) throws IOException {
        writeTruncated(raf, da, offsetMs, lengthMs, volume, 0);
    }

    /**
     * Writes lengthMs of da from offsetMs, scaled by volume, its last fadeMs faded out to silence.
     */
    public static void writeTruncated(RandomAccessFile raf, DecodedAudio da, long offsetMs, long lengthMs, float volume, int fadeMs) throws IOException {
        byte[] pcm = new byte[prepare(lengthMs, da)];
        int read;
        try (RandomAccessFile in = new RandomAccessFile(da.getPath(), "r")) {
            in.seek(WAV_HEADER_SIZE + prepare(offsetMs, da));
            // A seek past the end of the file makes read return -1, taken as 0 so nothing is
            // written; a short read writes only the whole frames that came back.
            read = Math.max(in.read(pcm), 0);
        }
        int frameSize = da.getChannelCount() * 2;
        int frames = read / frameSize;
        int fadeFrames = Math.min(frames, prepare(fadeMs, da) / frameSize);
        for (int frame = 0; frame < frames; frame++) {
            float gain = volume;
            if (frame >= frames - fadeFrames) {
                // Gain falls linearly across the fade: with fadeFrames 3 the last three frames get
                // 3/4, 2/4 and 1/4 of the volume.
                gain *= (frames - frame) / (float) (fadeFrames + 1);
            }
            for (int i = frame * frameSize; i < (frame + 1) * frameSize; i += 2) {
                writeSample(pcm, i, (int) (readSample(pcm, i) * gain));
            }
        }
        raf.write(pcm, 0, frames * frameSize);
    }

    public static void writeBytes(RandomAccessFile raf, byte[] bytes) throws IOException {
        raf.write(bytes);
    }

    /**
     * Sums the buffers sample by sample, clipped to 16 bits, over the first buffer's length.
     */
    public static byte[] mix(CodecHandle handle, byte[][] buffers) {
        int length = buffers[0].length;
        if (handle.output.length != length) {
            handle.output = new byte[length];
        }
        // Steps one 16-bit sample at a time; an odd trailing byte in the first buffer is never
        // written, and shorter buffers add nothing past their end.
        for (int i = 0; i + 1 < length; i += 2) {
            int sum = 0;
            for (byte[] buffer : buffers) {
                if (i + 1 < buffer.length) {
                    sum += readSample(buffer, i);
                }
            }
            writeSample(handle.output, i, sum);
        }
        return handle.output;
    }

    private static int readSample(byte[] pcm, int i) {
        // The low byte is masked to stay unsigned and the high byte keeps its sign, so the cast
        // yields a signed 16-bit value.
        return (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
    }

    private static void writeSample(byte[] pcm, int i, int sample) {
        sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
        pcm[i] = (byte) sample;
        pcm[i + 1] = (byte) (sample >> 8);
    }
}
