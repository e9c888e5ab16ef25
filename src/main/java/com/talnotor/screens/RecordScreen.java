/*
 * Runs the recording step: a footer with an answer timer and a done button, an optional time-limit
 * progress bar and, unless auto-record is on without question-after-recording, a question panel
 * backed by a web view. buildScreen starts a three-second on-screen countdown and, with the
 * question panel, a three-second timer that loads the question page; either can call
 * startRecording, which runs only once. startRecording asks the delegate to start recording and
 * starts a 24-per-second timer. Its ticks update the display in timerDidTick from wall-clock time
 * until time runs out or the done button is pressed, and both send "done_recording_video".
 */
package com.talnotor.screens;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.joshdholtz.sentry.Sentry;
import com.talnotor.Config;
import com.talnotor.utils.AppStrings;
import com.talnotor.utils.LayoutConfig;
import com.talnotor.utils.LayoutMetrics;
import com.talnotor.utils.ScreenDelegate;
import com.talnotor.utils.Timer;
import com.talnotor.utils.TimerDelegate;
import com.talnotor.utils.Utils;
import com.talnotor.widgets.LabelBox;
import com.talnotor.widgets.WidgetBuilder;

import java.util.ArrayList;

public class RecordScreen extends BaseScreen implements View.OnClickListener, TimerDelegate {
    private LabelBox _answerTimer = null;
    private Button _doneRecording = null;
    private ProgressBar _progressView = null;
    private Timer _timer = null;
    /**
     * Tick rate of the recording timer and the unit of _numTicks, so one recorded second is 24
     * ticks.
     */
    private int _ticksPerSecond = 24;
    /**
     * Total ticks for the recording: 24 × m_timeAllowed, or 24 × 3600 when no limit is set.
     */
    private int _numTicks = 0;
    /**
     * With a time limit this holds elapsed ticks; without one it holds ticks remaining of the
     * one-hour cap, and timerDidTick reads it both ways.
     */
    private int _ticksLeft = 0;
    /**
     * Progress bar scale: full at 1000 and zero when time runs out.
     */
    private int _progressMax = 1000;
    /**
     * Set by startRecording; ticks are derived from it, so a late timer callback doesn't make the
     * display drift.
     */
    private long _startTimeMillis = 0L;
    private Button _questionButton = null;
    private boolean _isQuestionVisible = false;
    /**
     * Decides whether the question panel, web view and question button are built; derived in
     * buildScreen from the auto-record and question-after-recording flags.
     */
    private boolean _showQuestionAfterRecording = false;
    private View _questionPanel = null;
    private WebView _questionView = null;
    private TextView _countdownLabel;
    private Timer _countdownTimer;
    /**
     * True on every build; the question-page timer may reset it to !m_autoPlay, and startRecording
     * hides the countdown label only while it is true.
     */
    private boolean _showCountdown = true;
    /**
     * Counts down from 6 once per second; the label shows _countdown - 3, so 3, 2, 1, and
     * recording starts when it reaches 3.
     */
    private int _countdown;

    public RecordScreen(Context context, LayoutMetrics metrics, ScreenDelegate delegate) {
        super(context, metrics, delegate);
    }

