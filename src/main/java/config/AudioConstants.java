package config;

public final class AudioConstants {
    /**
     * The extension of AudioDecoder's output.
     */
    public static final String AUDIO_EXTENSION = ".wav";
}
