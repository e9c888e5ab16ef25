/*
 * Tests how MainActivity reads an interview link and runs its first screen. Each test adds an
 * interview to the shared TestServer, opens its vidresponse link and checks the screen by its
 * texts. Others drive permission results, pausing, the privacy menu and the event log. CONFIG's
 * keys appear on the intro: prep 30 gives "30 seconds", record 125 gives "2 minutes 5 seconds",
 * and rerecord_limit 2 with attempt_number 0 gives "2 attempts".
 */
package com.talnotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.server.InterviewServer;

public class LaunchTest extends AppHarness {

    /**
     * Worked numbers: 125 seconds is shown as "2 minutes 5 seconds", and 2 re-records less 0
     * attempts used leaves "2 attempts".
     */
    static final String CONFIG = "{\"rerecord_limit\":2,\"attempt_number\":0,\"max_video_prep_time\":30,\"max_video_record_time\":125}";

    @Test
    public void anInterviewLinkOpensTheIntroScreen() throws Exception {
        MainActivity activity = launch(TestServer.interview("launch", CONFIG));
        assertEquals(Arrays.asList("Video Interview Question", "Preparation time", "30 seconds", "Re-record attempts",
                "2 attempts", "Answer time", "2 minutes 5 seconds", "Next"), texts(activity));
    }

    @Test
    public void anUnknownIdAnotherSchemeAndNoLinkEndOnTheErrorScreen() throws Exception {
        // The id is not in interviews.json, so the server answers the config request with 404 and
        // the app shows the fetch error; the privacy menu is hidden on that screen.
        MainActivity activity = launch(TestServer.link("unknown", "https://localhost/uploads/x"));
        assertEquals(Collections.singletonList(str("error_fetch")), texts(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.privacyPolicy).getVisibility());
        // Swapping the vidresponse scheme for https turns a well-formed link into an invalid one.
        assertEquals(Collections.singletonList(str("error_invalid_link")),
                texts(launch(TestServer.link("x", "u").replace("vidresponse:", "https:"))));
        assertEquals(Collections.singletonList(str("error_no_link")), texts(launch(null)));
    }

    @Test
    public void onlyTheRespondCommandWithIdAndBaseUrlIsAnInterview() throws Exception {
        String link = TestServer.interview("rules", CONFIG);
        assertEquals("Video Interview Question", texts(launch(link)).get(0));
        // Each variant breaks one rule: another command, no id parameter, or base_url renamed to
        // base; each must give the invalid-link error rather than a fetch.
        for (String notInterview : new String[] {link.replace("command.respond", "command.other"),
                link.replace("?id=rules&", "?"), link.replace("&base_url=", "&base=")}) {
            assertEquals(Collections.singletonList(str("error_invalid_link")), texts(launch(notInterview)));
        }
    }

    @Test
    public void missingKeysTakeTheirDefaultsAndAttemptsLeftStayAtLeastZero() throws Exception {
        // Worked case: rerecord_limit 1 with attempt_number 3 would leave -2 attempts, which is
        // held at zero and shown as the last-attempt text in place of the attempts label and
        // count; the missing prep and record keys both show "Unlimited time".
        MainActivity activity = launch(TestServer.interview("defaults", "{\"rerecord_limit\":1,\"attempt_number\":3}"));
        assertEquals(Arrays.asList("Video Interview Question", "Preparation time", "Unlimited time",
                str("intro_last_attempt"), "Answer time", "Unlimited time", "Next"), texts(activity));
    }

