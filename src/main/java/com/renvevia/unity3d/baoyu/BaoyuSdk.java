/*
 * Bridges a Unity login request to the SDK. It switches to the UI thread of Unity's current
 * activity, starts login there, and turns the resulting user into a code-1 or code-0 message for
 * Unity.
 */
package com.renvevia.unity3d.baoyu;

import android.app.Activity;
import android.util.Log;

import com.renvevia.sdk.RenveviaSdk;
import com.renvevia.sdk.login.LoginCallback;
import com.renvevia.sdk.vo.GameUserInfo;
import com.unity3d.player.UnityPlayer;

/**
 * Unity3d调用的SDK入口
 */
public final class BaoyuSdk {

	private static final String TAG = "BaoyuSdk";

	/**
	 * 打开登陆页面(LoginActivity)，结果通过BaoyuSdkCallback.onFinishLogin回传Unity
	 */
	public static void login(int type) {
		Log.d(TAG, "login: " + type);
		final Activity activity = UnityPlayer.currentActivity;
		// runOnUiThread makes startLogin run on the main thread, whichever thread calls login.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RenveviaSdk.getInstance().startLogin(activity, new LoginCallback() {
					@Override
					public void callback(GameUserInfo gameUser) {
						// A null user becomes code 0 with empty strings, so the message always
						// carries both the id field and the sid field.
						if (null == gameUser) {
							BaoyuSdkCallback.onFinishLogin(0, "", "");
						} else {
							BaoyuSdkCallback.onFinishLogin(1, gameUser.getGameUserId(), gameUser.getSid());
						}
					}
				});
			}
		});
	}

}
