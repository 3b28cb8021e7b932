package com.renvevia.sdk.vo;

import java.io.Serializable;

/**
 * 游戏账号信息
 */
public class GameUserInfo implements Serializable {

	/**
	 * A fixed serialVersionUID keeps stored or sent instances readable; changing it breaks
	 * deserialization of older data.
	 */
	private static final long serialVersionUID = 2857512456954528177L;
	/**
	 * 玩家帐号：联运平台用户登录成功后的Session
	 */
	private String sid;
	/**
	 * 游戏帐号：联运平台用户登录帐号
	 */
	private String gameUserId;
	/**
	 * 是否需要CP创建账号
	 */
	private boolean create;
	
	public GameUserInfo() {
		
	}
	
	/**
	 * Copies field by field; a null userInfo throws NullPointerException.
	 */
	public GameUserInfo(GameUserInfo userInfo) {
		this.sid = userInfo.getSid();
		this.gameUserId = userInfo.getGameUserId();
		this.create = userInfo.isCreate();
	}

	/**
	 * @return the gameUserId
	 */
	public String getGameUserId() {
		// No member here carries @JavascriptInterface, so no value of this class is callable from
		// page script.
		return gameUserId;
	}

	/**
	 * @param gameUserId the gameUserId to set
	 */
	public void setGameUserId(String gameUserId) {
		this.gameUserId = gameUserId;
	}

	/**
	 * @return the create
	 */
	public boolean isCreate() {
		return create;
	}

	/**
	 * @param create the create to set
	 */
	public void setCreate(boolean create) {
		this.create = create;
	}

	/**
	 * @return the sid
	 */
	public String getSid() {
		return sid;
	}

	/**
	 * @param sid the sid to set
	 */
	public void setSid(String sid) {
		this.sid = sid;
	}
	
}
