/*
 * Checks that installing an update package starts the system installer on a content URI from the
 * app's file provider, with only the new-task and read-grant flags set. The test also checks that
 * the URI reads back the file's own bytes. It then shows that a null file starts no activity, and
 * that asking for a URI under another authority is refused with IllegalArgumentException.
 */
package app.midi.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallerTest {
    @Test
    public void installApkStartsTheInstallerOnTheFileProvidersUri() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getFilesDir(), "updates/update.apk");
        apk.getParentFile().mkdirs();
        // Four bytes are enough, since the test only reads them back through the content resolver
        // to prove that the URI points at this file.
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        ApkInstaller.INSTANCE.installApk(app, apk);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("android.intent.action.INSTALL_PACKAGE", intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("content", intent.getData().getScheme());
        assertEquals("com.belraria.performer.fileProvider", intent.getData().getAuthority());
        // The flags are compared as a whole, so any extra flag on the intent also fails the
        // assertion.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags());
        try (InputStream in = app.getContentResolver().openInputStream(intent.getData())) {
            assertArrayEquals(new byte[]{'P', 'K', 3, 4}, in.readAllBytes());
        }

        ApkInstaller.INSTANCE.installApk(app, null);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertThrows(IllegalArgumentException.class, () -> ApkInstaller.INSTANCE.getApkUri(app, apk, "com.other.fileProvider"));
    }
}