    @Test
    public void deniedPermissionsStillLoadAndGrantedOnesScheduleARestart() throws Exception {
        String link = TestServer.interview("permissions", CONFIG);
        AppLauncher.addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        String[] permissions = {Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        int denied = PackageManager.PERMISSION_DENIED;
        int granted = PackageManager.PERMISSION_GRANTED;

        // No permissions are granted here, so setup requests all three, as the next assertion
        // checks.
        ActivityController<MainActivity> controller = org.robolectric.Robolectric.buildActivity(MainActivity.class,
                new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(link))).setup();
        MainActivity activity = controller.get();
        assertEquals(Arrays.asList(permissions), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // The dialog pauses the activity; the denial comes before it resumes, and one controller starts.
        List<View> screens = new ArrayList<>();
        // Counts every view the overlay gains from here on, so a second screen or a second load
        // after the denial would make the count 2.
        AppLauncher.overlay(activity).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View parent, View child) { screens.add(child); }
            public void onChildViewRemoved(View parent, View child) { }
        });
        // Pause, result, resume: the same order as when the system dialog covers the activity.
        controller.pause();
        activity.onRequestPermissionsResult(1, permissions, new int[] {denied, denied, denied});
        controller.resume();
        AppLauncher.waitFor(() -> AppLauncher.overlay(activity).getChildCount() > 0);
        finishAsyncTasks();
        assertEquals("Video Interview Question", texts(activity).get(0));
        assertEquals(1, screens.size());

        // Holds the status passed to System.exit; -1 means exit was not called.
        int[] exitStatus = {-1};
        System.setSecurityManager(new SecurityManager() {
            // Left empty so that every check other than exit passes while this manager is
            // installed.
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // Records the status and throws, so the JVM running the tests does not exit.
                exitStatus[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            // A partial grant must neither exit nor restart; only all three granted leads to the
            // exit with status 0.
            activity.onRequestPermissionsResult(1, permissions, new int[] {granted, granted, denied});
            assertEquals(-1, exitStatus[0]);
            activity.onRequestPermissionsResult(1, permissions, new int[] {granted, granted, granted});
        } finally {
            // Removed in finally so later tests run without the exit trap, even when an assertion
            // here fails.
            System.setSecurityManager(null);
        }
        assertEquals(1, activity.getSharedPreferences("vidresponse", Context.MODE_PRIVATE).getInt("didJustAcceptPermissions", 0));
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The restart alarm carries the same link, so the relaunched app reopens this interview.
        assertEquals(link, shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getDataString());
        assertEquals(0, exitStatus[0]);
    }

    @Test
    public void thePrivacyMenuOpensTheSupportAndTermsPages() throws Exception {
        MainActivity activity = launch(TestServer.interview("privacy", CONFIG));
        View privacy = activity.findViewById(R.id.privacyPolicy);
        assertEquals(View.VISIBLE, privacy.getVisibility());
        privacy.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The menu's click listener is called directly with each item; the two items open the
        // support and terms pages in that order.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.support));
        assertEquals("https://talnotor.com/video-interviewing/applicant-support/", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.terms));
        assertEquals("https://talnotor.com/privacy/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void pausingReleasesTheCameraAndResumingShowsTheInterruption() throws Exception {
        AppLauncher.grantPermissions();
        AppLauncher.addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        ActivityController<MainActivity> controller = AppLauncher.start(TestServer.interview("pause", CONFIG));
        MainActivity activity = controller.get();
        // Reads the private field _controller, then its _camera, through the harness's field
        // helper, so renaming either field breaks this test.
        Camera camera = field(field(activity, "_controller"), "_camera");
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        // Pausing empties the overlay as well as releasing the camera; on resume the interview
        // does not come back, and the interrupted error is shown instead.
        assertEquals(0, AppLauncher.overlay(activity).getChildCount());
        controller.resume();
        AppLauncher.waitFor(() -> AppLauncher.overlay(activity).getChildCount() > 0);
        assertEquals(Collections.singletonList(str("error_interrupted")), texts(activity));
    }

    @Test
    public void nextIsPostedToTheServersEventLog() throws Exception {
        MainActivity activity = launch(TestServer.interview("events", CONFIG));
        click(activity, "Next");
        // The server logs each event as a line of id, event code and timestamp, so "events next"
        // matches the Next press of the interview with id "events".
        waitForEvent("events next");
    }

    @Test
    public void eventsThatFailToPostAreSentOnceTheServerIsBack() throws Exception {
        String link = TestServer.interview("retry", "{\"rerecord_limit\":1}");
        // A second server on a free port shares TestServer's data folder, so it serves the same
        // interviews.json and logs to the same events file that waitForEvent reads.
        HttpsServer server = InterviewServer.start(0, TestServer.data);
        int port = server.getAddress().getPort();
        // The link's encoded base URL is swapped for this server's, so every request from the app,
        // the later event posts included, goes to the port that is stopped and restarted here.
        MainActivity activity = launch(link.replace(TestServer.encode(TestServer.baseUrl()), TestServer.encode("https://localhost:" + port)));
        // Stopped after the intro has loaded, so the Next and Record now events fail to post.
        server.stop(0);
        click(activity, "Next");
        click(activity, "Record now");
        finishAsyncTasks();

        // Restarted on the same port, because the app keeps the base URL from the link; both
        // events must then reach the log.
        server = InterviewServer.start(port, TestServer.data);
        waitForEvent("retry next");
        waitForEvent("retry start_recording");
        server.stop(0);
    }
}
