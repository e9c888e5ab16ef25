/*
 * Queues interview events, each an id, an event code and a timestamp, and sends them one at a time
 * as form-encoded HTTPS POSTs to a logging path appended to the API URL. initializeInstance must
 * run first, since registerEvent calls through the static instance it creates. registerEvent
 * appends an event and calls processNextEvent, which starts an AsyncFetcher only when sending is
 * enabled and no post is in flight. The fetcher pops the oldest event into _currentEvent and posts
 * it. Its onPostExecute calls connectionDidFinish or didFinishWithError, and both clear
 * _processing and call processNextEvent again, so the queue drains as a chain of single requests,
 * with a failed event appended again at the back.
 */
package com.talnotor.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.joshdholtz.sentry.Sentry;
import com.talnotor.Config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;

public class EventTracker {
	
	private String _postURL;
	/**
	 * True from the moment a fetcher is started until its result is handled on the main thread; it
	 * keeps at most one post in flight.
	 */
	private Boolean _processing;
	/**
	 * Pending events in send order: pushEvent appends and popEvent removes index 0.
	 */
	public ArrayList<List<NameValuePair>> _eventQueue;
	/**
	 * The event the running fetcher popped, kept so didFinishWithError can put it back in the
	 * queue; set to null once the outcome is handled.
	 */
	private List<NameValuePair> _currentEvent;
	private String _result;
	/**
	 * Set when the API URL is empty; events still queue up, but processNextEvent never sends them.
	 */
	private Boolean _disabled;

	private static EventTracker s_eventTracker;

	private EventTracker() 
	{
	
	}
	
	private EventTracker(String api_url) 
	{
		if(!api_url.equalsIgnoreCase(""))
		{
			_postURL = api_url + "/vidresponse-logging";
			_disabled = false;
		}
		else
		{
			_postURL = "";
			_disabled = true;
		}
		Log.e(Config.LOG_TAG,"POST URL---- " + _postURL);
		_eventQueue = new ArrayList<List<NameValuePair>>();
		_processing = false;

		_currentEvent=new ArrayList<NameValuePair>();
	}
	
	public static void initializeInstance(String api_url) 
	{
		// Only the first call creates the instance; later calls, even with another URL, change
		// nothing.
		if (s_eventTracker == null) 
		{
			s_eventTracker =  new EventTracker(api_url);
		}
	}
	
	/**
	 * Static interface exposed to add events to be logged to the tracker.
	 */
	public static void registerEvent(String interviewID, String eventCode) 
	{
		Log.e(Config.LOG_TAG,"REGISTER EVENT --- EVENT CODE "+eventCode);
		Log.e(Config.LOG_TAG,"REGISTER EVENT --- INTERVIEW ID "+interviewID);
		// The push comes first so the new event is already in the queue when processNextEvent
		// checks its size.
		s_eventTracker.pushEvent(interviewID,eventCode);
		s_eventTracker.processNextEvent();
	}
	
	/**
	 * Formats the current local time as date, T, time with milliseconds and a numeric zone offset
	 * such as -0500, using the US locale so the output does not follow the device's locale.
	 */
	private String generateCurrentTimeStamp()
	{   
		//Create a Date object
	    Date nowDate = new Date();
	    //Create SimpleDateFormat object with source string date format
	    SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ",Locale.US);
	    Log.e(Config.LOG_TAG,"TIME STAMP -- "+sdfSource.format(nowDate));
	    //Return the date again in string format 
	    return sdfSource.format(nowDate);
	}
	
	/**
	 * Insert one event into the event queue.
	 */
	private synchronized void pushEvent(String interview_id,String event_code) 
	{
		String timeStamp = s_eventTracker.generateCurrentTimeStamp();
		List<NameValuePair> event=new ArrayList<NameValuePair>();
		event.add(new BasicNameValuePair("id", interview_id ));
		event.add(new BasicNameValuePair("event_code", event_code ));
		event.add(new BasicNameValuePair("timestamp", timeStamp));
		// Appending at the tail keeps events in the order they were registered.
		_eventQueue.add(event);
		Log.e(Config.LOG_TAG,"# OF EVENTS " + _eventQueue.size());
		Log.e(Config.LOG_TAG,"PUSHING EVENT");
	}
	//will be used to add event failed to log back to que
	private synchronized void pushEvent(List<NameValuePair> evt) 
	{
		Log.e(Config.LOG_TAG,"Push Event _eventQueue.add(event) --- "+evt.toString());
		Log.e(Config.LOG_TAG,"# OF EVENTS " + _eventQueue.size());
		// A re-queued event goes behind any events registered while it was in flight, so after a
		// failure events may be sent out of order.
		_eventQueue.add(evt);
	}
	
	/**
	 * Removes and returns one event from the event queue.
	 */
	private synchronized List<NameValuePair> popEvent() 
	{
		// Stays null when the queue is empty. Synchronized with pushEvent because popping runs on
		// the fetcher's background thread while pushes run on the calling thread.
		List<NameValuePair> event = null;
		if (_eventQueue.size() > 0) 
		{
			Log.e(Config.LOG_TAG,"# OF EVENTS " + _eventQueue.size());
			event = _eventQueue.get(0);
			_eventQueue.remove(0);
		}
		Log.e(Config.LOG_TAG,"POPPING EVENT");
		Log.e(Config.LOG_TAG,event.toString());
		return event;
	}
	
