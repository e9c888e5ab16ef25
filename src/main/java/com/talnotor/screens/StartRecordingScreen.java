/*
 * Builds the footer bar of the recording prompt and turns its button taps into delegate messages.
 * buildScreen lays out, left to right along the bottom strip, an answer-time label, a record
 * button and, when m_attemptsAllowed is above zero, a cancel button. Flags inherited from
 * BaseScreen decide the record button's width and visibility and whether cancel is shown. onClick
 * forwards a tap to the base class first, then sends "start_recording" or "cancel" through
 * m_delegate.
 */
package com.talnotor.screens;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.talnotor.Config;
import com.talnotor.utils.AppStrings;
import com.talnotor.utils.LayoutConfig;
import com.talnotor.utils.LayoutMetrics;
import com.talnotor.utils.ScreenDelegate;
import com.talnotor.widgets.LabelBox;
import com.talnotor.widgets.WidgetBuilder;

import java.util.ArrayList;

public class StartRecordingScreen extends BaseScreen implements View.OnClickListener
{
	private LabelBox _answerTime = null;
	private Button _startRecording = null;
	private Button _cancel = null;
	
	public StartRecordingScreen(Context context, LayoutMetrics metrics, ScreenDelegate delegate)
	{
		super(context, metrics, delegate);
	}
	
	@Override
	public void buildScreen()
	{
		// The flag is set before the base build runs, so it is already in place while the base
		// screen is built.
		Log.e(Config.LOG_TAG, "Screen: StartRecording");
		m_shouldOpenQuestion = true;
		super.buildScreen();
			
		// Every footer widget sits in the bottom 9% strip starting at y 0.91; this label takes the
		// first quarter of the width.
		LayoutConfig lc = new LayoutConfig(0.0, 0.91, 0.250, 0.09);
		lc.m_gradientStart = "light-green";
		lc.m_gradientEnd = "dark-green";
		lc.m_borderColor = "light-gray";
		lc.m_borderWidth = 0.5; 
		lc.m_textColor = "white";
		lc.m_textStyle = "big";
		ArrayList<String> lines = new ArrayList<String>();
		lines.add(AppStrings.getString("footer_answer"));
		// The second line starts as a zeroed minutes:seconds time.
		lines.add("00:00");
		_answerTime = WidgetBuilder.labelBoxWithDataAndLines(lc, lines);
		addView(_answerTime);
		
		// With attempts allowed, the record button is 0.5 wide so cancel fits after it at 0.752;
		// without them it is 0.75 wide and ends exactly at 1.0.
		if(m_attemptsAllowed > 0)
			lc = new LayoutConfig(0.250, 0.91, 0.500, 0.09);
		else
			lc = new LayoutConfig(0.250, 0.91, 0.750, 0.09);
		lc.m_gradientStart = "white";
		lc.m_gradientEnd = "light-gray";
		lc.m_borderColor = "light-gray";
		lc.m_borderWidth = 0.5;
		lc.m_textColor = "black";
		lc.m_textStyle = "strong";
		_startRecording = WidgetBuilder.buttonWithDataAndCaption(lc, AppStrings.getString("button_record_now"));
		_startRecording.setOnClickListener(this);
		
		// The record button stays hidden and disabled only when auto-play has a nonzero prep time,
		// or auto-record is on, and the question-after-recording auto-play case does not apply
		// first.
		if(m_QuestionAfterRecording && m_autoPlay)
		{
			_startRecording.setVisibility(View.VISIBLE);
		}
		else if((m_autoPlay && m_prepTime!=0) || m_autoRecord)
		{
			_startRecording.setEnabled(false);
			_startRecording.setVisibility(View.INVISIBLE);
		}
		else
			_startRecording.setVisibility(View.VISIBLE);
		
		addView(_startRecording);
		
		if(m_attemptsAllowed > 0)
		{
			lc = new LayoutConfig(0.752, 0.91, 0.250, 0.09);
			lc.m_gradientStart = "white";
			lc.m_gradientEnd = "light-gray";
			lc.m_borderColor = "light-gray";
			lc.m_borderWidth = 0.5;
			lc.m_textColor = "neutral-red";
			lc.m_textStyle = "strong";
			_cancel = WidgetBuilder.buttonWithDataAndCaption(lc, AppStrings.getString("button_cancel"));
			_cancel.setOnClickListener(this);
			
			// Cancel is always created and wired when attempts are allowed, but it is placed on
			// screen only without auto-play.
			if (!m_autoPlay)
				addView(_cancel);
		}
	}

	public void onClick(View v) 
	{
		super.onClick(v);
		if (v == _startRecording)
		{
			// Video playback is stopped before the delegate is told to start recording.
			super.stopVideo();
			m_delegate.screenDidSendMessage("start_recording");
		}
		else if (v == _cancel)
			m_delegate.screenDidSendMessage("cancel");
	}
}
