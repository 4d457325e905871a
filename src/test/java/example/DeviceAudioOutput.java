package example;

import android.media.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

/**
 * The device's audio output, as the start and the tests supply it under Robolectric, where
 * AudioManager's output sample rate and frames per buffer are otherwise null.
 */
@Implements(value = AudioSystem.class, isInAndroidSdk = false)
public class DeviceAudioOutput extends ShadowAudioSystem {
    @Implementation
    protected static int getPrimaryOutputSamplingRate() {
        return 48000;
    }

    @Implementation
    protected static int getPrimaryOutputFrameCount() {
        return 256;
    }
}
