/*
 * Builds the overlay for one interview question on top of the camera view and reacts to its
 * controls and to the end of question playback. buildScreen reads the public settings a caller has
 * filled in and adds, in order, two header boxes with the time and attempts allowed, a translucent
 * shade over the video with a toggle button, a question panel with a WebView and button when
 * m_shouldOpenQuestion is set, and a bottom bar. The WebView shows a notice, a generated page with
 * a video or audio player and an optional countdown, or plain label and text. Clicks on the two
 * toggles are debounced to one per 500 ms. When the played media ends, the page calls the
 * JSInterface bridge, which sends "prep" to the delegate or tears down the WebView and sends
 * "start_recording".
 */
package com.talnotor.screens;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;

import com.joshdholtz.sentry.Sentry;
import com.talnotor.Config;
import com.talnotor.utils.AppStrings;
import com.talnotor.utils.LayoutConfig;
import com.talnotor.utils.LayoutMetrics;
import com.talnotor.utils.Screen;
import com.talnotor.utils.ScreenDelegate;
import com.talnotor.utils.Utils;
import com.talnotor.widgets.LabelBox;
import com.talnotor.widgets.WidgetBuilder;

import java.util.ArrayList;

public class BaseScreen extends Screen implements View.OnClickListener {

    public static String m_questionUrl = "";
	/**
	 * These public settings are read by buildScreen, so they must be set before it runs;
	 * buildScreen also rewrites m_autoRecord.
	 */
	public int 		m_timeAllowed 				= 0;
	public int 		m_attemptsAllowed 			= 0;
	public boolean 	m_isVideoShaded 			= false;
    public int      m_prepTime;
    public boolean  m_autoRecord;
    public boolean  m_hideCountdown;
    public boolean  m_QuestionAfterRecording;
    public boolean  m_autoPlay;

	private LabelBox _timeAllowedBox 		= null;
	private LabelBox _attemptsAllowedBox    = null;
	private View 	 _bottomBar 			= null;
	private View 	 _videoShadePanel 		= null;
	public 	Button 	 _videoShadeButton 		= null;
	private Button 	 _questionButton 		= null;
	/**
	 * Current state of the question toggle. buildScreen keeps it true once it is set, and onClick
	 * flips it.
	 */
	private boolean  _isQuestionVisible		= false;
	private View     _questionPanel 		= null;
	private WebView  _questionView 			= null;
	public String     caption;
    /**
     * The text "null", in any letter case, means there is no media question. A URL containing
     * ".mp3?" is replaced in buildScreen by a token URL on m_baseUrl.
     */
    public String    m_videoQuestionUrl     = "";
    public String    m_videoTokenId         = null;
    public boolean   m_shouldHideQuestion 	= false;
	public boolean   m_shouldOpenQuestion 	= false;
    public boolean   m_shouldPreventAutoRecord  = false;
	public int 		 m_videoQuestionLength 	= 0;
    public boolean   m_isPrep               = false;
	public boolean   _videoFinished 	    = false;
	public String 	 m_descriptiveText      = "";
    public String    m_questionLabel        = "";
	public String 	 m_baseUrl 				= "";

	// prevents rapid-fire button clicking.
	private long _lastClickTime = 0L;

	public BaseScreen(Context		  context,
                      LayoutMetrics   metrics,
					  ScreenDelegate  delegate)
	{
		super(context, metrics, delegate);
	}

