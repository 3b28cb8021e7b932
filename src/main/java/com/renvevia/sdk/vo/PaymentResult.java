package com.renvevia.sdk.vo;

/**
 * 支付结果
 */
public class PaymentResult {

	/**
	 * 状态：0 支付完成，1 未支付
	 */
	private int statusCode;
	/**
	 * 订单号
	 */
	private String orderId;
	/**
	 * 支付金额
	 */
	private double payAmount;
	/**
	 * 支付方式ID
	 */
	private int payWay;
	/**
	 * 支付方式名称
	 */
	private String payWayName;

	/**
	 * @return the statusCode
	 */
	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * @param statusCode the statusCode to set
	 */
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * @return the orderId
	 */
	public String getOrderId() {
		return orderId;
	}

	/**
	 * @param orderId the orderId to set
	 */
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	/**
	 * @return the payAmount
	 */
	public double getPayAmount() {
		return payAmount;
	}

	/**
	 * @param payAmount the payAmount to set
	 */
	public void setPayAmount(double payAmount) {
		this.payAmount = payAmount;
	}

	/**
	 * @return the payWay
	 */
	public int getPayWay() {
		return payWay;
	}

	/**
	 * @param payWay the payWay to set
	 */
	public void setPayWay(int payWay) {
		this.payWay = payWay;
	}

	/**
	 * @return the payWayName
	 */
	public String getPayWayName() {
		return payWayName;
	}

	/**
	 * @param payWayName the payWayName to set
	 */
	public void setPayWayName(String payWayName) {
		this.payWayName = payWayName;
	}
}
