/*
 * Runs one video-interview session. startWithURL checks the launch link and either shows a message
 * or calls launch, which opens a camera and asks JSONFetcher for the interview config. When the
 * config arrives, didFinishFetchingJSON keeps it, works out the attempts left and shows the Intro
 * screen. From then on each screen reports the user's actions through screenDidSendMessage, which
 * picks the next screen, starts or stops a MediaRecorder on the shared camera and finally hands
 * the answer file to the Upload screen. The config, the attempts counter, the answer file and the
 * current state are shared by all these steps, and after stop the fetch callbacks and messages do
 * nothing.
 */
package com.talnotor.screens;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.joshdholtz.sentry.Sentry;
import com.talnotor.Config;
import com.talnotor.utils.AppStrings;
import com.talnotor.utils.EventTracker;
import com.talnotor.utils.JSONFetcher;
import com.talnotor.utils.JSONFetcherDelegate;
import com.talnotor.utils.LayoutMetrics;
import com.talnotor.utils.Screen;
import com.talnotor.utils.ScreenDelegate;
import com.talnotor.utils.URLParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Joins the screens: opens the interview link, fetches its config, owns the camera and moves from
 * screen to screen on the messages the screens send.
 */
public class ScreenController implements ScreenDelegate, JSONFetcherDelegate, TextureView.SurfaceTextureListener {

    // Views handed in by MainActivity
    public VideoView                m_videoView = null;
    /**
     * Shows the camera preview; openCamera registers this class as its listener, so it must be set
     * before startWithURL reaches launch.
     */
    public TextureView              m_movieRecorderView = null;
    public ImageView                m_imageView = null;
    /**
     * showScreen sets its visibility on every screen change, so it must be set before any screen
     * is shown.
     */
    public ImageButton              m_privacyPolicy = null;

    // Instance Variables
    private Activity                _activity = null;
    private RelativeLayout          _rootView = null;
    private LayoutMetrics           _metrics = null;
    /**
     * The last screen shown or operation started; the done_recording_video case acts only while it
     * is SCREEN_RECORD.
     */
    private ScreenControllerState   _state = null;
    private Screen                  _screen = null;
    private URLParser               _urlParser = null;
    /**
     * Starts empty so that every optX read made before the fetch finishes gets its default.
     */
    private JSONObject              _config = new JSONObject();
    private String                  _id = null;
    private String                  _baseUrl = null;
    /**
     * Derived in didFinishFetchingJSON and lowered by Record again and Cancel.
     */
    private int                     _attemptsLeft = 0;
    /**
     * Debug overrides for the config's prep and answer times; each applies only when above 0.
     */
    private int                     _debugPrepTime = 0;
    private int                     _debugRecordTime = 0;
    /**
     * Carries the video shade from each screen to the next through configure.
     */
    private boolean                 _isVideoShaded = false;
    private boolean                 _stopped = false;
    /**
     * Set only when a recording stops without error; Cancel uses it to choose between Review and
     * Intro.
     */
    private boolean                 _hasAnswer = false;
    private Camera                  _camera = null;
    private MediaRecorder           _recorder = null;
    private File                    _answerFile = null;

    // Functions
    public ScreenController(Activity activity, RelativeLayout rootView) {
        _activity = activity;
        _rootView = rootView;
    }

    public void startWithURL(String url) {
        // Every screen, error messages included, needs _metrics, so it is set before any branch
        // below shows one.
        _metrics = new LayoutMetrics(_rootView);
        _metrics.m_context = _activity;

        // The Debug screen then waits for a debug_* message, which calls launchDebug.
        if (Config.ENABLE_DEBUG_MODE) {
            // Debug launches post no events.
            EventTracker.initializeInstance("");
            showScreen(ScreenControllerState.SCREEN_DEBUG);
            return;
        }
        _urlParser = new URLParser(url);
        if (url == null) {
            showMessage("error_no_link");
        } else if (url.equals("")) {
            showMessage("error_interrupted");
        } else if (!isInterviewLink(_urlParser)) {
            showMessage("error_invalid_link");
        } else {
            launch();
        }
    }

