/*
 * Fetches a JSON document over HTTP and returns its loopTimes, loopContentList and
 * fixedContentsList arrays in a map under the same keys. Connecting and reading can each block for
 * up to 20 seconds, so the call belongs off the UI thread. Any I/O or JSON error is printed and
 * the call returns whatever the map held so far, which may be empty or partly filled.
 */
package com.renvevia.android.third.Notification.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonExpress extends Thread{

	/**
	 * The static connection is replaced on every call and is shared by all callers.
	 */
	public static URLConnection connection;
	private static String TAG = "JsonExpress";
	
	public static HashMap<String, Object> getInfo(String url) {
		
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		Log.i(TAG, url);
	
		InputStream in = null;

        try {
            connection = new URL(url).openConnection();

			connection.setConnectTimeout(20 * 1000);
			connection.setReadTimeout(20 * 1000);
			connection.connect();

			in = connection.getInputStream();
			BufferedReader buffer = new BufferedReader(new InputStreamReader(
					in));
			StringBuilder builder = new StringBuilder(256);
			String line;
			// readLine strips line breaks, so the lines are joined directly, which does not change
			// how the JSON parses.
			while ((line = buffer.readLine()) != null) {
				builder.append(line);
			}

			JSONObject obj = new JSONObject(builder.toString());

			paramMap.put("loopTimes", obj.getJSONArray("loopTimes"));
			paramMap.put("loopContentList", obj.getJSONArray("loopContentList"));
			paramMap.put("fixedContentsList", obj.getJSONArray("fixedContentsList"));

			Log.i(TAG, "loopTimes = " + obj.getJSONArray("loopTimes").toString());
			Log.i(TAG, "loopContentList = " + obj.getJSONArray("loopContentList").toString());
			Log.i(TAG, "fixedContentsList = " + obj.getJSONArray("fixedContentsList").toString());
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		

		return paramMap;
	}
		
}
