/*
 * Builds a streaming 16-bit PCM AudioTrack at the platform's minimum buffer size for the given
 * rate and channels, and keeps that size so getBufferSize can report it.
 */
package app.midi.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Makes the 16-bit PCM stream-mode AudioTrack that MidiMixer plays through.
 */
public final class AudioTrackFactory {
    /**
     * Zero until create first runs; each create overwrites it, so it holds the latest track's
     * size.
     */
    private static int bufferSize;

    public static AudioTrack create(int sampleRate, int channels) {
        // Any channel count other than 1 becomes stereo.
        int channelConfig = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        return new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
    }

    public static int getBufferSize() {
        return bufferSize;
    }
}
