package util;

/**
 * Hands PcmMixer.mix the state it keeps from one call to the next.
 */
public final class AudioCodec {

    public static CodecHandle createHandle() {
        return new CodecHandle();
    }

    /**
     * The output buffer, made again only when the chunk length changes.
     */
    public static final class CodecHandle {
        byte[] output = new byte[0];
    }
}
