/*
 * Single-method hook through which the SDK hands the game a payment outcome.
 */
package com.renvevia.sdk.payment;

import com.renvevia.sdk.vo.PaymentResult;

/**
 * 支付结束时的回调，由游戏实现
 */
public interface PaymentCallback {
	
	void callback(PaymentResult payResult);
	
}
