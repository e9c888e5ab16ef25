/*
 * Runs the preparation countdown before recording: a shrinking red progress bar, a seconds label,
 * a Record Now button and, when attempts are allowed, a Cancel button. buildScreen sets the prep
 * flags, lets the base class build its part, then creates a timer at 24 ticks per second. Each
 * call to timerDidTick moves the bar and label, and the last one sends "start_recording". Under
 * autoplay or autorecord the countdown stays frozen until videoEndedTrigger releases it and shows
 * Record. Each exit from the countdown invalidates the timer before it messages the delegate.
 */
package com.talnotor.screens;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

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

public class PrepScreen extends BaseScreen implements View.OnClickListener, TimerDelegate {

    // Instance Variables
    public int                      m_prepTime = 0;


    private ProgressBar             _progressView = null;
    private LabelBox                _prepTimer = null;
    private Button                  _startRecording = null;
    private Button                  _cancel = null;

    private Timer                   _timer = null;
    private boolean                 _freezeTimer;
    private boolean                 _done;
    /**
     * Ticks per second. With a timer interval of 1/24 second, 24 ticks make one displayed second.
     */
    private int                     _ticksPerSecond = 24;
    private int                     _numTicks = 0;
    private int                     _ticksLeft = 0;
    /**
     * Tick count below which Cancel becomes enabled, set one second's worth of ticks after the
     * start.
     */
    private int                     _enableCancelTickMark = 0;
    /**
     * The progress bar maximum, so the bar moves in steps of 1/1000.
     */
    private int                     _progressMax = 1000;

    // Functions
    public PrepScreen(Context context, LayoutMetrics metrics, ScreenDelegate delegate) {
        // --------------------------------------------------------------
        super(context, metrics, delegate);
    }
    @Override
    public void buildScreen() {

        LayoutConfig            layoutConfig;
        ArrayList<String>       timerStrings;
        // --------------------------------------------------------------
        Log.e(Config.LOG_TAG, "Screen: Prep");

        m_shouldPreventAutoRecord   = false;
        m_shouldOpenQuestion        = true;
        m_isPrep                    = true;

        // The three flags above are set before the base build so they are already in place when it
        // runs.
        super.buildScreen();

        // The countdown is frozen under autoplay or autorecord, and only videoEndedTrigger
        // releases it.
        _freezeTimer = (m_autoPlay || m_autoRecord);
        _done = !m_autoPlay;

        // -----------------------------
        // PREP PROGRESS BAR
        // -----------------------------
        layoutConfig = new LayoutConfig(-0.010, // left
                0.898, // top
                1.02, // width
                0.010); // height
        layoutConfig.m_backgroundColor = "translucent-white";

        _progressView = WidgetBuilder.progressBarWithDataAndTint(layoutConfig, "neutral-red");
        _progressView.setMax(_progressMax);
        _progressView.setProgress(_progressMax);

        addView(_progressView);


        // -----------------------------
        // PREP TIMER
        // -----------------------------
        layoutConfig = new LayoutConfig(0, // left
                0.910, // top
                0.250, // width
                0.090); // height
        layoutConfig.m_gradientStart = "light-red";
        layoutConfig.m_gradientEnd = "dark-red";
        layoutConfig.m_borderColor = "light-gray";
        layoutConfig.m_borderWidth = 0.5;
        layoutConfig.m_textColor = "white";
        layoutConfig.m_textStyle = "big";

        timerStrings = new ArrayList<String>();
        timerStrings.add(AppStrings.getString("footer_prep_time"));
        timerStrings.add(Utils.formatTimerString(m_prepTime));

        _prepTimer = WidgetBuilder.labelBoxWithDataAndLines(layoutConfig, timerStrings);

        addView(_prepTimer);


        // -----------------------------
        // RECORD BUTTON
        // -----------------------------
        if ( m_attemptsAllowed > 0 && (!m_autoPlay || !m_autoRecord) ) {
            layoutConfig = new LayoutConfig(0.250, // left
                    0.910, // top
                    0.500, // width
                    0.090); // height
        } else {
            layoutConfig = new LayoutConfig(0.250, // left
                    0.910, // top
                    0.750, // width
                    0.090); // height
        }
        layoutConfig.m_gradientStart = "white";
        layoutConfig.m_gradientEnd = "light-gray";
        layoutConfig.m_borderColor = "light-gray";
        layoutConfig.m_borderWidth = 0.5;
        layoutConfig.m_textColor = "black";
        layoutConfig.m_textStyle = "strong";

        _startRecording = WidgetBuilder.buttonWithDataAndCaption(layoutConfig, AppStrings.getString("button_record_now"));
        _startRecording.setOnClickListener(this);

        if (!_freezeTimer) {
            addView(_startRecording);
        }

        // -----------------------------
        // CANCEL BUTTON
        // -----------------------------
        if ( m_attemptsAllowed > 0 ) {
            layoutConfig = new LayoutConfig(0.752, // left
                    0.910, // top
                    0.250, // width
                    0.090); // height
            layoutConfig.m_gradientStart = "white";
            layoutConfig.m_gradientEnd = "light-gray";
            layoutConfig.m_borderColor = "dark-gray";
            layoutConfig.m_borderWidth = 0.5;
            layoutConfig.m_textColor = "neutral-red";
            layoutConfig.m_textStyle = "strong";

            _cancel = WidgetBuilder.buttonWithDataAndCaption(layoutConfig, AppStrings.getString("button_cancel"));
            // Cancel starts disabled, and timerDidTick enables it once the first second has
            // passed.
            _cancel.setEnabled(false);
            _cancel.setOnClickListener(this);

            if (!m_autoPlay || !m_autoRecord) {
                addView(_cancel);
            }
        }

        // Example: m_prepTime 10 gives 240 ticks, and Cancel is enabled once _ticksLeft drops
        // below 216, after 25 ticks. With m_prepTime 0 both counts are 0, so the first tick goes
        // straight to start_recording and the progress division never runs with a zero divisor.
        _numTicks       = m_prepTime * _ticksPerSecond;
        _ticksLeft      = _numTicks;
        _enableCancelTickMark = _numTicks - _ticksPerSecond;

        // -----------------------------
        // TIMER
        // -----------------------------
        _timer = new Timer(this, 1.0/_ticksPerSecond, true);

        // If the question video has already ended, _videoFinished is cleared so the guard in
        // videoEndedTrigger lets its one-time setup run. That setup sets the flag back to true, so
        // the hiding step below is skipped.
        if ( !m_videoQuestionUrl.equals("null") && _videoFinished ) {
            _videoFinished = false;
            videoEndedTrigger();
            stopLoadingOperation();
        }

        // With autoplay and a question video that has not ended, the bar and timer are hidden
        // until addTimer shows them when the video ends.
        if ( !m_videoQuestionUrl.equals("null") && m_autoPlay && !_videoFinished ) {
            removeTimer();
        }
    }


