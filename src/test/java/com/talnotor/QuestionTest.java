/*
 * Tests the question screen that follows Next. The question is an HTML page loaded into a WebView,
 * so the tests read the loaded page, call the page's JavaScript bridge to act as if the video
 * ended, and check the native buttons and countdown around it. The configs cover a text question,
 * autoplay with the prep countdown, autorecord without prep time, an audio question by token, and
 * a question shown only once recording starts.
 */
package com.talnotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;

import java.util.Arrays;

public class QuestionTest extends AppHarness {

    /**
     * The %20 in the file name checks that the page carries the URL exactly as given, without
     * decoding it.
     */
    static final String VIDEO = "https://localhost/question%20one.mp4";

    static WebView questionView(MainActivity activity) {
        // The current screen is the overlay's first child; only its direct children are searched,
        // and a screen with no WebView fails with "no question view".
        ViewGroup screen = (ViewGroup) AppLauncher.overlay(activity).getChildAt(0);
        for (int i = 0; i < screen.getChildCount(); i++) {
            if (screen.getChildAt(i) instanceof WebView) {
                return (WebView) screen.getChildAt(i);
            }
        }
        throw new AssertionError("no question view");
    }

    /** The page as it was loaded: as it is, so that its '#' and '%' are not read as URL syntax. */
    static String page(MainActivity activity) {
        return shadowOf(questionView(activity)).getLastLoadDataWithBaseURL().data;
    }

    /** What the page does when the question video ends. */
    static void videoEnds(MainActivity activity) throws Exception {
        // The bridge object is looked up by the name video_question and its videoHasStopped method
        // called reflectively, so the test depends only on those two names, not on the bridge's
        // class.
        Object page = shadowOf(questionView(activity)).getJavascriptInterface("video_question");
        page.getClass().getMethod("videoHasStopped").invoke(page);
    }

    @Test
    public void aTextQuestionShowsItsTextsAndTogglesTheQuestionAndTheVideoShade() throws Exception {
        String config = "{\"rerecord_limit\":1,\"max_video_prep_time\":30,\"question_url\":null,"
                + "\"question_label\":\"Why us?\",\"descriptive_text\":\"Be brief.\"}";
        MainActivity activity = launch(TestServer.interview("text", config));
        click(activity, "Next");
        // The label and descriptive text go into the page as two consecutive divs.
        assertTrue(page(activity).contains("<div>Why us?</div>\n<div>Be brief.</div>"));
        assertTrue(questionView(activity).isShown());
        idle(600);
        click(activity, "Hide question");
        assertFalse(questionView(activity).isShown());
        idle(600);
        click(activity, "Hide video");
        // The shade's state survives pressing Record now: the button still offers "Show video"
        // after recording starts.
        assertTrue(shows(activity, "Show video"));
        click(activity, "Record now");
        assertTrue(shows(activity, "Show video"));
        idle(600);
        click(activity, "Show video");
        assertTrue(shows(activity, "Hide video"));

        // replace("30", "0") sets max_video_prep_time to 0, so the same text question is checked
        // without preparation time.
        activity = launch(TestServer.interview("text-no-prep", config.replace("30", "0")));
        click(activity, "Next");
        assertTrue(page(activity).contains("<div>Why us?</div>\n<div>Be brief.</div>"));
    }

    @Test
    public void anAutoplayedVideoHoldsThePrepCountdownUntilItEnds() throws Exception {
        MainActivity activity = launch(TestServer.interview("video", "{\"rerecord_limit\":1,\"max_video_prep_time\":30,"
                + "\"question_url\":\"" + VIDEO + "\",\"autoplay\":true}"));
        click(activity, "Next");
        String page = page(activity);
        assertTrue(page.contains("<source src=\"" + VIDEO + "\" type=\"video/mp4\""));
        assertFalse(page.contains("controls"));
        // With autoplay and no hide_countdown, the page's countdown style is display:
        // inline-block.
        assertTrue(page.contains("#countdown {\n         display: inline-block;"));
        idle(2000);
        // After 2 seconds there is still no Record now and no "00:28", so the prep countdown has
        // not been running while the video plays.
        assertFalse(shows(activity, "Record now"));
        assertFalse(shows(activity, "00:28"));

        videoEnds(activity);
        assertTrue(shows(activity, "Record now"));
        idle(1500);
        // Worked numbers: with 30 seconds of prep, "00:29" shows 1.5 seconds after the video ends,
        // which shows the countdown began at the end; had it run from loading, 3.5 seconds would
        // have passed and it would read less.
        assertTrue(shows(activity, "00:29"));
    }

    @Test
    public void withoutPrepTimeAnAutorecordedVideoEndingStartsTheRecording() throws Exception {
        MainActivity activity = launch(TestServer.interview("autorecord", "{\"rerecord_limit\":1,\"question_url\":\""
                + VIDEO + "\",\"autoplay\":true,\"autorecord\":true,\"hide_countdown\":true}"));
        click(activity, "Next");
        // hide_countdown gives the countdown style display: none.
        assertTrue(page(activity).contains("#countdown {\n         display: none;"));
        videoEnds(activity);
        // With no prep time and autorecord on, the end of the video starts recording at once, so
        // the screen offers Done.
        assertTrue(shows(activity, "Done"));
    }

    @Test
    public void anAudioQuestionIsFetchedByItsToken() throws Exception {
        MainActivity activity = launch(TestServer.interview("audio", "{\"question_url\":\"https://localhost/q.mp3?v=1\","
                + "\"video_token_id\":\"tok\"}"));
        click(activity, "Next");
        assertTrue(page(activity).contains("<audio id='video_question' controlsList='nodownload'"));
        // The audio source is not the question_url but the server's get_video_url path with the
        // token, with type audio/mpeg.
        assertTrue(page(activity).contains("<source src=\"" + TestServer.baseUrl() + "/get_video_url?token=tok\" type=\"audio/mpeg\""));
    }

    @Test
    public void aQuestionAfterRecordingShowsOnceTheRecordingStarts() throws Exception {
        MainActivity activity = launch(TestServer.interview("after", "{\"rerecord_limit\":1,\"max_video_prep_time\":30,"
                + "\"question_url\":\"" + VIDEO + "\",\"question_after_recording\":true}"));
        // With question_after_recording, the intro has no preparation time lines, even though
        // max_video_prep_time is 30.
        assertEquals(Arrays.asList("Video Interview Question", "Re-record attempts", "1 attempt", "Answer time",
                "Unlimited time", "Next"), texts(activity));
        click(activity, "Next");
        // Before recording, the page holds only the notice that the question is displayed once
        // recording starts.
        assertTrue(page(activity).contains(str("question_displayed_once_recording")));
        click(activity, "Record now");
        idle(3000);
        // After recording starts, the page is loaded again with the video source and its controls.
        String page = page(activity);
        assertTrue(page.contains("<source src=\"" + VIDEO + "\" type=\"video/mp4\""));
        assertTrue(page.contains("onerror='videoError();' controls>"));
        assertTrue(page.contains("if (false) {"));
        assertEquals(View.VISIBLE, questionView(activity).getVisibility());
        assertTrue(shows(activity, "Hide question"));

        idle(3000);
        click(activity, "Done");
        String events = waitForEvent("after done_recording_video");
        // split with limit -1 gives one more piece than there are matches, so a count of 1 means
        // exactly one start_recording_video event was logged for this interview.
        assertEquals(1, events.split("after start_recording_video ", -1).length - 1);
    }
}
