/*
 * Format fields come from the constructor, while both length fields are taken from the PCM file's
 * size before any byte is copied, so the output is written in one pass with no seek back. An
 * IOException from either file is rethrown as UncheckedIOException.
 */
package app.midi.audio;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Wraps raw PCM into a WAV file: a 44-byte RIFF/WAVE header, then the PCM as it is.
 */
public class WavWriter {
    private final int sampleRate;
    private final int channels;
    private final int bitsPerSample;

    public WavWriter(int sampleRate, int channels, int bitsPerSample) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitsPerSample = bitsPerSample;
    }

    public void pcmToWav(String pcmPath, String wavPath) {
        try (FileInputStream in = new FileInputStream(pcmPath); OutputStream out = new FileOutputStream(wavPath)) {
            long pcmLength = in.getChannel().size();
            // Bytes per second: 44100 Hz stereo at 16 bits gives 44100 * 2 * 2 = 176400.
            int byteRate = sampleRate * channels * bitsPerSample / 8;
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            // The RIFF size counts everything after its own field, which is the 36 remaining
            // header bytes plus the PCM.
            header.put("RIFF".getBytes()).putInt((int) (pcmLength + 36)).put("WAVE".getBytes());
            // 16 is the fmt chunk's length and 1 marks uncompressed PCM.
            header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels);
            header.putInt(sampleRate).putInt(byteRate).putShort((short) (channels * bitsPerSample / 8));
            header.putShort((short) bitsPerSample);
            header.put("data".getBytes()).putInt((int) pcmLength);
            out.write(header.array());
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
