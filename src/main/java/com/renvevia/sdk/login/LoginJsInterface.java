/*
 * Exposes methods to the login page's JavaScript, each passing through to the RenveviaSdk
 * singleton. The page reads game info and saved accounts, saves a login, and finally calls
 * setGameUserInfo, which parses a '&'-separated string, reports the user through onLogin and
 * closes the activity.
 */
package com.renvevia.sdk.login;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.renvevia.sdk.RenveviaSdk;
import com.renvevia.sdk.vo.AbstractJsInterface;
import com.renvevia.sdk.vo.GameInfo;
import com.renvevia.sdk.vo.GameUserInfo;

import org.json.JSONObject;

public class LoginJsInterface extends AbstractJsInterface{
	
	private final LoginActivity loginActivity;
	
	public LoginJsInterface(LoginActivity loginActivity) {
		this.loginActivity = loginActivity;
	}
	
	/**
	 * 取得游戏相关信息
	 */
	@JavascriptInterface
	public String getInfo(){
		final GameInfo game = RenveviaSdk.getInstance().getGame();
		final JSONObject gameJson = new JSONObject();
		// Any exception, including one from a null GameInfo, is logged and the fields added so far
		// are still returned.
		try{
			gameJson.put("cpId", game.getCpId());
			gameJson.put("gameId", game.getGameId());
			gameJson.put("gameName", game.getGameName());
			gameJson.put("deviceUUID", RenveviaSdk.getInstance().getDeviceUUID());
		}catch(Exception e){
			Log.e("LoginJsInterface", "getInfo", e);
		}
		return gameJson.toString();
	}
	
	
	/**
	 * 用户登陆成功时保存帐号密码
	 */
	@JavascriptInterface
	public void saveLoginHistory(String name, String password){
		RenveviaSdk.getInstance().saveLoginHistory(name, password);
	}
	
	/**
	 * 读取最近登陆的用户帐号密码信息，用于终端登陆帐号填充
	 */
	@JavascriptInterface
	public String getLoginHistory(){
		return RenveviaSdk.getInstance().getLoginHistory();
	}
	
	/**
	 * 登陆成功后，通知游戏登陆信息
	 */
	@JavascriptInterface
	public void setGameUserInfo(String dataStr){
		// On null the method returns early, so the activity stays open and no login is reported.
		final JSONObject dataJson = string2JSON(dataStr, "&");
		if(null == dataJson){
			return;
		}
		final GameUserInfo gameUser = new GameUserInfo();
		// Missing keys become "" for strings and false for create.
		gameUser.setSid(dataJson.optString("sid"));
		gameUser.setGameUserId(dataJson.optString("gameUserId"));
		gameUser.setCreate(dataJson.optBoolean("create"));
		
		RenveviaSdk.getInstance().onLogin(gameUser);
		// Finishing after onLogin means the later Back handling in LoginActivity never runs for
		// this login.
		loginActivity.finish();
	}
	
	/**
	 * 判断是否为预注册活动
	 */
	@JavascriptInterface
	public String isPromotion(){
		// The bridge returns it as the text "true" or "false".
		return RenveviaSdk.getInstance().isPromotion() + "";
	}
}
