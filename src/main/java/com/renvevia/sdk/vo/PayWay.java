/*
 * Fixed set of three payment methods, each pairing a numeric id with a display name.
 */
package com.renvevia.sdk.vo;

/**
 * 支付方式，页面回调时以枚举名传入
 */
public enum PayWay {
	
	ALIPAYSEC(1, "支付宝"),
	UPMP(2, "银联"),
	PAYPAL(3, "PayPal");
	
	private final int id;
	private final String name;
	
	private PayWay(int id, String name) {
		this.id = id;
		this.name = name;
	}
	
	public int getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
}
