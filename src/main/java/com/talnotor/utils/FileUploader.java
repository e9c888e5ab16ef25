/*
 * Uploads a local video file to a URL with an HTTPS PUT and, in a separate step, registers it with
 * a form-encoded POST, reporting each stage to a FileUploaderDelegate. startUploading either runs
 * a fake countdown timer in debug mode or starts HttpMultipartPost. That task streams the file,
 * turns byte counts into progress fractions, and ends with didFinishS3Uploading or
 * didStopWithError. createRecord starts CreateRecordPost, which sends file_name, key and id and
 * calls didFinishUploading only on HTTP 200; nothing in this class chains it to the upload, so the
 * caller must start it. The debug path skips both requests and ends with didFinishUploading
 * directly.
 */
package com.talnotor.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.joshdholtz.sentry.Sentry;
import com.talnotor.Config;
import com.talnotor.uploadservice.CustomMultiPartEntity;
import com.talnotor.uploadservice.UploadService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

public class FileUploader 
	implements TimerDelegate
{
	/**
	 * Must be an https URL, because both requests cast the connection to HttpsURLConnection; an
	 * http URL fails the cast and the task reports failure.
	 */
	private String _uploadUrl;
	private String _createUrl;
	/**
	 * Local filesystem path of the file; it is both measured and read through java.io.File.
	 */
	private String _fileUrl;
	/**
	 * _paramId and _paramKey are sent as the id and key fields of the create-record request.
	 */
	private String _paramId;
	private String _paramKey;
	private String _fileName;
	private FileUploaderDelegate _delegate = null;
	private Timer _timer;
	/**
	 * Remaining fake ticks in debug mode, counting down from 240.
	 */
	private int _debugTicks;
	private HttpMultipartPost _post = null;
	private CreateRecordPost _createRecordPost = null;
	
	public FileUploader(String uploadUrl, String fileUrl, String createUrl, String fileName, String paramId, String paramKey, FileUploaderDelegate delegate)
	{
		_uploadUrl = uploadUrl;
		_createUrl = createUrl;
		_fileUrl = fileUrl;
		_paramId = paramId;
		_paramKey = paramKey;
		_fileName = fileName;
		_delegate = delegate;
		UploadService.NAMESPACE = "com.talnotor";
	}
	
	public void startUploading()
	{
		if(Config.ENABLE_DEBUG_MODE)
		{
			// Debug mode makes no request: the timer ticks 240 times, and each tick reports
			// progress through timerDidTick.
			_debugTicks = 240;
			_timer = new Timer(this, 0.041666, true);
			_delegate.didStartUploading();
		}
		else
		{
			_post = new HttpMultipartPost();
			_post.execute();
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	// TimerDelegate (handles fake timer for debugging)
	////////////////////////////////////////////////////////////////////////////////////////////
		
	@Override
	public void timerDidTick(Object userData)
	{
		// Progress is the share of ticks used: after the first tick 239 remain, giving 1 - 239/240
		// ≈ 0.004. When the count reaches 0 the timer stops and didFinishUploading is reported, so
		// the last progress value is 1 - 1/240, not 1.
		_debugTicks--;
		if(_debugTicks <= 0)
		{
			_timer.invalidate();
			_delegate.didFinishUploading();
		}
		else
		{
			_delegate.didProgressWithUpload(1.0 - _debugTicks/240.0);
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	// Async Tasks
	////////////////////////////////////////////////////////////////////////////////////////////
	
	private class HttpMultipartPost extends AsyncTask<HttpResponse, Integer, String>
	{
	    /**
	     * File size in bytes, set in doInBackground before any progress is published and used as
	     * the divisor in onProgressUpdate.
	     */
	    long totalSize;

	    @Override
	    protected void onPreExecute()
	    {
	        // Runs on the main thread before doInBackground, so the delegate hears of the start
	        // before any progress.
	        _delegate.didStartUploading();
	    }
	    
	    @SuppressWarnings("deprecation")
	    @Override
	    protected String doInBackground(HttpResponse... responses)
	    {
	    	OutputStream os = null;
	 
	        try
	        {
	        	URL url = new URL(_uploadUrl);
	        	final HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
				conn.setReadTimeout(40000 /*milliseconds*/);
				conn.setConnectTimeout(40000 /* milliseconds */);
				conn.setRequestMethod("PUT");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				
				// Each byte count the counting stream reports is cast to int and published;
				// onProgressUpdate turns it into a fraction on the main thread.
				final CustomMultiPartEntity.ProgressListener listener = new CustomMultiPartEntity.ProgressListener() {
					
					@Override
					public void transferred(long num) {
						publishProgress((int)num);
					}
				};
				conn.setRequestProperty("Connection", "Keep-Alive");
				// The body is the file's bytes as they are, not a multipart form. It streams with
				// the file size as its fixed length, so the server knows where the body ends.
				conn.setRequestProperty("Content-Type", "video/mp4");
				totalSize = (new File(_fileUrl)).length();
				// Fixed-length streaming sends the body as it is written instead of buffering the
				// whole file in memory, and the bytes written must match this length.
				conn.setFixedLengthStreamingMode(totalSize);
			    conn.connect();
			    // Wrapping the connection's stream counts the bytes as they are written, which
			    // drives the progress updates.
			    os = new CustomMultiPartEntity.CountingOutputStream(conn.getOutputStream(), listener);
			    InputStream in = new BufferedInputStream(new FileInputStream(new File(_fileUrl)));
			    int read = -1;
			    byte[] buffer = new byte[4096];
			    // Copies in 4096-byte chunks until read returns -1 at end of file.
			    while ((read = in.read(buffer)) > 0) 
			    {
			        os.write(buffer, 0, read);
			    }
			    os.flush();
			    in.close();

			    Log.i(Config.LOG_TAG,"connection response code..."+conn.getResponseCode());
	            // Only exactly 200 counts as success; any other status, 201 or 204 included,
	            // returns null.
	            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) 
	            {
	                //response message in byte
	                InputStream responseStream = conn.getInputStream();
					// The body's content is not checked; any string other than "fail" counts as
					// success.
					return readStream(responseStream);
	                 
	            }
	            return null;
			}
			catch(ClientProtocolException e)
			{
				Sentry.captureException(e);
				Log.e(Config.LOG_TAG, "FileUploader: ClientProtocolException");
				e.printStackTrace();
		    	// "fail" is the sentinel that onPostExecute looks for.
		    	return "fail";
			}
			catch(IOException e)
			{
				Sentry.captureException(e);
				Log.e(Config.LOG_TAG, "FileUploader: IOException");
				e.printStackTrace();
		    	return "fail";
			}
			catch(Exception e)
			{
				//report exception
				Sentry.captureException(e);
				Log.e(Config.LOG_TAG, "HTTP POST ERROR " + e.toString());
				e.printStackTrace();
			}
			// Reached only after the general Exception branch, which has no return of its own.
			return "fail";
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) 
		{
			// Passes a fraction from 0 to 1; for example 1,048,576 of 4,194,304 bytes gives 0.25.
			_delegate.didProgressWithUpload((double)progress[0] / totalSize);
	    }
		
		@Override
		protected void onPostExecute(String result)
		{
			// A non-200 response yields null and counts as a failed upload
			if(result == null || result.equals("fail"))
			{
				_delegate.didStopWithError("Upload Failed.");
			}
			else
			{
				// Signals only that the PUT succeeded; the record is not created until
				// createRecord runs.
				_delegate.didFinishS3Uploading();
			}
		}
	}
	
	public void createRecord()
	{
		Log.i(Config.LOG_TAG, "FileUploader: create record");
		// Each call starts a new task, because an AsyncTask instance can run only once.
		_createRecordPost = new CreateRecordPost();
		_createRecordPost.execute();
	}
	
	private class CreateRecordPost extends AsyncTask<HttpResponse, Integer, String>
	{
	    @SuppressWarnings("deprecation")
	    @Override
	    protected String doInBackground(HttpResponse... responses)
	    {
	        try
	        {
	        	JSONObject paramsObj = new JSONObject();
	        	// Sent as form fields, not as JSON: encodeParams turns this object into name=value
	        	// pairs.
	        	paramsObj.put("file_name", _fileName);
	        	paramsObj.put("key", _paramKey);
	        	paramsObj.put("id", _paramId);
	        	
	        	URL url = new URL(_createUrl);
	        	final HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
				conn.setReadTimeout(10000 /*milliseconds*/);
				conn.setConnectTimeout(15000 /* milliseconds */);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);

				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
				        new OutputStreamWriter(os, "UTF-8"));
				writer.write(encodeParams(paramsObj));
				writer.flush();
				writer.close();
				os.close();
				// Asking for the status sends the request and waits for the reply.
				int resCode = conn.getResponseCode();
				Log.i(Config.LOG_TAG, "response code: " + resCode);
				// Check for valid response code.
				if(resCode == HttpURLConnection.HTTP_OK) 
				{
					// Any other status falls out of the try and returns "fail".
					return "ok";
				}
	        }
	        catch(ClientProtocolException e)
			{
				Sentry.captureException(e);
				Log.e(Config.LOG_TAG, "FileUploader: ClientProtocolException");
				e.printStackTrace();
			}
			catch(IOException e)
			{
				Sentry.captureException(e);
				Log.e(Config.LOG_TAG, "FileUploader: IOException");
				e.printStackTrace();
			}
			catch(Exception e)
			{
				//report exception
				Sentry.captureException(e);
				Log.e(Config.LOG_TAG, "HTTP POST ERROR " + e.toString());
				e.printStackTrace();
			}
			return "fail";
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			// doInBackground only ever returns "ok" or "fail", so exactly one branch runs.
			if(result.equals("ok"))
			{ 					
				_delegate.didFinishUploading();
			}
			else if(result.equals("fail"))
			{
				_delegate.didStopWithError("Error creating record...");
			}
		}
	}
	
	/**
	 * Encodes each key and its value's toString() as UTF-8 name=value pairs joined by &, in the
	 * order the object's keys iterate; for example file_name clip.mp4 and id 12 give
	 * file_name=clip.mp4&id=12.
	 */
	private static String encodeParams(JSONObject params) throws Exception
	{
	    StringBuilder result = new StringBuilder();
	    boolean first = true;
	    
	    Iterator<String> keys = params.keys();
	    while(keys.hasNext())
	    {
	    	String key = keys.next();
	    	Object value = params.get(key);

	        if (first)
	            first = false;
	        else
	            result.append("&");

	        result.append(URLEncoder.encode(key, "UTF-8"));
	        result.append("=");
	        result.append(URLEncoder.encode(value.toString(), "UTF-8"));
	    }

	    return result.toString();	
	}
	
	/**
	 * Joins the stream's lines without newlines. If reading fails it returns what was read up to
	 * then, and the reader is closed in either case.
	 */
	private static String readStream(InputStream is)
	{
		StringBuilder sb = new StringBuilder();
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = br.readLine()) != null)
			{
				sb.append(line);
			}
		} 
		catch(IOException e)
		{
			Sentry.captureException(e);
			e.printStackTrace();
		} 
		finally 
		{
			if (br != null)
			{
				try 
				{
					br.close();
				} 
				catch(IOException e)
				{
					Sentry.captureException(e);
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}
}
