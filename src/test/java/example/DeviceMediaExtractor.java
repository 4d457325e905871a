package example;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * The device's media extractor and raw decoder, as the start and the tests supply them under
 * Robolectric: a WAV file is one audio/raw track that the decoder passes through; the end of the
 * samples reads -1, and each sample lies between the buffer's position and limit, as on a device.
 */
@Implements(MediaExtractor.class)
public class DeviceMediaExtractor extends ShadowMediaExtractor {
    static final String MIME = "audio/raw";
    static final int CHUNK = 4096;

    /**
     * Robolectric keeps tracks and decoders in plain static maps; the mixer decodes on several
     * threads at once, so they are filled one thread at a time.
     */
    @Implementation
    @Override
    protected void setDataSource(String path) {
        synchronized (DeviceMediaExtractor.class) {
            try {
                byte[] wav = Files.readAllBytes(Paths.get(path));
                ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
                MediaFormat format = MediaFormat.createAudioFormat(MIME, header.getInt(24), header.getShort(22));
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, CHUNK);
                addTrack(DataSource.toDataSource(path), format, Arrays.copyOfRange(wav, 44, wav.length));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            ShadowMediaCodec.addDecoder(MIME, new ShadowMediaCodec.CodecConfig(CHUNK, CHUNK, (in, out) -> out.put(in)));
            super.setDataSource(path);
        }
    }

    @Implementation
    protected long getSampleTime() {
        return super.readSampleData(ByteBuffer.allocate(1), 0) < 0 ? -1 : 0;
    }

    @Implementation
    @Override
    protected int readSampleData(ByteBuffer buffer, int offset) {
        buffer.clear().position(offset);
        int size = super.readSampleData(buffer, offset);
        buffer.limit(offset + Math.max(size, 0)).position(offset);
        return size;
    }
}