    @Override
    public void buildScreen() {
        Log.e(Config.LOG_TAG, "Screen: Record");

        _showQuestionAfterRecording = m_QuestionAfterRecording;

        // The question section is skipped only when auto-record is on and the question is not
        // shown after recording: autoRecord true with QuestionAfterRecording false gives false,
        // and every other combination gives true.
        if (m_autoRecord && !m_QuestionAfterRecording) {
            _showQuestionAfterRecording = false;
        } else {
            _showQuestionAfterRecording = true;
        }
        // The question starts hidden, and the button caption below is chosen from this flag.
        _isQuestionVisible = false;

        super.buildScreen();

        // Add progress bar.
        if (m_timeAllowed > 0) {
            LayoutConfig pbcfg = new LayoutConfig(-0.01, 0.898, 1.02, 0.01);
            pbcfg.m_backgroundColor = "translucent-white";
            _progressView = WidgetBuilder.progressBarWithDataAndTint(pbcfg, "neutral-green");
            _progressView.setMax(_progressMax);
            // Starts full; timerDidTick lowers it toward zero as the allowed time is used up.
            _progressView.setProgress(_progressMax);
            addView(_progressView);
        }

        // Add answer timer label.
        LayoutConfig lbcfg = new LayoutConfig(0.0, 0.91, 0.25, 0.09);
        lbcfg.m_gradientStart = "light-green";
        lbcfg.m_gradientEnd = "dark-green";
        lbcfg.m_borderColor = "light-gray";
        lbcfg.m_borderWidth = 0.5f;
        lbcfg.m_textColor = "white";
        lbcfg.m_textStyle = "big";

        // Two lines: a localized caption and an initial "00:00"; timerDidTick later updates it
        // through setTextAtIndex with index 0.
        ArrayList<String> lbData = new ArrayList<String>();
        lbData.add(AppStrings.getString("footer_answer"));
        lbData.add("00:00");
        _answerTimer = WidgetBuilder.labelBoxWithDataAndLines(lbcfg, lbData);
        addView(_answerTimer);

        // Add done button.
        LayoutConfig btcfg = new LayoutConfig(0.25, 0.91, 0.75, 0.09);

        btcfg.m_gradientStart = "white";
        btcfg.m_gradientEnd = "light-gray";
        btcfg.m_borderColor = "light-gray";
        btcfg.m_borderWidth = 0.5f;
        btcfg.m_textColor = "black";
        btcfg.m_textStyle = "strong";

        _doneRecording = WidgetBuilder.buttonWithDataAndCaption(
                btcfg, AppStrings.getString("button_done"));
        _doneRecording.setOnClickListener(this);
        // Stays disabled until three seconds after startRecording, so _timer already exists when
        // onClick invalidates it.
        _doneRecording.setEnabled(false);
        addView(_doneRecording);

        // Set true on each build, so the countdown label and timer at the end of this method are
        // always created here.
        _showCountdown = true;
        if (_showQuestionAfterRecording) {
            lbcfg = new LayoutConfig(0.0, 0.132, 1.0, 0.69);
            lbcfg.m_backgroundColor = "translucent-white";

            // Background panel behind the question.
            this._questionPanel = WidgetBuilder.panelWithData(lbcfg);
            addView(this._questionPanel);
            if (_showQuestionAfterRecording) {
                this._questionPanel.setVisibility(View.INVISIBLE);
            }

            // Region in widget that contains static label content
            LayoutConfig wvcfg = new LayoutConfig(0.05, 0.182, 0.9, 0.59);
            wvcfg.m_backgroundColor = "transparent";

            // The web view is added to the screen only when one of the three-second timers below
            // finishes.
            _questionView = WidgetBuilder.webviewWithData(wvcfg);
                Log.e(Config.LOG_TAG,"BASE SCREEN------AutoPlay VALUE "+ m_autoPlay);
                Log.e(Config.LOG_TAG,"BASE SCREEN------AutoRecord VALUE "+ m_autoRecord);
            // A URL that is empty or the literal text "null" counts as absent and falls through to
            // the text-only page.
            if (m_videoQuestionUrl != null && !m_videoQuestionUrl.isEmpty() && !m_videoQuestionUrl.equalsIgnoreCase("null")) {

                // Preload HTML content and assign JS interface.
                _questionView.getSettings().setJavaScriptEnabled(true);
                if (m_autoRecord || m_autoPlay){
                    // Exposes the object to page script as "video_question", whose videoHasStopped
                    // the media element's onended handler calls; registered only when auto-record
                    // or autoplay is on.
                    _questionView.addJavascriptInterface(new JSInterface(m_delegate, (Activity)_context), "video_question");
                    Log.e(Config.LOG_TAG, "JAVASCRIPT INTERFACE CALLED");
                }

                // Lets the page script's play() start media without a tap, which the autoplay
                // countdown relies on.
                _questionView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                _questionView.setWebChromeClient(new WebChromeClient());
                String videoCss =  "display: inline-block; visibility: visible;";
                // The in-page countdown is shown only for autoplay that isn't told to hide it.
                String countDownCss  = (m_hideCountdown || !m_autoPlay)
                        ? "display: none; visibility: hidden;": "display: inline-block; visibility: visible;";

                // Seconds the page counts before playing; with hide-countdown plus autoplay it is
                // 0, so the script's first step after one second goes straight to playing.
                float timeLeft = (m_hideCountdown || !m_autoPlay) ? 0.0f : 5.0f;
                // Player controls are left out only for autoplay when the question isn't shown
                // after recording.
                String controlsOption = (m_autoPlay && !m_QuestionAfterRecording) ? "" : "controls";
                String autoplayOption = m_autoPlay ? "true" : "false";
                // With autoplay the video starts hidden and the page script reveals it when its
                // countdown ends.
                videoCss = m_autoPlay ? "display: none; visibility: hidden;": videoCss;
                String poster = m_autoPlay ? String.format("poster='%s/assets/loader_squares.gif'", m_baseUrl) : "";
                String html = "";
                // MP3 sources are swapped for a token URL on m_baseUrl and played in an audio
                // element, which the video CSS rule and the poster don't touch.
                if(m_videoQuestionUrl.contains(".mp3?")){
                    m_videoQuestionUrl = String.format("%s/get_video_url?token=%s", m_baseUrl, m_videoTokenId);
                    html = String.format("<audio id='video_question' controlsList='nodownload' onended='video_question.videoHasStopped();' onerror='videoError();' %s>\n" +
                            "<source src=\"%s\" type=\"audio/mpeg\" onerror='videoError();'>" +
                            "</audio>\n", controlsOption, m_videoQuestionUrl);
                }
                else{
                    html = String.format("<video id='video_question' %s onended='video_question.videoHasStopped();' onerror='videoError();' %s>\n" +
                            "<source src=\"%s\" type=\"video/mp4\" onerror='videoError();'>" +
                            "</video>\n", poster, controlsOption, m_videoQuestionUrl);
                }



                // Placeholders fill in order: video CSS, countdown CSS, the autoplay flag as the
                // script's if condition, the count, the flag again, the media element, question
                // label and descriptive text; %% gives a literal percent sign. With autoplay the
                // page shows 5, 4, 3, 2, 1 a second apart, then hides the countdown, reveals the
                // media and calls play(); without it the if(false) block never runs. A media error
                // swaps the countdown and player for the playback error text.
                String html_complete = String.format("<!DOCTYPE html>\n" +
                        "<html>\n" +
                        "<head><style type='text/css'>\n" +
                        "body { width: 95%%; text-align: center; }\n" +
                        "video {  %s margin: auto; max-width: 90%%; min-width:55%%; min-height:30vw;}\n" +
                        "\n" +
                        "audio { max-width: 90%%; }\n" +
                        "\n" +
                        "#countdown {\n" +
                        "         %s        margin-top: 1em;\n" +
                        "        font-size: 100px;\n" +
                        "        font-weight: bold; \n" +
                        "        font-family: 'Myriad Pro', sans-serif;\n" +
                        "      }\n" +
                        "#playbackError{display:none; visibility:hidden; margin-top:1em; font-size: 50px;font-weight: bold;\n" +
                        "font-family: 'Myriad Pro', sans-serif;}" +
                        "</style>\n" +
                        "<script>\n" +
                        "function videoError(){\n" +
                        "            document.getElementById('countdown').style.display = 'none';\n" +
                        "            document.getElementById('countdown').style.visibility = 'hidden';\n" +
                        "            document.getElementById('playbackError').style.display = 'inline-block';\n" +
                        "            document.getElementById('playbackError').style.visibility = 'visible';\n" +
                        "            document.getElementById('video_question').style.display = 'none';\n" +
                        "            document.getElementById('video_question').style.visibility = 'hidden';" +
                        "        }"+
                        "if(%s){var countdown = %s;\n" +
                        "      var videoElement = null;\n" +
                        "      function decrease_count() {\n" +
                        "        if (countdown > 1) {\n" +
                        "          countdown -= 1;\n" +
                        "          cddiv = document.getElementById('countdown');\n" +
                        "          cddiv.innerHTML = ''+countdown;\n" +
                        "          setTimeout('decrease_count();', 1000);\n" +
                        "        } else {\n" +
                        "          document.getElementById('countdown').style.display = 'none';\n" +
                        "          document.getElementById('countdown').style.visibility = 'hidden';\n" +
                        "          document.getElementById('video_question').style.display = 'inline-block';\n" +
                        "          document.getElementById('video_question').style.visibility = 'visible';\n" +
                        "          document.getElementById('video_question').play();\n" +
                        "        }\n" +
                        "      }\n" +
                        "      document.addEventListener('DOMContentLoaded', function () {\n" +
                        "        if (%s) {\n" +
                        "          setTimeout('decrease_count();', 1000);\n" +
                        "        }\n" +
                        "      });\n" +
                        "}\n" +
                        "</script>\n" +
                        "</head>\n" +
                        "<body>\n" +
                        "%s" +
                        "<div id='countdown'>5</div>\n" +
                        "<div id='questionLabel'>%s</div>\n" +
                        "<div id='playbackError'><p>The video could not be played.</p></div>\n" +
                        "<div id='descriptiveText'><p>%s</p></div>\n" +
                        "</body>\n" +
                        "</html>", videoCss, countDownCss, autoplayOption, timeLeft, autoplayOption, html, m_questionLabel, m_descriptiveText);

               // Final copy so the anonymous timer below can read it.
               final String finalHtml = html_complete;

                // onFinish fires after three seconds, after buildScreen has returned, so
                // _questionButton and _countdownLabel, assigned later in this method, are set by
                // then.
                final CountDownTimer timer = new CountDownTimer(3000, 1000) {
                    public void onTick(long millisUntilFinished) {
                        Log.e(Config.LOG_TAG, "COUNTDOWN: TICK");
                    }

                    public void onFinish() {

                        // With a null base URL the page has no origin for relative paths; the
                        // poster and MP3 source are built as absolute URLs from m_baseUrl.
                        _questionView.loadDataWithBaseURL(null, finalHtml, "text/html", "UTF-8", null);

                        _questionView.setVisibility(View.INVISIBLE);
                        RecordScreen.this.addView(_questionView);
                        // Autoplay turns off startRecording's own label hiding; the label is
                        // hidden at the end of this callback either way.
                        RecordScreen.this._showCountdown = !m_autoPlay;
                        startRecording();

                        // Show question panel for recording.
                        if (m_QuestionAfterRecording) {
                            _isQuestionVisible = true;
                            _questionPanel.setVisibility(View.VISIBLE);
                            _questionView.setVisibility(View.VISIBLE);
                            _questionButton.setText(AppStrings.getString("button_hide_question"));
                        }

                        _countdownLabel.setVisibility(View.GONE);
                    }
                };
                timer.start();

            } else {
                // Text-only question: after three seconds a plain page with label and description
                // is loaded and kept hidden behind the show-question button; the countdown timer
                // starts recording instead.
                final CountDownTimer timer = new CountDownTimer(3000, 1000) {
                    public void onTick(long millisUntilFinished) {
                        Log.e(Config.LOG_TAG, "COUNTDOWN: TICK");
                    }

                    public void onFinish() {
                        String html = String.format("<!DOCTYPE html>\n" +
                                "<html lang='en'>\n" +
                                "<head>\n" +
                                "</head>\n" +
                                "<body style='text-align: left;  font-family: \"Helvetica Neue\",helvetica,arial,sans-serif; text-rendering: otpimizelegibility; line-height: 18px; font-size: 13px; width: 95%%; padding:  2; margin:   0;'>\n" +

                                "<div id='questionLabel'>%s</div>\n" +
                                "<div>%s</div>\n" +
                                "</body>\n" +
                                "</html>\n", m_questionLabel, m_descriptiveText);

                        _questionView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                        RecordScreen.this.addView(_questionView);
                        _questionView.setVisibility(View.INVISIBLE);
                        _questionPanel.setVisibility(View.INVISIBLE);

                        _questionButton.setText(AppStrings.getString("button_show_question"));
                    }
                };
                timer.start();
            }

            // Add question button.
            lbcfg = new LayoutConfig(0.0, 0.088, 1.0, 0.044);
            lbcfg.m_backgroundColor = "translucent-white";
            lbcfg.m_textColor = "black";
            // Caption follows _isQuestionVisible, still false at this point; the timer callbacks
            // rewrite it later.
            String questionTitle = AppStrings.getString((_isQuestionVisible
                    ? "button_hide_question" : "button_show_question"));
            this._questionButton = WidgetBuilder.buttonWithDataAndCaption(lbcfg, questionTitle);
            this._questionButton.setOnClickListener(this);

            if (m_prepTime == 0 || _showQuestionAfterRecording) {
                addView(this._questionButton);
            }
        }

        if (_showCountdown) {
            // Starts at 6 so the label first reads 3 (6 − 3).
            _countdown = 6;
            LayoutConfig countdownLabelConfig =
                    new LayoutConfig(0.0, 0.25, 1.0, 0.5);
            countdownLabelConfig.m_backgroundColor = "transparent";
            if (m_QuestionAfterRecording) {
                countdownLabelConfig.m_textColor = "white";
            } else {
                countdownLabelConfig.m_textColor = "white";
            }
            countdownLabelConfig.m_textStyle = "huge";

            _countdownLabel = WidgetBuilder.labelWithDataAndText(countdownLabelConfig, String.format("%d", _countdown - 3));
            addView(_countdownLabel);
            // Repeating one-second timer whose ticks reach timerDidTick with it as sender.
            _countdownTimer = new Timer(this, 1.0, true);
        }
    }