    /**
     * An interview link is vidresponse://command.respond with an id and a base_url.
     */
    private static boolean isInterviewLink(URLParser parser) {
        // The constants are on the left of equals, so a null scheme or host gives false.
        // TextUtils.isEmpty treats a missing and an empty parameter alike.
        return "vidresponse".equals(parser.m_scheme) && "command.respond".equals(parser.m_host)
                && !TextUtils.isEmpty(parser.getParam("id")) && !TextUtils.isEmpty(parser.getParam("base_url"));
    }

    /**
     * Runs the interview from URLParser's sample link and JSONFetcher's canned config, with these
     * prep and answer times when they are above 0.
     */
    private void launchDebug(int prepTime, int recordTime) {
        // These stay set for the rest of the session and are written into the config in
        // didFinishFetchingJSON.
        _debugPrepTime = prepTime;
        _debugRecordTime = recordTime;
        _urlParser = new URLParser();
        _urlParser.enableDebugMode(true);
        _urlParser.parseURL(null);
        launch();
    }

    /**
     * Opens the camera and fetches the config. EventTracker keeps its first base URL, so in debug
     * mode it stays disabled.
     */
    private void launch() {
        _id = _urlParser.getParam("id");
        _baseUrl = _urlParser.getParam("base_url");
        EventTracker.initializeInstance(_baseUrl);

        // Without a camera no fetch is started, so the session ends on this message.
        if (!openCamera()) {
            showMessage("error_no_camera");
            return;
        }

        // OP_LAUNCH marks the wait for the config; didFinishFetchingJSON replaces it with
        // OP_LOCALIZE.
        _state = ScreenControllerState.OP_LAUNCH;
        // Only the id is encoded; the base URL is used as given. An id of "a b" is sent as "a+b",
        // because URLEncoder writes a space as a plus sign.
        JSONFetcher fetcher = new JSONFetcher(_baseUrl + "/vidresponse-interview?id=" + encode(_id), this);
        fetcher.enableDebugMode(Config.ENABLE_DEBUG_MODE);
        fetcher.fetchJSON();
    }

    private static String encode(String value) {
        try {
            // UTF-8 is a charset that every Java platform must support, so the fallback that
            // returns the raw value is not expected to run.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    // -----------------------------
    // CAMERA
    // -----------------------------

    /**
     * Opens the front camera, or the back one when Config.ACCEPT_REAR_CAMERA allows it.
     */
    private boolean openCamera() {
        // -1 means no camera has been picked yet.
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The first front camera wins and ends the loop. Until one is found, the first camera of
        // any other facing is kept, but only if rear cameras are accepted. For cameras [back,
        // front], cameraId becomes 0 and then 1. With only a back camera and ACCEPT_REAR_CAMERA
        // false, it stays -1 and the method returns false.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            } else if (cameraId < 0 && Config.ACCEPT_REAR_CAMERA) {
                cameraId = i;
            }
        }
        if (cameraId < 0) {
            return false;
        }
        try {
            // Camera.open throws a RuntimeException when the camera is in use or cannot be
            // connected.
            _camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Sentry.captureException(e);
            return false;
        }
        // If the texture is already available the preview starts now; otherwise
        // onSurfaceTextureAvailable starts it later. Without both paths there could be no preview.
        m_movieRecorderView.setSurfaceTextureListener(this);
        if (m_movieRecorderView.isAvailable()) {
            startPreview(m_movieRecorderView.getSurfaceTexture());
        }
        return true;
    }

    private void startPreview(SurfaceTexture surface) {
        try {
            _camera.setPreviewTexture(surface);
            _camera.startPreview();
        } catch (IOException e) {
            Sentry.captureException(e);
        }
    }

    /**
     * Records the camera to ID.mp4 in the app's files dir. A start while recording is ignored.
     */
    private void startRecordingVideo() {
        // The test sends start_recording_video twice and expects the same recorder, so this guard
        // must stay.
        if (_recorder != null) {
            return;
        }
        // Each take is written to the same ID.mp4, so a new recording replaces the earlier one.
        _answerFile = new File(_activity.getFilesDir(), _id + ".mp4");
        _recorder = new MediaRecorder();
        try {
            // MediaRecorder needs the camera unlocked before setCamera. Its setters must come in
            // this order: sources, then the output format, then the encoders and the file, then
            // prepare, then start.
            _camera.unlock();
            _recorder.setCamera(_camera);
            _recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            _recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            _recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            _recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            _recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            _recorder.setOutputFile(_answerFile.getPath());
            _recorder.prepare();
            _recorder.start();
        } catch (IOException | RuntimeException e) {
            Sentry.captureException(e);
            // Releasing clears _recorder and locks the camera again, so the preview keeps working
            // and a later start is possible.
            releaseRecorder();
            showMessage("error_recording");
        }
    }

