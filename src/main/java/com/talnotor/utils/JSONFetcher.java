/*
 * Fetches a URL with GET on a background task, parses the body into a JSONObject and hands it to
 * the delegate through didFinishFetchingJSON. A network exception, an empty body or text that is
 * not a JSON object all end in didFailWithError. In debug mode no request is made: a Handler
 * delivers fixed sample JSON 1.5 seconds after fetchJSON.
 */
package com.talnotor.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.joshdholtz.sentry.Sentry;
import com.talnotor.Config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONFetcher 
{
	public JSONFetcherDelegate m_delegate = null;
	private String _url = null;
	private boolean _debugMode = false;
	/**
	 * An empty string is the failure signal that jsonDispatch checks for.
	 */
	private String _jsonString = "";
	public JSONObject m_jsonObject = null;
	private AsyncFetcher _asyncFetcher = null;
	
	public JSONFetcher(String url, JSONFetcherDelegate delegate)
	{
		_url = url;
		m_delegate = delegate;
	}
	
	public void enableDebugMode(boolean enabled)
	{
		_debugMode = enabled;  
	}
	
	public void fetchJSON()
	{
		if(_debugMode)
		{
			// A Handler built without a Looper argument uses the calling thread's Looper, so in
			// debug mode fetchJSON must run on a thread that has one, such as the main thread.
			Handler callLater = new Handler(){
			    public void handleMessage(Message msg){
			        JSONFetcher jsonFetcher = (JSONFetcher) msg.obj;
			        jsonFetcher.debugDispatch();
			    }
			};
			
			Message msg = new Message();
			msg.obj = this;
			// The message carries this fetcher as msg.obj, so handleMessage can call back into it
			// after 1500 ms.
			callLater.sendMessageDelayed(msg, 1500);		    
		}
		else
		{
			_asyncFetcher = new AsyncFetcher();
			_asyncFetcher.execute(_url);
		}
	}
	
	private class AsyncFetcher extends AsyncTask<String, Void, String> 
	{
		@Override
		protected String doInBackground(String... url) 
		{
			try
			{
				StringBuilder sb = new StringBuilder();

				URL questionURL = new URL(url[0]);
				Log.e(Config.LOG_TAG, "URL" + questionURL);

				HttpURLConnection urlConnection = (HttpURLConnection) questionURL.openConnection();
				urlConnection.setRequestMethod("GET");
				// An error status (400 or above) makes getInputStream throw IOException, which
				// yields "" and the failure path.
				BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				String line;
				while ((line = br.readLine()) != null)
				{
					sb.append(line);
				}
				br.close();

				return sb.toString();
			}
			catch (ClientProtocolException e)
			{
				Sentry.captureException(e);
				Log.e(Config.LOG_TAG, "JSONFetcher: ClientProtocolException");
				e.printStackTrace();
			} catch (IOException e)
			{
				Sentry.captureException(e);
				Log.e(Config.LOG_TAG, "JSONFetcher: IOException");
				e.printStackTrace();
			}
			// A truly empty response body also comes out as "", so it too is reported as a
			// failure.
			return "";
		}
		
		@Override
		protected void onPostExecute(String result) 
		{
			_jsonString = result;
			// Runs on the main thread, so the delegate is called there.
			jsonDispatch();
		}
	}
	
	private void jsonDispatch()
	{
		try
		{
			if(_jsonString.equals(""))
			{
				m_delegate.didFailWithError();
			}
			else
			{
				Log.e(Config.LOG_TAG, _jsonString);
				// Throws JSONException when the text is not a JSON object, such as a top-level
				// array, which also reports didFailWithError.
				m_jsonObject = new JSONObject(_jsonString);
				m_delegate.didFinishFetchingJSON(m_jsonObject);
			}
		}
		catch (JSONException e) 
		{
			Sentry.captureException(e);
			Log.e(Config.LOG_TAG, "JSONFetcher: JSONException");
			e.printStackTrace();
			m_delegate.didFailWithError();
		}
	}
	
	public void debugDispatch()
	{
		String dummyJSON = "{rerecord_limit:0, attempt_number:0, max_video_prep_time:0, max_video_record_time:0, question_url: \"https://www.google.ca?q=talnotor\"}";
		if(m_delegate != null)
		{	
			try 
			{
				m_jsonObject = new JSONObject(dummyJSON);
				m_delegate.didFinishFetchingJSON(m_jsonObject);
			} 
			catch (JSONException e) 
			{
				// If parsing fails here, the delegate gets no callback at all, not
				// didFailWithError.
				Sentry.captureException(e);
				Log.e(Config.LOG_TAG, "Failed to construct the debug JSON");
			}
		}
	}
}