    /**
     * Hides the countdown, sets the tick budget, starts a 24-per-second timer, records the start
     * time and tells the delegate to start recording; the done button is enabled three seconds
     * later.
     */
    private void startRecording() {
        // With a question page, its timer and the countdown both end at three seconds: the
        // recording starts once.
        if (_timer != null) {
            return;
        }
        if (_showCountdown) {
            _countdownLabel.setVisibility(GONE);
        }

        // Initialize timer.
        if (m_timeAllowed > 0) {
            _numTicks = _ticksPerSecond * m_timeAllowed;
            _ticksLeft = 0;
        } else {
            _numTicks = _ticksPerSecond * 3600;
            _ticksLeft = _numTicks;
        }
        _timer = new Timer(this, 1.0 / _ticksPerSecond, true); // 24fps.
        // Elapsed ticks in timerDidTick are measured from this moment.
        _startTimeMillis = System.currentTimeMillis();
        m_delegate.screenDidSendMessage("start_recording_video");

        // The user can't stop the recording during its first three seconds.
        _doneRecording.postDelayed(new Runnable() {
            public void run() {
                _doneRecording.setEnabled(true);
            }
        }, 3000);
    }

    @Override
    public void timerDidTick(Object sender) {
        if (sender == _timer) {

            double now = System.currentTimeMillis();
            // Elapsed ticks from wall-clock time: 2.5 s after the start gives floor(2.5 × 24) =
            // 60.
            int ticks = (int) Math.floor((now - _startTimeMillis) / 1000.0 * _ticksPerSecond);

            if (m_timeAllowed > 0) {

                // With a limit, _ticksLeft holds elapsed ticks.
                _ticksLeft = ticks;

                if (_ticksLeft < _numTicks) {
                    if (_progressView != null) {
                        // The bar shows the remaining share: 1440 total and 720 elapsed give
                        // floor(1000 − 1000 × 0.5) = 500.
                        int currentProgress = (int) Math.floor(_progressMax - (_progressMax * ((double) _ticksLeft / _numTicks)));
                        _progressView.setProgress(currentProgress);
                    }
                    // Update label.
                    double count = (_numTicks - _ticksLeft) / _ticksPerSecond + 1;
                    _answerTimer.setTextAtIndex(Utils.formatTimerString((int) count), 0);
                } else {
                    // Time is up: stop ticking and send the same message the done button sends.
                    _timer.invalidate();
                    m_delegate.screenDidSendMessage("done_recording_video");
                }
            } else {
                // Without a limit, ticks left are counted down from the one-hour cap.
                _ticksLeft = _numTicks - ticks;

                // Ends once one tick or fewer is left, about 3600 seconds in.
                if (_ticksLeft > 1) {
                    if (_progressView != null) {
                        // Runs only if a progress bar exists, and buildScreen creates one only for
                        // a time limit.
                        int currentProgress = (int) Math.floor(_progressMax * ((double) _ticksLeft / _numTicks));
                        _progressView.setProgress(currentProgress);
                    }
                    // Update label.
                    double count = (_numTicks - _ticksLeft) / _ticksPerSecond + 1;
                    _answerTimer.setTextAtIndex(Utils.formatTimerString((int) count), 0);
                } else {
                    _timer.invalidate();
                    m_delegate.screenDidSendMessage("done_recording_video");
                }
            }
        } else if (sender == _countdownTimer) {
            // Successive ticks give 5, 4, 3, 2, 1, 0: labels 2 and 1, recording at 3, and the
            // timer stops at 0.
            _countdown--;

            if (_countdown > 3) {

                // Update counter.
                Log.i(Config.LOG_TAG, "COUNTDOWN: TICK");
                _countdownLabel.setText(String.format("%d", _countdown - 3));
            } else if (_countdown > 0) {

                Log.i(Config.LOG_TAG, "COUNTDOWN: POST_TICK");
                // Only the tick that reaches 3 starts recording; 2 and 1 do nothing.
                if (_countdown == 3) {
                    Log.i(Config.LOG_TAG, "COUNTDOWN: START_RECORDING");
                    startRecording();
                }
            } else {

                // A second delayed enable alongside the one from startRecording; both only enable
                // the button.
                _doneRecording.postDelayed(new Runnable() {
                    public void run() {
                        _doneRecording.setEnabled(true);
                    }
                }, 3000);

                _countdownTimer.invalidate();
            }
        }
    }