	// Custom message used to configure the layout of this screen.
	@Override public void buildScreen()
	{
        // Folded in here, so a screen told to prevent auto-record never auto-records, even if
        // buildScreen runs again.
        m_autoRecord                = m_autoRecord && !m_shouldPreventAutoRecord;
		// Once the question is open it stays counted as visible across rebuilds;
		// m_shouldOpenQuestion can only turn it on.
		_isQuestionVisible 			= m_shouldOpenQuestion || _isQuestionVisible;
		// Starting the debounce clock at build time drops any click in the first 500 ms after the
		// screen appears.
		_lastClickTime 				= SystemClock.elapsedRealtime();
		// WidgetBuilder takes metrics and context through static fields. They must be set before
		// any builder call below, and they hold whichever screen's values were set last.
		WidgetBuilder.sm_metrics 	= this._metrics;
		WidgetBuilder.sm_context	 = this._context;
		// Top bar with time & attempt details.
		LayoutConfig lc = new LayoutConfig(0.0, 0.0, 0.50, 0.088);
		lc.m_backgroundColor 		= "black";
		lc.m_textColor 				= "white";
		lc.m_textStyle 				= "big";
		lc.m_borderColor            = "dark-gray";
		lc.m_borderWidth            = 1.0;
		ArrayList<String> labelLines = new ArrayList<>();
		labelLines.add(AppStrings.getString("header_time_label"));
		// The second line is the allowed time formatted by Utils.formatTime.
		labelLines.add(Utils.formatTime(this.m_timeAllowed));
		_timeAllowedBox             = WidgetBuilder.labelBoxWithDataAndLines(lc, labelLines);
		addView(_timeAllowedBox);

		lc =     new LayoutConfig(0.50, 0.0, 0.50, 0.088);
		lc.m_backgroundColor 		= "black";
		lc.m_textColor 				= "white";
		lc.m_textStyle 				= "big";
		lc.m_borderColor            = "dark-gray";
		lc.m_borderWidth            = 1.0;
		labelLines                  = new ArrayList<>();
		labelLines.add(AppStrings.getString("header_attempts_label"));
		// A negative attempt count is shown as 0.
		labelLines.add(Utils.formatNumAttempts(this.m_attemptsAllowed < 0 ? 0 : this.m_attemptsAllowed));
		_attemptsAllowedBox         = WidgetBuilder.labelBoxWithDataAndLines(lc, labelLines);
		addView(_attemptsAllowedBox);

		// Video shade panel, below header.
        if (m_shouldHideQuestion) {
            lc = new LayoutConfig(0.0, 0.088, 1.0, 0.822);
        } else {
            lc = new LayoutConfig(0.0, 0.132, 1.0, 0.778);
        }

		// The panel starts at 0.088 when the question is hidden, and otherwise at 0.132, which is
		// 0.088 plus the 0.044 question button. Both 0.088 + 0.822 and 0.132 + 0.778 give 0.91,
		// where the bottom bar starts.
		lc.m_backgroundColor 		= "translucent-black";
		_videoShadePanel 			= WidgetBuilder.panelWithData(lc);
		addView(_videoShadePanel);

		// The panel is always added and hidden when the video is not shaded, so onClick only has
		// to flip its visibility.
		if ( ! m_isVideoShaded)
		{
			_videoShadePanel.setVisibility(View.INVISIBLE);
		}


		// Video Hide/Show button
        lc = new LayoutConfig(0.022, 0.832, 0.30, 0.055);

		lc.m_backgroundColor 		= "black";
		lc.m_textColor 				= "white";
		lc.m_textStyle 				= "strong";
		lc.m_borderColor            = "white";
		lc.m_borderWidth            = 1.50;
		// The caption names the action the button performs: a shaded video offers "show video".
		caption 					= AppStrings.getString(m_isVideoShaded ? "button_show_video" : "button_hide_video");
		_videoShadeButton 			= WidgetBuilder.buttonWithDataAndCaption(lc, caption);
		_videoShadeButton.setOnClickListener(this);
		addView(_videoShadeButton);
		// The question panel, WebView and button exist only when m_shouldOpenQuestion is set.
		// Otherwise those fields stay null, which showToggleButtons checks for.
		if (m_shouldOpenQuestion)
		{
            int visibilityFlag          = View.INVISIBLE;
            if (_isQuestionVisible) {
                visibilityFlag          = View.VISIBLE;
            }

            // Video question panel, below the question button.
            lc                          = new LayoutConfig(0.0, 0.132, 1.0, 0.69);
            lc.m_backgroundColor        = "translucent-white";
            _questionPanel              = WidgetBuilder.panelWithData(lc);
            addView(_questionPanel);
            _questionPanel.setVisibility(visibilityFlag);

            // The WebView lies inside the panel: 0.182 + 0.59 = 0.772 falls within the panel's
            // 0.132 + 0.69 = 0.822.
            lc                         = new LayoutConfig(0.05, 0.182, 0.90, 0.59);
            lc.m_backgroundColor       = "transparent";

            _questionView              = WidgetBuilder.webviewWithData(lc);
            Log.e(Config.LOG_TAG,"BASE SCREEN------" + "AutoPlay VALUE " + m_autoPlay);
            Log.e(Config.LOG_TAG,"BASE SCREEN------" + "AutoRecord VALUE " + m_autoRecord);

            // There are three possible contents: a fixed notice when the question is revealed only
            // after recording starts, a media page when m_videoQuestionUrl is anything but "null",
            // and otherwise the plain label and text.
            if (m_QuestionAfterRecording) {
                String str = "";
                // If the string lookup throws, the exception goes to Sentry and an English
                // fallback is shown instead.
                try {
                    str = AppStrings.getString("question_displayed_once_recording");
                } catch (Exception ex) {
                    Sentry.captureException(ex);
                    str = "The question will be displayed once the recording has started.";
                    Log.e(Config.LOG_TAG, "question_displayed_once_recording not implemented yet.");
                }


                // The %% produces a literal percent sign in the CSS; the notice is inserted as raw
                // HTML.
                String questionHTML = String.format(
                        "<!DOCTYPE html>\n" +
                                "<html lang='en'>\n" +
                                "<head>\n" +
                                "</head>\n" +
                                "<body style='text-align: left;  font-family: \"Helvetica Neue\",helvetica,arial,sans-serif; text-rendering: otpimizelegibility; line-height: 18px; font-size: 13px; width: 95%%; padding:  2; margin:   0;'>\n" +
                                "<p><strong>%s</strong></p>\n" +
                                "</body>\n" +
                                "</html>\n",
                        str
                );

                _questionView.loadDataWithBaseURL(null, questionHTML, "text/html", "UTF-8", null);
                addView(_questionView);
                _questionView.setVisibility(visibilityFlag);
            } else if ( ! m_videoQuestionUrl.equalsIgnoreCase("null") ) {
                _questionView.getSettings().setJavaScriptEnabled(true);

                // The page's onended handler calls video_question.videoHasStopped(), which reaches
                // Java only when this bridge is registered, that is, only for auto-play or
                // auto-record questions.
                if (m_autoRecord || m_autoPlay) {
                    _questionView.addJavascriptInterface(new JSInterface(m_delegate, (Activity) _context), "video_question");
                    Log.e(Config.LOG_TAG, "JAVASCRIPT INTERFACE CALLED");
                }

                // Lets the script's play() call start the media without a tap, which the auto-play
                // countdown relies on.
                _questionView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                _questionView.setWebChromeClient(new WebChromeClient());
                // With auto-play and a visible countdown the script starts at 5.0, shows 4, 3, 2,
                // 1 once a second and plays at about 5 s. With auto-play and the countdown hidden
                // the value is 0.0, so the first tick, one second after load, plays at once.
                // Without auto-play the script block is skipped and the player shows its controls.
                String countdownStyle = (!this.m_hideCountdown && this.m_autoPlay) ? "display: inline-block; visibility: visible;" : "display: none; visibility: hidden;";
                float countdownValue = (!this.m_hideCountdown && this.m_autoPlay) ? 5 : 0;
                String controlStr = this.m_autoPlay ? "" : "controls='controls'"; //controls hidden for autoplayed questions
                String autoPlay = this.m_autoPlay ? "true" : "false"; //pass the correct value to autoplay in js
                String videoDisplay = this.m_autoPlay ? "display: none; visibility: hidden;" : "display: inline-block; visibility: visible;";
                // Auto-played video gets a poster image served from m_baseUrl.
                String poster = this.m_autoPlay ? String.format("poster='%s/assets/loader_squares.gif'", this.m_baseUrl) : "";
                String videoTag = "";
                // Audio questions are recognised by ".mp3?" in the URL. The field itself is
                // overwritten with a token URL built from m_baseUrl and m_videoTokenId, and an
                // audio element without a poster is used.
                if (m_videoQuestionUrl.contains(".mp3?")) {
                    m_videoQuestionUrl = this.m_baseUrl + "/get_video_url?token=" + this.m_videoTokenId;
                    videoTag = String.format(
                            "<audio id='video_question' controlsList='nodownload' onended='video_question.videoHasStopped();' onerror='videoError();' %s>\n" +
                                    "<source src=\"%s\" type=\"audio/mpeg\" onerror='videoError();'></audio>\n",
                            controlStr,
                            m_videoQuestionUrl
                    );
                } else {
                    videoTag = String.format(
                            "<video id='video_question' %s onended='video_question.videoHasStopped();' onerror='videoError();' %s>\n" +
                                    "<source src=\"%s\" type=\"video/mp4\" onerror='videoError();'></video>\n",
                            poster,
                            controlStr,
                            m_videoQuestionUrl
                    );
                }


                // The eight %s arguments fill, in order: video display style, countdown style, the
                // auto-play flag, the countdown start, the auto-play flag again, the media tag,
                // the question label and the descriptive text. The label and text go in as raw
                // HTML. videoError hides the countdown and player and shows the playback error;
                // both the media element and its source call it.
                String videoQuestionHTML = String.format(
                        "<!DOCTYPE html>\n" +
                                "<html>\n" +
                                "<head><style type='text/css'>\n" +
                                "body { width: 95%%; text-align: center; }\n" +
                                "video {  %s margin: auto; max-width: 90%%; min-width:55%%; min-height:30vw;}\n" +
                                "\n" +
                                "audio { max-width: 90%%; }\n" +
                                "\n" +
                                "#countdown {\n" +
                                "         %s" +
                                "        margin-top: 1em;\n" +
                                "        font-size: 100px;\n" +
                                "        font-weight: bold; \n" +
                                "        font-family: 'Myriad Pro', sans-serif;\n" +
                                "      }\n" +
                                "#playbackError{display:none; visibility:hidden; margin-top:1em; font-size: 50px;font-weight: bold;\n" +
                                "font-family: 'Myriad Pro', sans-serif;}</style>\n" +
                                "<script>\n" +
                                "function videoError(){\n" +
                                "            document.getElementById('countdown').style.display = 'none';\n" +
                                "            document.getElementById('countdown').style.visibility = 'hidden';\n" +
                                "            document.getElementById('playbackError').style.display = 'inline-block';\n" +
                                "            document.getElementById('playbackError').style.visibility = 'visible';\n" +
                                "            document.getElementById('video_question').style.display = 'none';\n" +
                                "            document.getElementById('video_question').style.visibility = 'hidden';" +
                                "        }" +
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
                                "</html>",
                        videoDisplay,
                        countdownStyle,
                        autoPlay,
                        countdownValue,
                        autoPlay,
                        videoTag,
                        this.m_questionLabel,
                        this.m_descriptiveText
                );

                _questionView.loadDataWithBaseURL(null, videoQuestionHTML, "text/html", "UTF-8", null);
                _questionView.setVisibility(visibilityFlag);
                addView(_questionView);
            } else {
                // Plain branch: the label and description each go into a div as raw HTML.
                String questionHTML = String.format(
                        "<!DOCTYPE html>\n" +
                                "<html lang='en'>\n" +
                                "<head>\n" +
                                "</head>\n" +
                                "<body style='text-align: left;  font-family: \"Helvetica Neue\",helvetica,arial,sans-serif; text-rendering: otpimizelegibility; line-height: 18px; font-size: 13px; width: 95%%; padding:  2; margin:   0;'>\n" +
                                "<div>%s</div>\n" +
                                "<div>%s</div>\n" +
                                "</body>\n" +
                                "</html>\n",
                        this.m_questionLabel,
                        this.m_descriptiveText
                );

                _questionView.loadDataWithBaseURL(null, questionHTML, "text/html", "UTF-8", null);
                addView(_questionView);
                _questionView.setVisibility(visibilityFlag);
            }

            // The question button fills the band between the header at 0.088 and the panel at
            // 0.132.
            lc = new LayoutConfig(0.0, 0.088, 1.0, 0.044);

            lc.m_backgroundColor 		= "translucent-white";
            lc.m_textColor 				= "black";
            caption                     = AppStrings.getString(_isQuestionVisible ? "button_hide_question" : "button_show_question");
            _questionButton             = WidgetBuilder.buttonWithDataAndCaption(lc, caption);

            _questionButton.setOnClickListener(this);
            addView(_questionButton);
        }

        // Bottom bar.
		lc = new LayoutConfig(0.0, 0.91, 1.0, 0.092);
        lc.m_gradientStart          = "white";
		lc.m_gradientEnd            = "light-gray";
		lc.m_borderColor            = "dark-gray";
		lc.m_borderWidth            = 0.50;

        _bottomBar                  = WidgetBuilder.panelWithData(lc);
		addView(_bottomBar);
	}


