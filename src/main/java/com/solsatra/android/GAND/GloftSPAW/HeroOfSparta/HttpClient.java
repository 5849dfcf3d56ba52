/*
 * Opens an HTTP connection to a URL and returns its response stream, timing and logging each stage
 * through Utils. The connection is kept in a field so that close or disconnect can end the request
 * later.
 */
package com.solsatra.android.GAND.GloftSPAW.HeroOfSparta;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class HttpClient {
    public static final int CONNECTION_TIME_OUT = 25000;    
    HttpURLConnection conn;
    public InputStream getInputStream(String url) throws IOException, SocketTimeoutException {
        URL aURL = new URL(url);
        Utils.initTimer("Open Connection");
        Log.e("getInputStream", "conn = (HttpURLConnection) aURL.openConnection();");
        conn = (HttpURLConnection)aURL.openConnection();
        Log.e("getInputStream", "DONE !!! conn = (HttpURLConnection) aURL.openConnection();");
        Utils.endTimer("Open Connection");
        // Set after openConnection but before connect, the last point where a connect timeout
        // still applies. No read timeout is set, so reading the stream has no time limit.
        conn.setConnectTimeout(CONNECTION_TIME_OUT);
        Utils.initTimer("connected time");
        Log.e("getInputStream", "conn.connect();");
        conn.connect();
        Log.e("getInputStream", "DONE !!! conn.connect();");
        Utils.endTimer("connected time");
        Utils.initTimer("Load time");
        Log.e("getInputStream", "InputStream is = conn.getInputStream();");
        InputStream is = conn.getInputStream();
        Log.e("getInputStream", "DONE !!! InputStream is = conn.getInputStream();");
        Utils.endTimer("Load time");
		return is;
	}
    /**
     * Disconnects, then drops the reference, so a later close or disconnect does nothing.
     */
    public void close() {
    	disconnect();
    	conn = null;
    }
    
    //The below function is intended to cancel immediately an HttpClient request
    public void disconnect() {
        if(conn!=null)
            conn.disconnect();
    }
 }
