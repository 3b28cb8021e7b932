/*
 * Single-method hook through which the SDK hands the game its login outcome.
 */
package com.renvevia.sdk.login;

import com.renvevia.sdk.vo.GameUserInfo;

/**
 * 登陆结束时的回调，由游戏实现；玩家退出登陆时gameUser为null
 */
public interface LoginCallback {
	
	void callback(GameUserInfo gameUser);
	
}
