/*
 * Packs a login outcome into a JSON string and delivers it to the Unity object named BaoyuSdk by
 * calling its OnBaoyuSdkCallback method.
 */
package com.renvevia.unity3d.baoyu;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * 向Unity3d客户端回传SDK结果
 */
public class BaoyuSdkCallback {

	public static final String CALLBACK_OBJECT = "BaoyuSdk";
	public static final String CALLBACK_METHOD = "OnBaoyuSdkCallback";
	/**
	 * One Unity method receives every message, so the callbackType field tells the message kinds
	 * apart, for example onFinishLogin.
	 */
	public static final String CALLBACK_METHOD_KEY = "callbackType";

	private static final String TAG = "BaoyuSdkCallback";

	/**
	 * 通知登陆结束
	 * 
	 * @param code
	 *            1 登陆成功，0 玩家退出登陆
	 */
	public static void onFinishLogin(int code, String gameUserId, String sid) {
		JSONObject response = new JSONObject();
		try {
			response.put(CALLBACK_METHOD_KEY, "onFinishLogin");
			response.put("code", code);
			response.put("gameUserId", gameUserId);
			response.put("sid", sid);
		} catch (Exception e) {
			// If a put fails, the message is still sent with whatever fields were added before it.
			Log.e(TAG, "onFinishLogin: ", e);
		}

		// For example, code 1 for user u-9 with sid s-1 sends
		// {"callbackType":"onFinishLogin","code":1,"gameUserId":"u-9","sid":"s-1"}.
		UnityPlayer.UnitySendMessage(CALLBACK_OBJECT, CALLBACK_METHOD, response.toString());
	}

}
