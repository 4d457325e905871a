/*
 * Mutable description of a decoded WAV that PcmMixer reads to turn milliseconds into byte offsets
 * in the file. Defaults describe 44100 Hz stereo audio; bitDepth has no setter and so is always
 * 16, the depth DecodeManager decodes to.
 */
package model;

/**
 * A decoded WAV file: its path, its PCM format and its length in milliseconds.
 */
public class DecodedAudio {
    private String path;
    private int sampleRate = 44100;
    private int channelCount = 2;
    private int bitDepth = 16;
    /**
     * Milliseconds of audio; DecodeManager works it out from the file size without the 44-byte
     * header.
     */
    private long length;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public int getBitDepth() {
        return bitDepth;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }
}
