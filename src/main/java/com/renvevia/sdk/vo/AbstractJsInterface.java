/*
 * Base for WebView JavaScript bridges: it exposes the SDK version and device ID, and parses
 * delimited key=value text into JSON for subclasses.
 */
package com.renvevia.sdk.vo;

import android.webkit.JavascriptInterface;

import com.renvevia.sdk.RenveviaSdk;

import org.json.JSONObject;

public abstract class AbstractJsInterface {
	
	/**
	 * 获取sdk版本信息
	 */
	@JavascriptInterface
	public String getVersion() {
		return RenveviaSdk.getVersion();
	}
	
	/**
	 * 获取设备ID
	 */
	@JavascriptInterface
	public String getDeviceUUID() {
		return RenveviaSdk.getInstance().getDeviceUUID();
	}
	
	protected static JSONObject string2JSON(String str, String split) {
		JSONObject json = new JSONObject();
		// An item without '=' throws here, ending the parse with earlier pairs kept.
		try {
			String[] arrStr = str.split(split);
			for (int i = 0; i < arrStr.length; i++) {
				// The key is the text before the first '=' and the value is everything after it,
				// so a=b=c gives a: b=c.
				int index = arrStr[i].split("=")[0].length();
				json.put(arrStr[i].split("=")[0], arrStr[i].substring(index + 1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}
	
}
