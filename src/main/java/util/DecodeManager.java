/*
 * Opens the input with MediaExtractor, picks an audio track, reads its sample rate and channel
 * count, and has AudioDecoder write a 16-bit WAV at those settings. It then builds the
 * DecodedAudio from the output file's size and reports to the callback. Any exception, including a
 * file with no audio track, is logged and becomes onFailure plus a null return.
 */
package util;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;

import app.midi.audio.AudioDecoder;
import callback.DecodeCallback;
import model.DecodedAudio;

/**
 * Decodes an audio file to a 16-bit WAV through AudioDecoder, in the format of its audio track.
 */
public final class DecodeManager {
    private static final DecodeManager INSTANCE = new DecodeManager();

    public static DecodeManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the WAV's DecodedAudio after onSuccess, or null after onFailure.
     */
    public DecodedAudio decode(String inputFile, String outputFile, DecodeCallback callback) {
        try {
            MediaExtractor extractor = new MediaExtractor();
            extractor.setDataSource(inputFile);
            MediaFormat format = null;
            // The loop keeps going after a match, so with several audio tracks the last one is
            // chosen.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat trackFormat = extractor.getTrackFormat(i);
                if (trackFormat.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    format = trackFormat;
                }
            }
            if (format == null) {
                extractor.release();
                throw new IllegalArgumentException("no audio track in " + inputFile);
            }
            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            AudioDecoder.instance.decodeToWav(extractor, format, outputFile, sampleRate, channels, 16);
            DecodedAudio decodedAudio = new DecodedAudio();
            decodedAudio.setPath(outputFile);
            decodedAudio.setSampleRate(sampleRate);
            decodedAudio.setChannelCount(channels);
            // Duration comes from the PCM byte count: a 44-byte header plus 17640 bytes at 44100
            // Hz stereo gives 17640 * 1000 / 176400 = 100 ms.
            decodedAudio.setLength((new File(outputFile).length() - 44) * 1000 / ((long) sampleRate * channels * 2));
            callback.onSuccess();
            return decodedAudio;
        } catch (Exception e) {
            Logger.error(e);
            callback.onFailure();
            return null;
        }
    }
}