	/**
	 * Needs the question WebView, so it only works after buildScreen has created it.
	 */
	protected void stopLoadingOperation() {
		_questionView.stopLoading();
	}

    // Shows/hides the question and video shade buttons.
	public void showToggleButtons(boolean show)
	{
		int flag = (show ? View.VISIBLE : View.INVISIBLE);
		if (_questionButton != null)
		{
			_questionButton.setVisibility(flag);
		}
		if (_videoShadeButton != null)
		{
			_videoShadeButton.setVisibility(flag);
		}
	}


	// Opens the question regardless of the current visibility state.
	public void showQuestion()
	{
		// Setting the state to hidden and the last click to 0 lets onClick pass the 500 ms check
		// (elapsedRealtime minus 0) and flip the state to visible, whatever it was before.
		_isQuestionVisible 		= false;
		_lastClickTime 			= 0L;
		onClick(_questionButton);
	}

    //Hides the question regardless of the current visible state
    public void hideQuestionPanel()
    {
        // Uses GONE where onClick uses INVISIBLE. The next button click flips _isQuestionVisible
        // back to true and shows both views with VISIBLE.
        _isQuestionVisible = false;
        _questionPanel.setVisibility(View.GONE);
		_questionView.setVisibility(View.GONE);
        _questionButton.setText(AppStrings.getString("button_show_question"));
    }


