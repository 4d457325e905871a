/*
 * Decodes the audio track of a media file to raw PCM with a MediaCodec decoder, then wraps that
 * PCM in a WAV file. decodeToWav selects an audio track on the given extractor and feeds its
 * samples to a decoder built from the caller's format. It streams every decoded buffer into a
 * temporary .pcm file beside the target, and WavWriter turns that file into the WAV at outPath
 * before the temporary file is deleted. Once the temporary file is open, the method owns the
 * extractor and releases it in its finally block, together with the decoder and the file channel.
 */
package app.midi.audio;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import runtime.NullChecks;

import util.CacheFiles;
import util.Logger;

/**
 * AAC/MP3 → PCM → WAV
 */

public final class AudioDecoder {

    /**
     * The class holds no fields, so this shared instance carries no state from one call to the
     * next.
     */
    public static final AudioDecoder instance = new AudioDecoder();

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public final void decodeToWav(MediaExtractor mediaExtractor, MediaFormat format, String outPath, int sampleRate, int channels,
            int bitsPerSample) throws Exception {
        NullChecks.checkParameterNotNull(mediaExtractor, "mediaExtractor");
        NullChecks.checkParameterNotNull(format, "format");
        NullChecks.checkParameterNotNull(outPath, "outPath");

        // 临时 PCM 文件
        String pcmPath = outPath.replace(".wav", ".pcm");
        // Every ".wav" in outPath is replaced, so "/c/a.wav" becomes "/c/a.pcm". If outPath
        // contains no ".wav", pcmPath equals outPath.
        FileChannel outputChannel = new FileOutputStream(pcmPath).getChannel();
        MediaCodec codec = null;
        try {
            int audioTrackIndex = -1;

            int count = mediaExtractor.getTrackCount();
            // When several tracks are audio, the last one wins. When none is, the index stays -1,
            // and that is what selectTrack receives.
            for (int i = 0; i < count; i++) {
                MediaFormat trackFormat = mediaExtractor.getTrackFormat(i);
                String mime = trackFormat.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio/")) {
                    audioTrackIndex = i;
                }
            }

            mediaExtractor.selectTrack(audioTrackIndex);

            Logger.log("DecodeMp3===>format=" + format);

            int maxBufferSize;
            // The input buffer size comes from the format when it declares one; otherwise 102400
            // bytes (100 * 1024) is assumed. Every sample read from the extractor has to fit into
            // this one direct buffer.
            if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                maxBufferSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                Logger.log("DecodeMp3===>KEY_MAX_INPUT_SIZE");
            }
           else {
                maxBufferSize = 100 * 1024; // 100KB
            }
            Logger.log("DecodeMp3===>maxBufferSize=" + maxBufferSize);

            ByteBuffer buffer = ByteBuffer.allocateDirect(maxBufferSize);

            // 创建解码器
            String mime = format.getString(MediaFormat.KEY_MIME);
            // The decoder is chosen and configured from the caller's format, not from the track
            // format read in the loop above, so the two must describe the same stream.
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(format, null, null, 0);
            codec.start();

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            // Each pass queues at most one compressed sample and then empties whatever decoded
            // output is ready, so feeding and draining alternate.
            for (;;) {

                // Waits up to 10000 µs for a free input slot. A negative index only skips feeding
                // on this pass.
                int inIndex = codec.dequeueInputBuffer(10000);
                if (inIndex >= 0) {
                    long sampleTime = mediaExtractor.getSampleTime();
                    // -1 means the extractor has no more samples. This is the only way out of the
                    // loop: the decoder is told that the stream ends, and what it still holds is
                    // drained below.
                    if (sampleTime == -1) {
                        codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        Logger.log("DecodeMp3===>break");
                        break;
                    }

                    bufferInfo.presentationTimeUs = sampleTime;
                    bufferInfo.flags = mediaExtractor.getSampleFlags();
                    bufferInfo.size = mediaExtractor.readSampleData(buffer, 0);

                    // The sample bytes are copied through a heap array into the decoder's own
                    // input buffer, which is cleared first so no bytes from an earlier use remain.
                    int streamBufferSize = buffer.remaining();
                    byte[] streamBuffer = new byte[streamBufferSize];
                    buffer.get(streamBuffer);

                    ByteBuffer inputBuffer = codec.getInputBuffer(inIndex);
                    inputBuffer.clear();
                    inputBuffer.put(streamBuffer);

                    // advance() is called only after the sample is queued, so the next
                    // getSampleTime reports the following sample or -1.
                    codec.queueInputBuffer(inIndex, 0, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
                    mediaExtractor.advance();

                }

                // The first dequeue waits 10 ms; later ones use timeout 0, so the inner loop stops
                // as soon as no output is ready. Negative result codes also end it.
                int outIndex = codec.dequeueOutputBuffer(bufferInfo, 10000);
                while (outIndex >= 0) {

                    ByteBuffer outBuffer = codec.getOutputBuffer(outIndex);
                    outputChannel.write(outBuffer);

                    codec.releaseOutputBuffer(outIndex, false);

                    outIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
                }
            }
            // Drains the decoder up to its end-of-stream buffer.
            bufferInfo.flags = 0;
            // flags is cleared first because bufferInfo still holds the flags of the last dequeue.
            // Clearing them makes the loop wait for END_OF_STREAM from a dequeue made here.
            while ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                int outIndex = codec.dequeueOutputBuffer(bufferInfo, 10000);
                if (outIndex >= 0) {
                    outputChannel.write(codec.getOutputBuffer(outIndex));
                    codec.releaseOutputBuffer(outIndex, false);
                }
            }

            // PCM → WAV
            Logger.log("DecodeMp3===>decode pcm done:" + pcmPath);
            // The WAV header takes sampleRate, channels and bitsPerSample from the caller rather
            // than from the decoded stream, so they must match what the decoder produced.
            WavWriter wavWriter = new WavWriter(sampleRate, channels, bitsPerSample);
            wavWriter.pcmToWav(pcmPath, outPath);

            // 删除临时 PCM
            CacheFiles.delete(pcmPath);

            Logger.log("DecodeMp3===>pcm -> WAV done:" + outPath);

        } catch (Exception e) {
            // Any failure inside the try is logged with its message and replaced by a bare
            // Exception, so callers get neither the message nor the cause.
            Logger.error("DecodeMp3===>pcm ======> WAV done:" + e.getMessage());
            throw new Exception();
        }

        finally {
            // Once the PCM file is open, this always runs: it closes the channel, stops and
            // releases the decoder if one was created, and releases the extractor, so callers must
            // not use the extractor afterwards.
            outputChannel.close();
            if (codec != null) {
                codec.stop();
                codec.release();
            }
            mediaExtractor.release();
        }

    }

}
