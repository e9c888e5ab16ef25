/*
 * Parses a URL string with Uri and exposes its scheme and host; getParam reads query parameters
 * from the stored Uri.
 */
package com.talnotor.utils;

import android.net.Uri;

public class URLParser {

    private boolean _debugMode = false;
    private String _url = null;
    private Uri _uri = null;

    public String m_scheme = "";
    public String m_host = "";

    public URLParser() {
    }

    public URLParser(String url) {
        parseURL(url);
    }

    /**
     * Takes effect only at the next parseURL, so the constructor that takes a URL always parses in
     * normal mode.
     */
    public void enableDebugMode(boolean debug) {
        _debugMode = debug;
    }

    public void parseURL(String url) {

        if (_debugMode) {
            // In debug mode this fixed URL replaces any input.
            _url = "vidresponse://command.respond?id=debugidentifier&upload_url=http%3A//upload_url&return_url=http%3A//jobportal.example&base_url=http%3A//json_url";
        } else {
            _url = url;
        }

        if (_url != null) {
            _uri = Uri.parse(_url);
            m_scheme = _uri.getScheme();
            m_host = _uri.getHost();
        }
    }

    public String getParam(String param) {
        if (_uri != null) {
            return(_uri.getQueryParameter(param));
        } else {
            // "" only when nothing was parsed; for a parsed URL, a missing parameter gives Uri's
            // null.
            return("");
        }
    }

}
