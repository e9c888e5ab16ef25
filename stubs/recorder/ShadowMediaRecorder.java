// Stand-in for the camera's recorder under Robolectric, which records nothing: when recording
// stops, it writes the output file, 16 KiB of stand-in video bytes per second recorded (at least
// one second's worth), so that replay and upload have a file.
package stubs.recorder;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

@Implements(MediaRecorder.class)
public class ShadowMediaRecorder extends org.robolectric.shadows.ShadowMediaRecorder {

    private long startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        long seconds = Math.max(1, (SystemClock.uptimeMillis() - startedAt) / 1000);
        byte[] video = new byte[(int) seconds * 16 * 1024];
        new Random(startedAt).nextBytes(video);
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(video);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