    @Override
    public void onClick(View v) {

        // The base screen handles its own controls first.
        super.onClick(v);

        if (v == _doneRecording) {
            // Make sure to stop timer.
            _timer.invalidate();

            if (_showQuestionAfterRecording) {
                // Loading another URL replaces the question page, which unloads any media still
                // playing in it.
                _questionView.loadUrl("file:///android_asset/nonexistent.html");
            }

            m_delegate.screenDidSendMessage("done_recording_video");
        } else if (v == _questionButton) {
            // The panel, the page and the caption switch together.
            _isQuestionVisible = !_isQuestionVisible;
            String questionTitle = AppStrings.getString((_isQuestionVisible
                    ? "button_hide_question" : "button_show_question"));
            int vis = _isQuestionVisible ? View.VISIBLE : View.INVISIBLE;

            _questionButton.setText(questionTitle);
            _questionPanel.setVisibility(vis);
            _questionView.setVisibility(vis);
        }
    }


    public class JSInterface {

        private Activity _mainActivity;

        public JSInterface(ScreenDelegate delegate, Activity mainActivity) {
            this._mainActivity = mainActivity;
        }

        /**
         * Called by the media element's onended handler in the page.
         */
        @JavascriptInterface
        public void videoHasStopped() {
            _mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        // A brief 60 ms pause on the UI thread before reacting; an interrupt is
                        // reported to Sentry and the handler carries on.
                        Thread.sleep(60);
                    }catch(InterruptedException e){
                        Sentry.captureException(e);
                    }
                    videoEndedTrigger();
                    // Starts recording through the base screen unless prevented or the question is
                    // meant to be shown after recording.
                    if (!m_shouldPreventAutoRecord) {
                        if( !m_QuestionAfterRecording){
                            doStartRecording();
                        }
                    }

                    // Hide the question once the video has ended.
                    if (m_QuestionAfterRecording) {
                        _isQuestionVisible = false;

                        _questionPanel.setVisibility(View.INVISIBLE);
                        _questionView.setVisibility(View.INVISIBLE);

                        _questionButton.setText(AppStrings.getString("button_show_question"));
                    }
                }
            });
        }
    }


}
