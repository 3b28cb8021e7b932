package com.renvevia.sdk.vo;

import android.webkit.JavascriptInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * 支付信息
 */
public class PaymentInfo {

	/**
	 * 玩家帐号
	 */
	private String userId;
	/**
	 * 玩家角色id 
	 */
	private String roleId;
	/**
	 * 玩家角色名 
	 */
	private String roleName;
	/**
	 * 玩家角色等级
	 */
	private int roleGrade;
	/**
	 * 充值金额
	 */
	private double payAmount;
	/**
	 * CP自定义信息
	 */
	private String customInfo;
	
	/**
	 * 服务器id 
	 */
	private String serverId;
	
	/**
	 * 区服名称 
	 */
	private String serverName;
	
	public PaymentInfo() {
		
	}
	
	/**
	 * Copies all eight fields; a null paymentInfo throws NullPointerException.
	 */
	public PaymentInfo(PaymentInfo paymentInfo) {
		this.userId = paymentInfo.getUserId();
		this.roleId = paymentInfo.getRoleId();
		this.roleName = paymentInfo.getRoleName();
		this.roleGrade = paymentInfo.getRoleGrade();
		this.payAmount = paymentInfo.getPayAmount();
		this.customInfo = paymentInfo.getCustomInfo();
		this.serverId = paymentInfo.getServerId();
		this.serverName = paymentInfo.getServerName();
	}
	
	public Object toMap() {
		// Holds exactly the eight fields, each keyed by its field name. roleGrade is boxed as
		// Integer and payAmount as Double, and null strings stay as null values.
		Map<String, Object> data = new HashMap<String, Object>(8);
		data.put("userId", userId);
		data.put("roleId", roleId);
		data.put("roleName", roleName);
		data.put("roleGrade", roleGrade);
		data.put("payAmount", payAmount);
		data.put("customInfo", customInfo);
		data.put("serverId", serverId);
		data.put("serverName", serverName);
		return data;
	}

	/**
	 * @return the payAmount
	 */
	@JavascriptInterface
	public double getPayAmount() {
		// Stored as a double, so a value such as 0.1 is held as the nearest binary fraction, not
		// exactly.
		return payAmount;
	}

	/**
	 * @param payAmount the payAmount to set
	 */
	public void setPayAmount(double payAmount) {
		this.payAmount = payAmount;
	}

	/**
	 * @return the roleId
	 */
	@JavascriptInterface
	public String getRoleId() {
		return roleId;
	}

	/**
	 * @param roleId the roleId to set
	 */
	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	/**
	 * @return the roleName
	 */
	@JavascriptInterface
	public String getRoleName() {
		return roleName;
	}

	/**
	 * @param roleName the roleName to set
	 */
	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	/**
	 * @return the roleGrade
	 */
	@JavascriptInterface
	public int getRoleGrade() {
		return roleGrade;
	}

	/**
	 * @param roleGrade the roleGrade to set
	 */
	public void setRoleGrade(int roleGrade) {
		this.roleGrade = roleGrade;
	}

	/**
	 * @return the customInfo
	 */
	@JavascriptInterface
	public String getCustomInfo() {
		return customInfo;
	}

	/**
	 * @param customInfo the customInfo to set
	 */
	public void setCustomInfo(String customInfo) {
		this.customInfo = customInfo;
	}

	/**
	 * @return the serverId
	 */
	@JavascriptInterface
	public String getServerId() {
		return serverId;
	}

	/**
	 * @param serverId the serverId to set
	 */
	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	/**
	 * @return the serverName
	 */
	@JavascriptInterface
	public String getServerName() {
		return serverName;
	}

	/**
	 * @param serverName the serverName to set
	 */
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	/**
	 * @return the userId
	 */
	@JavascriptInterface
	public String getUserId() {
		return userId;
	}

	/**
	 * @param userId the userId to set
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}
}
