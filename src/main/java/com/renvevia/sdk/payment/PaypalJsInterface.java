/*
 * Exposed as "renveviaSdk" to pages shown in PaypalWebActivity, with the same read-only info calls
 * as the payment center bridge. Both returnGame and webPaymentCallback end the flow through
 * exitPayment. That method finishes the PayPal activity and sends EXIT_PAYMENT_CODE to
 * PaymentActivity's handler, so the payment center closes too. OPEN_PAYMENT_CODE and
 * EXIT_PAYMENT_CODE are the codes that handler dispatches on.
 */
package com.renvevia.sdk.payment;

import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.renvevia.sdk.RenveviaSdk;
import com.renvevia.sdk.vo.AbstractJsInterface;
import com.renvevia.sdk.vo.GameInfo;
import com.renvevia.sdk.vo.PayWay;
import com.renvevia.sdk.vo.PaymentInfo;

import org.json.JSONObject;

public class PaypalJsInterface extends AbstractJsInterface {
	public static final int OPEN_PAYMENT_CODE = 999;
	public static final int EXIT_PAYMENT_CODE = 998;

	private final Handler mHandler = new Handler();

	private final PaypalWebActivity currentActivity;
	private final PaymentInfo payInfo;

	public PaypalJsInterface(PaypalWebActivity currentActivity, PaymentInfo payInfo) {
		super();
		this.currentActivity = currentActivity;
		this.payInfo = payInfo;
	}

	@JavascriptInterface
	public PaymentInfo getPaymentInfo() {
		return new PaymentInfo(payInfo);
	}

	@JavascriptInterface
	public GameInfo getGameInfo() {
		return new GameInfo(RenveviaSdk.getInstance().getGame());
	}

	@JavascriptInterface
	public void returnGame() {
		// Posted to the handler built on the constructing thread, so closing and reporting run off
		// the WebView's bridge thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				exitPayment();
				RenveviaSdk.getInstance().onExitPayment();
			}
		});
	}

	@JavascriptInterface
	public String getOrientation() {
		int ori = currentActivity.getResources().getConfiguration().orientation;
		if (ori == Configuration.ORIENTATION_PORTRAIT) {
			return "portrait";
		} else if (ori == Configuration.ORIENTATION_LANDSCAPE) {
			return "landscape";
		}
		return "";
	}

	@JavascriptInterface
	public String getSdkVersion() {
		return RenveviaSdk.getVersion();
	}

	@JavascriptInterface
	public void webPaymentCallback(String data) {
		Log.i("PaypalJsInterface.webPaymentCallback", data);
		try {
			// Invalid JSON throws before exitPayment, so nothing closes and the error is only
			// logged at debug level.
			JSONObject jsonData = new JSONObject(data);

			exitPayment();
			RenveviaSdk.getInstance().onPaymentFinish(PayWay.PAYPAL, jsonData.getString("orderId"), jsonData.getDouble("payAmount"));
		} catch (Exception e) {
			Log.d("PaypalJsInterface", "webPaymentCallback", e);
		}
	}

	/**
	 * Needs the handler PaymentActivity registered with RenveviaSdk; both activities are finished,
	 * this one first.
	 */
	private void exitPayment() {
		currentActivity.finish();
		Handler paymentHandler = RenveviaSdk.getInstance().getPaymentHandler();
		Message msg = paymentHandler.obtainMessage();
		msg.what = EXIT_PAYMENT_CODE;
		paymentHandler.sendMessage(msg);
	}
}