	@Override
	public void onClick(View v)
	{
		// Debounce: with _lastClickTime at 1000 ms, a click at 1300 ms has a delta of 300 and is
		// dropped; a click at 1600 ms passes and becomes the new reference.
		long curTime 					= SystemClock.elapsedRealtime();
		long delta 						= curTime - _lastClickTime;
		if (delta < 500)
		{
			return;
		}
		_lastClickTime 					= SystemClock.elapsedRealtime();
		if (v == _videoShadeButton)
		{
			m_isVideoShaded 			= ( ! m_isVideoShaded );
			String newCaption 			= AppStrings.getString(m_isVideoShaded ? "button_show_video" : "button_hide_video");
			int newVisibilityFlag 		= (m_isVideoShaded ? View.VISIBLE : View.INVISIBLE);
			_videoShadeButton.setText(newCaption);
			_videoShadePanel.setVisibility(newVisibilityFlag);
		}
		else if (v == _questionButton)
		{
			// The panel and the WebView always share one visibility flag.
			_isQuestionVisible 			= ( ! _isQuestionVisible);
			String newCaption 			= AppStrings.getString(_isQuestionVisible ? "button_hide_question" : "button_show_question");
			int newVisibilityFlag 		= (_isQuestionVisible ? View.VISIBLE : View.INVISIBLE);
			_questionButton.setText(newCaption);
			_questionPanel.setVisibility(newVisibilityFlag);
			_questionView.setVisibility(newVisibilityFlag);
		}
	}

