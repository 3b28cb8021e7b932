/*
 * Exposed to the payment center page as "renveviaSdk". It gives the page its own copies of the
 * payment and game info, plus the orientation and the SDK version. Page calls become native flows:
 * Alipay through Alipay2Payment, UnionPay through UPPayAssistEx with its result returning to
 * PaymentActivity.onActivityResult, web payments reported straight to RenveviaSdk, and new orders
 * sent as OPEN_PAYMENT_CODE messages to the handler PaymentActivity registered.
 */
package com.renvevia.sdk.payment;

import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.renvevia.sdk.RenveviaSdk;
import com.renvevia.sdk.thirdparty.alipay.MobileSecurePayHelper;
import com.renvevia.sdk.thirdparty.alipay2.Alipay2Payment;
import com.renvevia.sdk.vo.AbstractJsInterface;
import com.renvevia.sdk.vo.GameInfo;
import com.renvevia.sdk.vo.PayWay;
import com.renvevia.sdk.vo.PaymentInfo;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentJsInterface extends AbstractJsInterface {
	/**
	 * Built on the thread that creates this object, the UI thread in PaymentActivity.onCreate, so
	 * runnables posted here leave the WebView's bridge thread.
	 */
	private final Handler mHandler = new Handler();

	private final PaymentActivity paymentActivity;
	private final PaymentInfo payInfo;
	
	public PaymentJsInterface(PaymentActivity paymentActivity, PaymentInfo payInfo) {
		super();
		this.paymentActivity = paymentActivity;
		this.payInfo = payInfo;
	}

	@JavascriptInterface
	public PaymentInfo getPaymentInfo() {
		// Returns a new PaymentInfo built from the stored one, so the page does not get the
		// activity's own object.
		return new PaymentInfo(payInfo);
	}

	@JavascriptInterface
	public GameInfo getGameInfo() {
		return new GameInfo(RenveviaSdk.getInstance().getGame());
	}

	@JavascriptInterface
	public void returnGame() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				RenveviaSdk.getInstance().onExitPayment();
				paymentActivity.finish();
			}
		});
	}

	@JavascriptInterface
	public String getOrientation() {
		// Any orientation other than portrait or landscape yields an empty string.
		int ori = paymentActivity.getResources().getConfiguration().orientation;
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
	public String alipayPreCheck() {
		boolean installed = new MobileSecurePayHelper(paymentActivity).detectMobile_sp();
		return String.valueOf(installed);
	}
	
	@JavascriptInterface
	public void alipay(String orderInfo, String sign) {
		// The page's alipay call always goes through alipay2.
		alipay2(orderInfo, sign);
	}

	public void alipay1(String orderInfo, String sign) {
		if (!new MobileSecurePayHelper(paymentActivity).detectMobile_sp()) {
			return;
		}
		
		// The sign is URL-encoded and appended with the RSA sign type, so a sign of x+y adds
		// &sign="x%2By"&sign_type="RSA" to the order string.
		orderInfo += "&sign=\"" + URLEncoder.encode(sign) + "\"&sign_type=\"RSA\"";
		
		Log.i("RenveviaSdk_alipay", orderInfo);
    	
    	paymentActivity.alipay(orderInfo);
	}
	
	public void alipay2(String orderInfo, String sign) {
		orderInfo += "&sign=\"" + URLEncoder.encode(sign) + "\"&sign_type=\"RSA\"";
		
		new Alipay2Payment(paymentActivity).pay(orderInfo);
	}

	@JavascriptInterface
	public void uppay(String mode, String tn, String orderId, String _orderAmount) {
		// A non-numeric amount throws here, before anything is stored; the stored extras are read
		// back in PaymentActivity.onActivityResult.
		double orderAmount = Double.valueOf(_orderAmount);
		
		paymentActivity.getIntent().putExtra("orderId", orderId);
		paymentActivity.getIntent().putExtra("payAmount", orderAmount);
		
		UPPayAssistEx.startPayByJAR(paymentActivity, PayActivity.class, null, null, tn, mode);
	}
	
	@JavascriptInterface
	public void webPaymentCallback(String callbackData) {
		Log.i("RenveviaSdk_yeepay", callbackData);
		
		// The callback is read as "&"-separated pairs, and each field is taken on its own, so an
		// absent payWay, orderId or payAmount keeps null or 0 while the others are still read.
		JSONObject json = string2JSON(callbackData, "&");
		PayWay payWay = null;
		String orderId = null;
		double payAmount = 0;
		try {
			payWay = json.has("payWay") ? PayWay.valueOf(json.getString("payWay")) : null;
		} catch (JSONException e) {
			Log.e("RenveviaSdk_yeepay", "json get payWay", e);
		}
		try {
			orderId = json.has("orderId") ? json.getString("orderId") : null;
		} catch (JSONException e) {
			Log.e("RenveviaSdk_yeepay", "json get orderId", e);
		}
		try {
			payAmount = json.has("payAmount") ? json.getDouble("payAmount") : 0;
		} catch (Exception e) {
			Log.e("RenveviaSdk_yeepay", "json get payAmount", e);
		}
		
		RenveviaSdk.getInstance().onPaymentFinish(payWay, orderId, payAmount);
	}
	
	@JavascriptInterface
	public void onOrderCreate(String data) {
		Log.i("PaymentJsInterface_onOrderCreate", data);
		
		try {
			JSONObject jsonData = new JSONObject(data);
			// Invalid JSON, or a handler not yet registered, fails inside the try and is only
			// logged.
			Handler paymentHandler = RenveviaSdk.getInstance().getPaymentHandler();
			Message msg = paymentHandler.obtainMessage();
			msg.what = PaypalJsInterface.OPEN_PAYMENT_CODE;
			msg.obj = jsonData;
			paymentHandler.sendMessage(msg);
		} catch (Exception e) {
			Log.e("PaymentJsInterface", "onOrderCreate", e);
		}
	}
}
