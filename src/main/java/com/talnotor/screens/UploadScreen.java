/*
 * Shows upload progress and starts a file upload as soon as the screen is built. buildScreen
 * points WidgetBuilder's shared static metrics and context at this screen, adds a title, panel,
 * message, progress bar and footer, then calls startUploading. The public m_ fields must therefore
 * be set before buildScreen, because they are passed straight to the FileUploader. This screen is
 * the uploader's delegate and turns its callbacks into progress updates, a createRecord call, and
 * "done_uploading" or "upload_failed" messages.
 */
package com.talnotor.screens;

import android.content.Context;
import android.util.Log;
import android.widget.ProgressBar;

import com.talnotor.Config;
import com.talnotor.utils.AppStrings;
import com.talnotor.utils.FileUploader;
import com.talnotor.utils.FileUploaderDelegate;
import com.talnotor.utils.LayoutConfig;
import com.talnotor.utils.LayoutMetrics;
import com.talnotor.utils.Screen;
import com.talnotor.utils.ScreenDelegate;
import com.talnotor.widgets.WidgetBuilder;

public class UploadScreen extends Screen implements FileUploaderDelegate
{
	public String m_uploadUrl = null;
	public String m_createUrl = null;
	public String m_fileUrl = null;
	public String m_fileName = null;
	public String m_id = null;
	public String m_key = null;
	
	private ProgressBar _progressView = null;
	/**
	 * Progress bar scale; a fractional progress is multiplied by this to get whole steps.
	 */
	private int _progressMax = 1000;
	
	private FileUploader _uploader = null;
	
	public UploadScreen(Context context, LayoutMetrics metrics, ScreenDelegate delegate)
	{
		super(context, metrics, delegate);
	}

	@Override
	public void buildScreen()
	{
		Log.e(Config.LOG_TAG, "Screen: Upload");
		// WidgetBuilder reads these static fields, so they must be assigned before any widget
		// below is built.
		WidgetBuilder.sm_metrics = _metrics;
		WidgetBuilder.sm_context = _context;
		
		// The title bar height is 88 thousandths of the screen height.
		LayoutConfig lc = new LayoutConfig(0.0, 0.0, 1.0, 88.0/1000.0);
		lc.m_backgroundColor = "black";
		lc.m_textColor = "white";
		lc.m_textStyle = "big";
		addView(WidgetBuilder.labelBoxWithDataAndLine(lc, AppStrings.getString("upload_title")));
		
		lc = new LayoutConfig(0.025, 0.104, 0.95, 0.79);
		lc.m_backgroundColor = "translucent-white";
		addView(WidgetBuilder.panelWithData(lc));
		
		lc = new LayoutConfig(0.025, 0.300, 0.950, 0.044);
		lc.m_backgroundColor = "transparent";
		lc.m_textColor = "black";
		lc.m_textStyle = "default";
		addView(WidgetBuilder.labelWithDataAndText(lc, AppStrings.getString("upload_upload_message")));
		
		lc = new LayoutConfig(0.125, 0.400, 0.75, 0.025);
		lc.m_backgroundColor = "light-gray";
		_progressView = WidgetBuilder.progressBarWithDataAndTint(lc, "neutral-red");
		_progressView.setMax(_progressMax);
		_progressView.setProgress(0);		
		addView(_progressView);
		
		lc = new LayoutConfig(0.0, 0.91, 1.0, 0.092);
		lc.m_backgroundColor = "dark-red";
		lc.m_textColor = "white";
		lc.m_textStyle = "strong";
		addView(WidgetBuilder.labelBoxWithDataAndLine(lc, AppStrings.getString("upload_footer")));
		
		// Uploading starts right after the layout, with no user action needed.
		startUploading();
	}
	
	public void startUploading()
	{
		_uploader = new FileUploader(m_uploadUrl, m_fileUrl, m_createUrl, m_fileName, m_id, m_key, this);
		_uploader.startUploading();
	}

	public void didStartUploading()
	{
		//nothing
	}

	public void didProgressWithUpload(double progress)
	{
		// Progress is expected as a fraction from 0 to 1; for example 0.4567 × 1000 = 456.7,
		// floored to step 456.
		_progressView.setProgress((int)Math.floor(_progressMax * progress));
	}

	public void didFinishUploading()
	{
		m_delegate.screenDidSendMessage("done_uploading");
	}

	public void didFinishS3Uploading()
	{
		// After the S3 upload finishes, the same uploader is asked to create the record.
		_uploader.createRecord();
	}
	
	public void didStopWithError(String error)
	{
		// Only the fixed "upload_failed" message reaches the delegate; the error text is not
		// passed on.
		m_delegate.screenDidSendMessage("upload_failed");
	}
}
