package com.talnotor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnotor.utils.AppStrings;
import com.talnotor.utils.EventTracker;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.FutureTask;

/**
 * What the tests share: each starts as a new process would, with the permissions granted and one
 * front camera, and drives MainActivity through the screens' own views.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    @Before
    public void newProcess() throws Exception {
        ShadowCamera.clearCameraInfo();
        Config.ENABLE_DEBUG_MODE = false;
        Config.ACCEPT_REAR_CAMERA = true;
        Config.LANG_CODE = "en";
        Field tracker = EventTracker.class.getDeclaredField("s_eventTracker");
        tracker.setAccessible(true);
        tracker.set(null, null);
    }

    /** Starts the app on the link with the permissions granted and one front camera. */
    static MainActivity launch(String url) {
        AppLauncher.grantPermissions();
        AppLauncher.addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        return AppLauncher.start(url).get();
    }

    static List<String> texts(MainActivity activity) {
        return AppLauncher.visibleTexts(activity);
    }

    /** Lets this much time pass on the main looper's clock. */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for the AsyncTasks started so far (they run one at a time), then for their ends on the main looper. */
    static void finishAsyncTasks() throws Exception {
        FutureTask<Void> last = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(last);
        last.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Record now, the 3-2-1 countdown, the recording, then Done once it is enabled. */
    static void recordAnswer(MainActivity activity) {
        click(activity, "Record now");
        idle(3000);
        idle(3000);
        click(activity, "Done");
    }

    static boolean shows(MainActivity activity, String text) {
        return texts(activity).contains(text);
    }

    /** Waits until the server's event log has a line "ID EVENT_CODE TIMESTAMP"; gives the log. */
    static String waitForEvent(String idAndCode) {
        String[] log = {""};
        AppLauncher.waitFor(() -> {
            try {
                log[0] = TestServer.read("events.txt");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return log[0].contains(idAndCode + " ");
        });
        return log[0];
    }

    static String str(String key) {
        return AppStrings.getString(key);
    }

    /** Clicks the shown, enabled view that has this text. */
    static void click(MainActivity activity, String text) {
        View view = find(AppLauncher.overlay(activity), text);
        assertTrue(text + " is not shown", view != null && view.isShown());
        assertTrue(text + " is not enabled", view.isEnabled());
        view.performClick();
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