    // TimerDelegate
    @Override
    public void timerDidTick(Object timer) {

        int                             progressInt;
        double                          progress;
        // --------------------------------------------------------------
        if (_ticksLeft > 1) {

            m_shouldPreventAutoRecord = true;

            if ( !_freezeTimer ) {
                _ticksLeft              -= 1;

                progress        = _progressMax;
                // Example: with 240 ticks and 120 left, the bar is 1000 * 0.5 = 500. The double
                // cast avoids integer division, which would give 0.
                progress        *= (_ticksLeft/(double) _numTicks);
                progressInt     = (int) Math.floor(progress);

                _progressView.setProgress(progressInt);

                // Update Number
                m_prepTime      = ((_ticksLeft / _ticksPerSecond)+1);

                _prepTimer.setTextAtIndex(Utils.formatTimerString(m_prepTime), 0);

                // Enable Cancel
                if ( _cancel != null && !_cancel.isEnabled() && (_ticksLeft < _enableCancelTickMark) ) {
                    _cancel.setEnabled(true);
                }
            }

        } else {
            // Reached once one tick or fewer remains, including a zero-length countdown. The
            // prevent-autorecord flag is cleared before recording starts.
            m_shouldPreventAutoRecord = false;
            _timer.invalidate();
            m_delegate.screenDidSendMessage("start_recording");
        }
    }


    @Override
    public void onClick(View view) {

        super.onClick(view);

        if ( view == _startRecording ) {
            _timer.invalidate();
            m_delegate.screenDidSendMessage("start_recording");
        } else if ( view == _cancel ) {
            _timer.invalidate();
            stopLoadingOperation();
            m_delegate.screenDidSendMessage("cancel");
        }
    }


    @Override
    protected void videoEndedTrigger() {

        // The guard makes this setup run once, unless _videoFinished is cleared again as
        // buildScreen does.
        if ( !_videoFinished ) {
            _videoFinished = true;
            _freezeTimer = false;
            _done = true;

            addView(_startRecording);
            _startRecording.setEnabled(true);

            hideQuestionPanel();
            addTimer();
        }
    }

    /**
     * GONE hides the bar and the label and also frees their layout space. addTimer shows both
     * again.
     */
    private void removeTimer() {
        _progressView.setVisibility(View.GONE);
        _prepTimer.setVisibility(View.GONE);
    }

    private void addTimer() {
        _progressView.setVisibility(View.VISIBLE);
        _prepTimer.setVisibility(View.VISIBLE);
    }
}