    public void doStartRecording() {
        // Only auto-record questions that show the question before recording start here. The
        // WebView is stopped and destroyed first, so this screen cannot show it again, and then
        // the delegate is told to start recording.
        if (m_autoRecord && !m_QuestionAfterRecording) {
            stopLoadingOperation();
            _questionView.destroy();
            m_delegate.screenDidSendMessage("start_recording");
            Log.i(Config.LOG_TAG, "INSIDE THE JS INTERFACE!!!");
        }
    }

	/**
	 * Empty hook run first on each videoHasStopped; because it is protected, a subclass can
	 * override it.
	 */
	protected void videoEndedTrigger() {
        Log.e(Config.LOG_TAG,"BASE SCREEN VIDEO TRIGGER");
	}

    /**
     * Same teardown as doStartRecording, without the message to the delegate.
     */
    protected void stopVideo() {
        stopLoadingOperation();
        _questionView.destroy();
    }

	// Interface of JS video methods.
	public class JSInterface
	{
		/**
		 * Activity used only to post work to its UI thread.
		 */
		private Activity _mainActivity = null;

		public JSInterface(ScreenDelegate delegate, Activity activity)
		{
			_mainActivity 			= activity;
		}

		/**
		 * The WebView calls bridge methods on a background thread, not the UI thread, hence the
		 * hop through runOnUiThread.
		 */
		@JavascriptInterface
		public void videoHasStopped()
		{
			// Short pause on the UI thread before handling the end of the video.
			_mainActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try {Thread.sleep(60);} catch (InterruptedException e) {Sentry.captureException(e);e.printStackTrace();}

                    videoEndedTrigger();
					// A positive m_prepTime sends "prep" and starts no recording here. With 0,
					// recording starts only if it is not prevented, the question is not
					// after-recording, and m_autoRecord holds inside doStartRecording. For
					// example, m_prepTime 30 sends "prep", while m_prepTime 0 with auto-record on
					// destroys the WebView and sends "start_recording".
					if ( m_prepTime > 0 )
					{
						m_delegate.screenDidSendMessage("prep");
					}
					else if (!m_shouldPreventAutoRecord && !m_QuestionAfterRecording)
					{
						doStartRecording();
					}

				}
			});
		}
	}
}
