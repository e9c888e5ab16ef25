/*
 * Tests the Debug screen that debug mode shows when the app starts without a link, by pressing
 * each of its launches and checking the screen that follows by its visible texts. debugLaunch is
 * the shared path: start with no link, check the list of launches, press one, then idle while the
 * canned config loads. The Default launch is followed through recording, saving and upload to the
 * return to the sample portal.
 */
package com.talnotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DebugModeTest extends AppHarness {

    @Before
    public void debugMode() {
        // Set before every test, because with the flag off a start with no link ends on the
        // no-link error screen instead, as LaunchTest expects.
        Config.ENABLE_DEBUG_MODE = true;
    }

    /** Starts the app, presses a launch on the Debug screen and waits for the canned config. */
    static MainActivity debugLaunch(String button) {
        MainActivity activity = launch(null);
        // The six texts must match in this order, so a renamed, added or reordered launch fails
        // here before any button is pressed.
        assertEquals(Arrays.asList("Debug launches", "Default", "With prep time", "With answer time",
                "With prep and answer time", "Error screen"), texts(activity));
        click(activity, button);
        idle(1600);
        return activity;
    }

    @Test
    public void theDebugScreensLaunchesSetPrepTimeAnswerTimeOrShowTheErrorScreen() {
        List<String> prep = texts(debugLaunch("With prep time"));
        // Indexes 2 and 5 are the preparation and answer time values when the attempts take a
        // single line, as on the intro in LaunchTest's defaults test; with a separate attempts
        // label and count, the answer time value would sit at index 6.
        assertEquals(Arrays.asList("10 seconds", "Unlimited time"), Arrays.asList(prep.get(2), prep.get(5)));
        List<String> time = texts(debugLaunch("With answer time"));
        assertEquals(Arrays.asList("Unlimited time", "30 seconds"), Arrays.asList(time.get(2), time.get(5)));
        List<String> both = texts(debugLaunch("With prep and answer time"));
        assertEquals(Arrays.asList("10 seconds", "30 seconds"), Arrays.asList(both.get(2), both.get(5)));
        assertEquals(Collections.singletonList(str("error_misc")), texts(debugLaunch("Error screen")));
    }

    @Test
    public void theDefaultLaunchRecordsAndUploadsOnTheTimerThenReturnsToTheSamplePortal() {
        MainActivity activity = debugLaunch("Default");
        assertEquals("Video Interview Question", texts(activity).get(0));
        click(activity, "Next");
        recordAnswer(activity);
        // The recording is stored in the app's files folder under the debug interview's
        // identifier, the same naming by id that UploadTest checks with save.mp4.
        assertTrue(new File(activity.getFilesDir(), "debugidentifier.mp4").exists());
        click(activity, "Save answer");
        idle(5000);
        // After 5 seconds of idling, the Upload screen is up; the further 10 seconds let the
        // upload finish, leaving only the saved message and the browser start for the return link.
        assertTrue(shows(activity, str("upload_title")));
        idle(10000);
        assertEquals(Collections.singletonList(str("message_answer_saved")), texts(activity));
        assertEquals("http://jobportal.example", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
