/*
 * Builds the JSON notice sent when a QQ share ends, keyed by callbackType, and hands it to
 * unity3dSendMessage.
 */
package com.renvevia.android.social;

import android.util.Log;

import org.json.JSONObject;

public class QQSdkCallback {

	public static final String CALLBACK_METHOD = "OnQQSdkCallback";
	public static final String CALLBACK_METHOD_KEY = "callbackType";

	/**
	 * tag label
	 */
	private static final String TAG = "QQSdkCallback";

	/**
	 * 向Unity3d客户端传送的消息，当前只写入日志
	 * 
	 * @param content
	 *            传送的内容
	 */
	public static void unity3dSendMessage(String content) {
		Log.d(TAG, "send message to Unity3D, message data=" + content.toString());
	}

	/**
	 * 通知分享结束
	 */
	public static void onFinishShare() {
		JSONObject response = new JSONObject();
		try {
			response.put(CALLBACK_METHOD_KEY, "onFinishShare");
			response.put("code", 0);
		} catch (Exception e) {
			Log.e(TAG, "onFinishShare: ", e);
		}

		// If a put fails, the partly filled object is still sent. On success it reads
		// {"callbackType":"onFinishShare","code":0}.
		unity3dSendMessage(response.toString());

	}

}
