/*
 * Runs an Alipay PayTask on a fresh thread, then posts the raw result string to the activity's
 * handler so that it is handled on that handler's thread.
 */
package com.renvevia.sdk.thirdparty.alipay2;

import android.os.Handler;

import com.alipay.sdk.app.PayTask;
import com.renvevia.sdk.payment.PaymentActivity;

/**
 * 支付宝新版SDK支付：PayTask会阻塞，在子线程中调用，结果交给PaymentActivity的支付宝结果处理
 */
public class Alipay2Payment {
	
	/**
	 * PaymentActivity处理支付宝结果的消息类型
	 */
	private static final int SDK_PAY_FLAG = 1;
	
	private final PaymentActivity activity;
	
	public Alipay2Payment(PaymentActivity activity) {
		this.activity = activity;
	}
	
	public void pay(final String orderInfo) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String result = new PayTask(activity).pay(orderInfo, true);
				final Handler handler = activity.getAlipayHandler();
				// The message's obj is the result string; the handler is fetched only after pay
				// returns, so the activity must still provide it then.
				handler.sendMessage(handler.obtainMessage(SDK_PAY_FLAG, result));
			}
		}).start();
	}
	
}