	/**
	 * "Dispatches" the next message in the event queue if there is one and it isn't already in progress
	 */
	private void processNextEvent() 
	{
		if (_disabled)
		{
			Log.e(Config.LOG_TAG,"EVENT DISABLED");
			return;
		}
		// Only one fetcher runs at a time; each finished post calls back here, so the queue
		// empties one request after another.
		if (!_processing) 
		{
			if (_eventQueue.size() > 0) 
			{
				AsyncFetcher fetcher = new AsyncFetcher();
				// The flag is set before execute so that a registerEvent call arriving before the
				// task starts does not launch a second fetcher.
				_processing = true;
				Log.e(Config.LOG_TAG, "FETCH EXECUTE");
				fetcher.execute();
			}
		}
	}
	
	private void didFinishWithError() 
	{
		// Called from onPostExecute on a null result; puts the popped event back so it is tried
		// again on a later pass.
		if (_currentEvent != null) 
		{
			Log.e(Config.LOG_TAG,"EventTracker: Failed to post event -- ");
			s_eventTracker.pushEvent(_currentEvent);
		}
		else
		{
			Log.e(Config.LOG_TAG,"EventTracker: Failed to post event -- and _currentEvent == null ");
		}
		// Both are cleared before processNextEvent, which would otherwise see a post still in
		// flight and send nothing.
		_currentEvent = null;
		_processing = false;
		s_eventTracker.processNextEvent();
	}
	
	private void connectionDidFinish() 
	{
		Log.e(Config.LOG_TAG,"EventTracker: EventPosted -- !");
		// Success drops the event for good; only the failure path re-queues it.
		_currentEvent = null;
		_processing = false;
		Log.e(Config.LOG_TAG,"# OF EVENTS " + _eventQueue.size());
		s_eventTracker.processNextEvent();
	}

	/**
	 * Takes no parameters: it reads the next event from the queue itself, on the background
	 * thread.
	 */
	private class AsyncFetcher extends AsyncTask<String, Void, String> 
	{
		@Override
		protected String doInBackground(String... nothings) 
		{
			try
			{
				URL url = new URL(_postURL);
				final HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
				
				conn.setReadTimeout(10000 /*milliseconds*/);
				conn.setConnectTimeout(15000 /* milliseconds */);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);

				// Popping here, after the connection is set up, leaves the event in the queue if
				// opening the connection throws; the popped list is also kept in _currentEvent for
				// re-queueing.
				List <NameValuePair> params= _currentEvent = s_eventTracker.popEvent();
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
				        new OutputStreamWriter(os, "UTF-8"));
				// The body is form-encoded, for example id=7&event_code=start&timestamp=...
				writer.write(getQuery(params));
				writer.flush();
				writer.close();
				os.close();

				conn.connect();
				StringBuilder sb = new StringBuilder();
	            // Reading the response completes the request; an error status (400 or above) makes
	            // getInputStream throw IOException, which ends in a null result and the failure
	            // path.
	            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	            String line;
	            while ((line = br.readLine()) != null)
	            {
	                sb.append(line);
	            }
	            br.close();
	            // Lines are joined without separators; onPostExecute only checks whether the body
	            // is null.
	            return sb.toString();
			}
			catch(ClientProtocolException e)
			{
				Sentry.captureException(e);
				e.printStackTrace();
				// null is the failure signal that onPostExecute checks for.
				_result = null;
				return _result;
			}
			catch(IOException e)
			{
				Sentry.captureException(e);
				e.printStackTrace();
				_result = null;
				return _result;
			}
			catch(Exception e)
			{
				//report exception
				Sentry.captureException(e);
				Log.e(Config.LOG_TAG, "HTTP POST ERROR " + e.toString());
				e.printStackTrace();
				_result = null;
				return _result;
			}
		}
		
		@Override
		protected void onPostExecute(String result) 
		{
			Log.e(Config.LOG_TAG, "POST EXECUTE");
			_result = result;
			// Any body, an empty one too, means the event was posted. null, from an error, goes to
			// didFinishWithError and re-queues the event.
			if(result != null)
			{
				Log.e(Config.LOG_TAG, "POST EXECUTE GOOD");
				Log.e(Config.LOG_TAG,"# OF EVENTS " + _eventQueue.size());
				s_eventTracker.connectionDidFinish();
			}
			else
			{
				Log.e(Config.LOG_TAG, "POST EXECUTE FAIL");
				Log.e(Config.LOG_TAG,"# OF EVENTS " + _eventQueue.size());
				s_eventTracker.didFinishWithError();
			}
			
		}
	}
	/**
	 * Joins each pair as name=value with & between pairs, both parts URL-encoded as UTF-8; for
	 * example (id, 7) and (event_code, a b) give id=7&event_code=a+b.
	 */
	private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
	{
	    StringBuilder result = new StringBuilder();
	    boolean first = true;

	    for (NameValuePair pair : params)
	    {
	        if (first)
	            first = false;
	        else
	            result.append("&");

	        result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
	        result.append("=");
	        result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
	    }

	    return result.toString();
	}
}
