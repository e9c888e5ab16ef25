/*
 * Tests saving an answer. saveAnswer drives Next, the recording and Save answer up to the Upload
 * screen; the tests then wait for the saved or upload-error text and check what reached the
 * server's data folder and record log, and the browser intent to the return URL. The last test
 * checks that the upload status receiver routes broadcasts by their status code and ignores other
 * actions.
 */
package com.talnotor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.talnotor.uploadservice.AbstractUploadServiceReceiver;
import com.talnotor.uploadservice.UploadService;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.InterviewServer;

public class UploadTest extends AppHarness {

    static final String CONFIG = "{\"rerecord_limit\":1}";

    /** Records an answer and presses Save answer; gives the Upload screen's progress bar. */
    static ProgressBar saveAnswer(MainActivity activity) {
        click(activity, "Next");
        recordAnswer(activity);
        click(activity, "Save answer");
        // The progress bar is taken from the direct children of the current screen, the overlay's
        // first child.
        ViewGroup screen = (ViewGroup) AppLauncher.overlay(activity).getChildAt(0);
        int i = 0;
        while (!(screen.getChildAt(i) instanceof ProgressBar)) {
            i++;
        }
        return (ProgressBar) screen.getChildAt(i);
    }

    static void waitForText(MainActivity activity, String text) {
        // Bounded by waitFor's 20-second limit, after which the test fails with "timed out".
        AppLauncher.waitFor(() -> shows(activity, text));
    }

    @Test
    public void savingUploadsTheAnswerWithProgressCreatesItsRecordAndReturnsToThePortal() throws Exception {
        MainActivity activity = launch(TestServer.interview("save", CONFIG));
        ProgressBar progress = saveAnswer(activity);
        // The progress is still 0 right after pressing Save answer; it must rise by the time the
        // saved text shows.
        assertEquals(0, progress.getProgress());
        waitForText(activity, str("message_answer_saved"));

        assertTrue(progress.getProgress() > 0);
        // The uploaded file must match the local recording byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(activity.getFilesDir(), "save.mp4").toPath()),
                Files.readAllBytes(TestServer.data.resolve("uploads/save.mp4")));
        // The record line's key is the upload path relative to the server's data folder.
        assertTrue(TestServer.read("records.txt").contains("file_name=save.mp4 key=uploads/save.mp4 id=save\n"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://portal.example/done", browser.getDataString());

        // An upload that throws on its way (an http link) fails, though an answer is stored under its key.
        activity = launch(TestServer.link("save", TestServer.baseUrl().replace("https:", "http:") + "/uploads/save.mp4"));
        saveAnswer(activity);
        waitForText(activity, str("error_upload"));
    }

    @Test
    public void aRefusedUploadADownServerOrAKeyTheServerNeverGotEndOnTheErrorScreen() throws Exception {
        // The interview must exist, since the server's create request checks the id against
        // interviews.json.
        TestServer.interview("refused", CONFIG);
        int closedPort;
        // Takes a free port and closes it, so nothing listens there during the test.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        HttpsServer otherServer = InterviewServer.start(0, Files.createTempDirectory("other-server"));
        // Three failures: a path outside /uploads/, which the server answers with 404; a closed
        // port; and a second server with its own data folder, which takes the file, so the main
        // server has no file under that key.
        for (String uploadUrl : new String[] {TestServer.baseUrl() + "/elsewhere/refused.mp4",
                "https://localhost:" + closedPort + "/uploads/refused.mp4",
                "https://localhost:" + otherServer.getAddress().getPort() + "/uploads/refused.mp4"}) {
            MainActivity activity = launch(TestServer.link("refused", uploadUrl));
            saveAnswer(activity);
            waitForText(activity, str("error_upload"));
        }
        otherServer.stop(0);
    }

    @Test
    public void aRegisteredReceiverGetsTheUploadStatusBroadcastsOnly() throws Exception {
        // Launched without a link, only to have a Context for registering the receiver and sending
        // broadcasts.
        MainActivity activity = launch(null);
        List<String> calls = new ArrayList<>();
        AbstractUploadServiceReceiver receiver = new AbstractUploadServiceReceiver() {
            public void onProgress(String id, int progress) { calls.add("progress " + id + " " + progress); }
            public void onCompleted(String id, int code, String message) { calls.add("completed " + id + " " + code + " " + message); }
            public void onError(String id, Exception ex) { calls.add("error " + id + " " + ex.getMessage()); }
        };
        receiver.register(activity);
        // Status 1 carries progress, 2 the server's response code and message, 3 the exception;
        // the receiver maps them to onProgress, onCompleted and onError.
        activity.sendBroadcast(new Intent(UploadService.getActionBroadcast()).putExtra("status", 1).putExtra("id", "a").putExtra("progress", 40));
        activity.sendBroadcast(new Intent(UploadService.getActionBroadcast()).putExtra("status", 2).putExtra("id", "a")
                .putExtra("serverResponseCode", 200).putExtra("serverResponseMessage", "OK"));
        activity.sendBroadcast(new Intent(UploadService.getActionBroadcast()).putExtra("status", 3).putExtra("id", "a")
                .putExtra("errorException", new IOException("lost")));
        // Sent under another action, so the receiver must not see it; the expected list has no
        // entry for id "b".
        activity.sendBroadcast(new Intent("com.talnotor.other").putExtra("status", 1).putExtra("id", "b"));
        // Lets the main looper deliver the broadcasts before the receiver is unregistered.
        idle(10);
        receiver.unregister(activity);
        assertEquals(Arrays.asList("progress a 40", "completed a 200 OK", "error a lost"), calls);
    }
}
