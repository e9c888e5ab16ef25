package com.talnotor.utils;

import org.json.JSONObject;

// Should be part of JSONFetcher class?
public interface JSONFetcherDelegate 
{
	public void didFinishFetchingJSON(JSONObject jsonObject);
	public void didFailWithError();
}