    private void stopRecordingVideo() {
        if (_recorder != null) {
            try {
                // MediaRecorder.stop throws a RuntimeException when no valid data was recorded; in
                // that case _hasAnswer is left unchanged.
                _recorder.stop();
                _hasAnswer = true;
            } catch (RuntimeException e) {
                Sentry.captureException(e);
            }
            releaseRecorder();
        }
    }

    private void releaseRecorder() {
        // Callers must check that _recorder is not null first. The camera is locked again so this
        // process keeps using it after MediaRecorder lets go.
        _recorder.release();
        _recorder = null;
        _camera.lock();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The texture can become available before openCamera has set _camera; in that case
        // openCamera's isAvailable check starts the preview instead.
        if (_camera != null) {
            startPreview(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true tells the TextureView to release the surface texture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    // -----------------------------
    // CONFIG (JSONFetcherDelegate)
    // -----------------------------

    @Override
    public void didFinishFetchingJSON(JSONObject jsonObject) {
        // A fetch that ends after stop must not show screens.
        if (_stopped) {
            return;
        }
        _config = jsonObject;
        try {
            // The debug times override whatever the config holds.
            if (_debugPrepTime > 0) {
                _config.put("max_video_prep_time", _debugPrepTime);
            }
            if (_debugRecordTime > 0) {
                _config.put("max_video_record_time", _debugRecordTime);
            }
        } catch (JSONException e) {
            Sentry.captureException(e);
        }
        // For example, rerecord_limit 3 and attempt_number 1 give 2 attempts. Missing keys read as
        // 0, and a negative result is clamped, so a limit of 0 with attempt_number 2 gives 0.
        _attemptsLeft = Math.max(0, _config.optInt("rerecord_limit", 0) - _config.optInt("attempt_number", 0));

        _state = ScreenControllerState.OP_LOCALIZE;
        // The language comes from the config, defaulting to "en", and is set before the strings
        // are loaded so that the Intro screen gets that language's texts.
        Config.LANG_CODE = _config.optString("lang", "en");
        AppStrings.initializeStrings(_activity);

        showScreen(ScreenControllerState.SCREEN_INTRO);
    }

    @Override
    public void didFailWithError() {
        // Fetch errors that arrive after stop are dropped as well.
        if (!_stopped) {
            showMessage("error_fetch");
        }
    }

    // -----------------------------
    // SCREENS
    // -----------------------------

    /**
     * The Error screen, which also shows the closing message, with the text of this strings key.
     */
    private void showMessage(String messageKey) {
        ErrorScreen errorScreen = new ErrorScreen(_activity, _metrics, this);
        // The key is looked up when the message is shown; AppStrings gives back the key itself
        // when no text is found.
        errorScreen.m_errorMessage = AppStrings.getString(messageKey);
        showScreen(ScreenControllerState.SCREEN_ERROR, errorScreen);
    }

    /**
     * Each call builds a new screen object; screens are never reused.
     */
    private void showScreen(ScreenControllerState state) {
        Screen screen = null;
        switch (state) {
            case SCREEN_INTRO:
                IntroScreen intro = new IntroScreen(_activity, _metrics, this);
                // configure fills in the shared values first, and the lines after it set or
                // override the fields specific to this screen.
                configure(intro);
                intro.m_prepTime = prepTime();
                intro.m_recordTime = recordTime();
                intro.m_numAttempts = _attemptsLeft;
                screen = intro;
                break;
            case SCREEN_DEBUG:
                screen = new DebugScreen(_activity, _metrics, this);
                break;
            case SCREEN_PREP:
                PrepScreen prep = new PrepScreen(_activity, _metrics, this);
                configure(prep);
                prep.m_prepTime = prepTime();
                screen = prep;
                break;
            case SCREEN_START_RECORDING:
                screen = configure(new StartRecordingScreen(_activity, _metrics, this));
                break;
            case SCREEN_RECORD:
                screen = configure(new RecordScreen(_activity, _metrics, this));
                break;
            case SCREEN_REVIEW:
                ReviewScreen review = new ReviewScreen(_activity, _metrics, this);
                configure(review);
                // Record again is offered only while at least one attempt is left.
                review.m_leftAttempt = _attemptsLeft > 0;
                review.m_hideReplayButton = _config.optBoolean("hide_replay", false);
                screen = review;
                break;
            case SCREEN_REPLAY:
                screen = configure(new ReplayScreen(_activity, _metrics, this));
                break;
            // Covers SCREEN_ERROR and any other state with an ErrorScreen whose message is not
            // set.
            default:
                screen = new ErrorScreen(_activity, _metrics, this);
                break;
        }
        // configure has already run for the new screen, so it read the shade of the outgoing
        // screen that _screen still holds.
        showScreen(state, screen);
    }

    private void showScreen(ScreenControllerState state, Screen screen) {
        _state = state;
        _screen = screen;
        // The new screen is built before the old views are removed, so the root holds exactly one
        // screen at a time.
        screen.buildScreen();
        _rootView.removeAllViews();
        _rootView.addView(screen);
        // The privacy policy button shows only on the Intro screen.
        m_privacyPolicy.setVisibility(state == ScreenControllerState.SCREEN_INTRO ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Hands the config's values and the current screen's video shade to the next screen. The Prep
     * screen keeps its own prep time, and its BaseScreen one stays 0.
     */
    private BaseScreen configure(BaseScreen screen) {
        // The attempts and the record time are copied into every configured screen.
        screen.m_attemptsAllowed = _attemptsLeft;
        screen.m_timeAllowed = recordTime();
        if (!(screen instanceof PrepScreen)) {
            screen.m_prepTime = prepTime();
        }
        // If the outgoing screen is not a BaseScreen, the value kept from an earlier screen
        // carries over.
        if (_screen instanceof BaseScreen) {
            _isVideoShaded = ((BaseScreen) _screen).m_isVideoShaded;
        }
        screen.m_isVideoShaded = _isVideoShaded;

        // JSON null reads as "null": a text-only question.
        BaseScreen.m_questionUrl = _config.optString("question_url", "null");
        // m_questionUrl is static, so every BaseScreen shares it; this screen also keeps its own
        // copy.
        screen.m_videoQuestionUrl = BaseScreen.m_questionUrl;
        screen.m_questionLabel = _config.optString("question_label", "");
        screen.m_descriptiveText = _config.optString("descriptive_text", "");
        screen.m_videoTokenId = _config.optString("video_token_id", "");
        // Missing keys give 0, false or "", so a config with no question settings still builds a
        // screen.
        screen.m_videoQuestionLength = _config.optInt("video_question_length", 0);
        screen.m_autoPlay = _config.optBoolean("autoplay", false);
        screen.m_autoRecord = _config.optBoolean("autorecord", false);
        screen.m_hideCountdown = _config.optBoolean("hide_countdown", false);
        screen.m_QuestionAfterRecording = _config.optBoolean("question_after_recording", false);
        screen.m_baseUrl = _baseUrl;
        return screen;
    }

    /**
     * The Review screen; its buttons are enabled once the answer is saved.
     */
    private void showReview() {
        showScreen(ScreenControllerState.SCREEN_REVIEW);
        // showScreen has just made _screen the new ReviewScreen, so the cast holds. Without an
        // answer file the buttons stay as the screen built them.
        if (_answerFile != null && _answerFile.exists()) {
            ((ReviewScreen) _screen).enableButtons();
        }
    }

    private void showUpload() {
        // The upload URL comes from the launch link, not from the config.
        String uploadUrl = _urlParser.getParam("upload_url");
        UploadScreen upload = new UploadScreen(_activity, _metrics, this);
        upload.m_uploadUrl = uploadUrl;
        upload.m_fileUrl = _answerFile.getPath();
        upload.m_fileName = _answerFile.getName();
        upload.m_createUrl = _baseUrl + "/vidresponse-create";
        upload.m_id = _id;
        String path = Uri.parse(uploadUrl).getPath();
        // The key is the upload URL's path without its first slash, so a path of /bucket/a.mp4
        // gives the key bucket/a.mp4. A URL with no path gives "".
        upload.m_key = (path == null) ? "" : path.replaceFirst("^/", "");
        showScreen(ScreenControllerState.SCREEN_UPLOAD, upload);
    }

    private void openInBrowser(String url) {
        Intent browserIntent = new Intent();
        browserIntent.setAction(Intent.ACTION_VIEW);
        // CATEGORY_BROWSABLE limits the match to activities that accept links opened from a
        // browser.
        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        browserIntent.setData(Uri.parse(url));
        _activity.startActivity(browserIntent);
    }

    /**
     * 0 when the key is absent, which next treats as having no prep countdown.
     */
    private int prepTime() {
        return _config.optInt("max_video_prep_time", 0);
    }

    private int recordTime() {
        return _config.optInt("max_video_record_time", 0);
    }

    private void next() {
        // For example, a prep time of 30 opens the Prep screen, and 0 goes straight to the Start
        // Recording screen.
        showScreen(prepTime() > 0 ? ScreenControllerState.SCREEN_PREP : ScreenControllerState.SCREEN_START_RECORDING);
    }

    // -----------------------------
    // MESSAGES (ScreenDelegate)
    // -----------------------------

    @Override
    public void screenDidSendMessage(String message) {
        // Messages that arrive after stop are ignored, so no screen is shown on a torn-down root.
        if (_stopped) {
            return;
        }
        Log.i(Config.LOG_TAG, "ScreenController: message " + message);
        // Every message is reported as an event under the session id, debug ones included.
        EventTracker.registerEvent(_id, message);

        switch (message) {
            case "next":
                next();
                break;
            case "prep":
                showScreen(ScreenControllerState.SCREEN_PREP);
                break;
            case "start_recording":
                showScreen(ScreenControllerState.SCREEN_RECORD);
                break;
            case "start_recording_video":
                startRecordingVideo();
                break;
            case "done_recording_video":
                // A Record screen may end its answer more than once; only the first one counts.
                if (_state == ScreenControllerState.SCREEN_RECORD) {
                    stopRecordingVideo();
                    showReview();
                }
                break;
            case "button_replay":
                showScreen(ScreenControllerState.SCREEN_REPLAY);
                // Replay plays the same file that the recorder wrote.
                m_videoView.setVideoPath(_answerFile.getPath());
                m_videoView.setVisibility(View.VISIBLE);
                m_videoView.start();
                break;
            case "done_replay":
                // Playback is stopped and the view hidden before Review comes back.
                m_videoView.stopPlayback();
                m_videoView.setVisibility(View.INVISIBLE);
                showReview();
                break;
            case "button_record_again":
                // Record again spends one attempt before the new take starts.
                _attemptsLeft--;
                next();
                break;
            case "button_save_answer":
                showUpload();
                break;
            case "done_uploading":
                // The return URL opens in the browser before the closing message is shown.
                openInBrowser(_urlParser.getParam("return_url"));
                showMessage("message_answer_saved");
                break;
            case "upload_failed":
                showMessage("error_upload");
                break;
            case "debug_default":
                // The debug variants add a 10-second prep time, a 30-second answer time or both; 0
                // keeps the canned config's value.
                launchDebug(0, 0);
                break;
            case "debug_with_prep":
                launchDebug(10, 0);
                break;
            case "debug_with_time":
                launchDebug(0, 30);
                break;
            case "debug_with_prep_and_time":
                launchDebug(10, 30);
                break;
            case "debug_error_screen":
                showScreen(ScreenControllerState.SCREEN_ERROR);
                break;
            case "cancel":
                // Cancel also spends an attempt. It goes back to Review if an earlier take was
                // saved, and to Intro otherwise. For example, 3 attempts and a Cancel from Prep
                // show 2 attempts on the Intro screen.
                _attemptsLeft--;
                if (_hasAnswer) {
                    showReview();
                } else {
                    showScreen(ScreenControllerState.SCREEN_INTRO);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stops recording, preview and playback, releases the camera and takes the screens away. Later
     * messages are ignored.
     */
    public void stop() {
        // The flag is set first so that callbacks arriving during teardown are ignored.
        _stopped = true;
        // Stopping the recorder locks the camera again before the camera is released below.
        stopRecordingVideo();
        if (m_videoView != null) {
            m_videoView.stopPlayback();
        }
        if (_camera != null) {
            _camera.stopPreview();
            _camera.release();
            _camera = null;
        }
        _rootView.removeAllViews();
    }
}
