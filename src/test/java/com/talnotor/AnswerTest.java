/*
 * End-to-end Robolectric tests of answering a question. Each test launches MainActivity on a
 * test-server interview link whose config comes from config(). It clicks through the screens by
 * their visible texts and advances the main looper's clock to drive the countdowns. The tests
 * check which screen follows each action and how attempts are counted down. They also check the
 * recorder and video view states, and that the answer is written to ID.mp4 in the app's files dir.
 */
package com.talnotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.VideoView;

import com.talnotor.utils.ScreenDelegate;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.Arrays;

public class AnswerTest extends AppHarness {

    /**
     * For example, config(2, 30, 125) gives
     * {"rerecord_limit":2,"max_video_prep_time":30,"max_video_record_time":125}. With no
     * attempt_number, the attempts left equal the first argument.
     */
    static String config(int attempts, int prep, int time) {
        return "{\"rerecord_limit\":" + attempts + ",\"max_video_prep_time\":" + prep + ",\"max_video_record_time\":" + time + "}";
    }

    @Test
    public void withPrepTimeTheAnswerIsRecordedAfterTheCountdown() throws Exception {
        MainActivity activity = launch(TestServer.interview("answer", config(2, 30, 125)));
        click(activity, "Next");
        assertTrue(texts(activity).containsAll(Arrays.asList("Prep", "00:30", "Record now", "Cancel")));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.privacyPolicy).getVisibility());
        // 1500 ms of looper time moves the prep countdown from 00:30 to 00:29.
        idle(1500);
        assertTrue(shows(activity, "00:29"));

        click(activity, "Record now");
        // Record now starts a 3-2-1 countdown, so after 3000 ms the recorder must be recording.
        assertTrue(shows(activity, "3"));
        idle(3000);
        Object controller = field(activity, "_controller");
        MediaRecorder recorder = field(controller, "_recorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        ((ScreenDelegate) controller).screenDidSendMessage("start_recording_video");
        assertSame(recorder, field(controller, "_recorder"));
        // Lets a short stretch of real time and looper time pass; the answer timer must not have
        // reached 00:00 yet.
        Thread.sleep(100);
        idle(100);
        assertFalse(shows(activity, "00:00"));

        idle(3000);
        // Done can be clicked only after the further 3000 ms; click fails if it is still disabled.
        click(activity, "Done");
        for (String button : new String[] {"Replay", "Record again", "Save answer"}) {
            assertTrue(button, find(AppLauncher.overlay(activity), button).isEnabled());
        }
        // The file must hold data, which shows that the recorder stopped cleanly after the take.
        assertTrue(new File(activity.getFilesDir(), "answer.mp4").length() > 0);
    }

    @Test
    public void withoutPrepTimeNextOpensTheStartRecordingScreen() throws Exception {
        MainActivity activity = launch(TestServer.interview("no-prep", config(2, 0, 125)));
        click(activity, "Next");
        // With no prep time, Next opens the Start Recording screen and its timer reads 00:00.
        assertTrue(texts(activity).containsAll(Arrays.asList("Answer", "00:00", "Record now", "Cancel")));
        assertFalse(shows(activity, "Prep"));
        click(activity, "Record now");
        assertTrue(shows(activity, "Done"));
    }

    @Test
    public void thePrepCountdownReachingZeroOpensTheRecordScreen() throws Exception {
        MainActivity activity = launch(TestServer.interview("prep-ends", config(2, 30, 125)));
        click(activity, "Next");
        assertFalse(shows(activity, "Done"));
        // Waits at most 60 seconds of looper time, one second at a time; a 30-second prep should
        // reach the Record screen well before that.
        for (int second = 0; second < 60 && !shows(activity, "Done"); second++) {
            idle(1000);
        }
        assertTrue(shows(activity, "Done"));
    }

    @Test
    public void replayPlaysTheAnswerUntilDoneWatching() throws Exception {
        MainActivity activity = launch(TestServer.interview("replay", config(2, 0, 125)));
        click(activity, "Next");
        recordAnswer(activity);
        click(activity, "Replay");
        VideoView video = activity.findViewById(R.id.movie_player);
        assertEquals(View.VISIBLE, video.getVisibility());
        // The replay must play the file named after the interview id.
        assertEquals(new File(activity.getFilesDir(), "replay.mp4").getPath(), shadowOf(video).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        click(activity, "Done watching");
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
        assertEquals(View.INVISIBLE, video.getVisibility());
        assertTrue(find(AppLauncher.overlay(activity), "Save answer").isEnabled());
    }

    @Test
    public void recordAgainUsesUpAnAttemptUntilNoneAreLeft() throws Exception {
        // With one attempt, Record again leaves 0 attempts: Cancel is hidden, and the next Review
        // no longer offers Record again.
        MainActivity activity = launch(TestServer.interview("again", config(1, 30, 125)));
        assertTrue(shows(activity, "1 attempt"));
        click(activity, "Next");
        recordAnswer(activity);
        click(activity, "Record again");
        assertTrue(texts(activity).containsAll(Arrays.asList("Attempts left", "0", "Prep")));
        assertFalse(shows(activity, "Cancel"));
        recordAnswer(activity);
        assertTrue(shows(activity, "Replay"));
        assertFalse(shows(activity, "Record again"));

        // A limit of 0 hides Cancel from the start.
        activity = launch(TestServer.interview("no-attempts", config(0, 0, 125)));
        click(activity, "Next");
        assertTrue(shows(activity, "Record now"));
        assertFalse(shows(activity, "Cancel"));
    }

    @Test
    public void cancelUsesUpAnAttemptAndGoesBackToIntroOrReview() throws Exception {
        MainActivity activity = launch(TestServer.interview("cancel", config(3, 30, 125)));
        click(activity, "Next");
        // Cancel starts disabled and is enabled after 2 seconds.
        assertFalse(find(AppLauncher.overlay(activity), "Cancel").isEnabled());
        idle(2000);
        click(activity, "Cancel");
        // The Cancel from Prep spent one attempt, so 3 becomes 2.
        assertTrue(texts(activity).containsAll(Arrays.asList("Video Interview Question", "2 attempts")));

        click(activity, "Next");
        recordAnswer(activity);
        click(activity, "Record again");
        idle(2000);
        click(activity, "Cancel");
        // Attempts go 2, then 1 after Record again, then 0 after Cancel. Because a take exists,
        // Cancel goes back to Review, which now lacks Record again.
        assertTrue(shows(activity, "Save answer"));
        assertFalse(shows(activity, "Record again"));
    }

    @Test
    public void theAnswerTimeRunningOutOpensReview() throws Exception {
        MainActivity activity = launch(TestServer.interview("timed", config(0, 0, 5)));
        click(activity, "Next");
        click(activity, "Record now");
        idle(3000);
        long started = System.currentTimeMillis();
        // Polls in 42 ms steps of looper time. Review must not appear until at least 4500 ms have
        // passed, against the 5-second answer time.
        AppLauncher.waitFor(() -> {
            idle(42);
            return shows(activity, "Save answer");
        });
        assertTrue(System.currentTimeMillis() - started >= 4500);
        assertTrue(new File(activity.getFilesDir(), "timed.mp4").exists());
    }

    @Test
    public void aBackCameraIsUsedOnlyWhileRearCamerasAreAccepted() throws Exception {
        String link = TestServer.interview("back", config(0, 0, 125));
        AppLauncher.grantPermissions();
        // Only a back camera is added here, so it gets id 0 and is used while rear cameras are
        // accepted.
        AppLauncher.addCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        MainActivity activity = AppLauncher.start(link).get();
        click(activity, "Next");
        recordAnswer(activity);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(new File(activity.getFilesDir(), "back.mp4").exists());

        // The same single back camera no longer qualifies, so the only text shown is the no-camera
        // message.
        Config.ACCEPT_REAR_CAMERA = false;
        assertEquals(Arrays.asList(str("error_no_camera")), texts(AppLauncher.start(link).get()));
    }
}
