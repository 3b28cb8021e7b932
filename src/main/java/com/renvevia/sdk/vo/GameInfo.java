/*
 * Serializable holder of a game's CP ID, game ID and name. Its getters can be called from WebView
 * JavaScript, the copy constructor copies another instance, and toMap gives a keyed HashMap view.
 */
package com.renvevia.sdk.vo;

import android.webkit.JavascriptInterface;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class GameInfo implements Serializable {
	private static final long serialVersionUID = -2134506099133498204L;
	/**
	 * CpID
	 */
	private int cpId;
	/**
	 * 游戏ID
	 */
	private int gameId;
	/**
	 * 游戏名称
	 */
	private String gameName;
	
	public GameInfo() {
		
	}
	
	/**
	 * Copies field by field, so a null argument throws NullPointerException.
	 */
	public GameInfo(GameInfo gameInfo) {
		this.cpId = gameInfo.getCpId();
		this.gameId = gameInfo.getGameId();
		this.gameName = gameInfo.getGameName();
	}
	
	/**
	 * Returns a Map typed as Object with the keys cpId, gameId and gameName, and the ints are
	 * boxed.
	 */
	public Object toMap() {
		Map<String, Object> data = new HashMap<String, Object>(5);
		data.put("cpId", cpId);
		data.put("gameId", gameId);
		data.put("gameName", gameName);
		return data;
	}

	@JavascriptInterface
	public int getCpId() {
		return cpId;
	}

	public void setCpId(int cpId) {
		this.cpId = cpId;
	}

	@JavascriptInterface
	public int getGameId() {
		return gameId;
	}

	public void setGameId(int gameId) {
		this.gameId = gameId;
	}

	@JavascriptInterface
	public String getGameName() {
		return gameName;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}
	
}
