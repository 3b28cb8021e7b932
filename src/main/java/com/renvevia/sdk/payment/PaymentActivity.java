/*
 * Hosts the payment center page of the SDK's server in a full-screen WebView and connects it to
 * native payment flows through a PaymentJsInterface exposed to the page as "renveviaSdk". Results
 * of the secure-payer flow started by alipay arrive as message 1 on alipayHandler. UnionPay
 * results come back through onActivityResult, and PayPal is handed to PaypalWebActivity by the
 * handler this activity registers with RenveviaSdk. Each path reports onPaymentFinish or
 * onExitPayment to RenveviaSdk and then usually finishes the activity. The launching intent's
 * role, server and amount extras become the PaymentInfo the page reads, and they are copied again
 * when PayPal is opened.
 */
package com.renvevia.sdk.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.renvevia.sdk.RenveviaSdk;
import com.renvevia.sdk.thirdparty.alipay.BaseHelper;
import com.renvevia.sdk.thirdparty.alipay.MobileSecurePayer;
import com.renvevia.sdk.thirdparty.alipay.ResultChecker;
import com.renvevia.sdk.utils.ProgressUtils;
import com.renvevia.sdk.vo.PayWay;
import com.renvevia.sdk.vo.PaymentInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PaymentActivity extends Activity {
	public static final String TAG = "PaymentActivity";

	/**
	 * Group 1 captures the quoted value, so a result containing out_trade_no="A1" yields "A1"; a
	 * value holding a quote or an empty value does not match.
	 */
	private static final Pattern orderPattern = Pattern.compile("out_trade_no=\"([^\"]+)\"");
	private static final Pattern amountPattern = Pattern.compile("total_fee=\"([^\"]+)\"");

	private static final String PAYMENT_PATH = "/paycenter/index.html";
	private static final String JS_ALERT_TITLE = "游戏充值";

	/**
	 * The "paying" dialog shown while the secure payer runs; closeProgress dismisses it and nulls
	 * the field, so at most one is open.
	 */
	private ProgressDialog mProgress;

	/**
	 * msg.obj must be the payer's result string; a null result is ignored, and only what == 1, the
	 * code alipay passes to the payer, is handled.
	 */
	private final Handler alipayHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				String strRet = (String) msg.obj;
				if (strRet == null)
					return;
				switch (msg.what) {
				case 1:
					closeProgress();
					try {
						// skips "resultStatus={" and stops before "};memo="
						String resultStatus = strRet.substring(strRet.indexOf("resultStatus=") + 14, strRet.indexOf("};memo="));

						// The order id and amount are optional: with no match outTradeNo stays
						// null and totalFee 0.0, and an unparseable fee is logged and left at 0.0.
						String outTradeNo = null;
						Matcher matcher = orderPattern.matcher(strRet);
						if (matcher.find()) {
							outTradeNo = matcher.group(1);
						}

						double totalFee = 0.0;
						matcher = amountPattern.matcher(strRet);
						if (matcher.find()) {
							try {
								totalFee = Double.valueOf(matcher.group(1));
							} catch (Exception e) {
								Log.e("AlipayResult", "parse total_fee", e);
							}
						}

						ResultChecker resultChecker = new ResultChecker(strRet);
						int retVal = resultChecker.checkSign();
						// A checkSign result of 1 shows the check-failed dialog and leaves the
						// switch, so onPaymentFinish is not called even when resultStatus is 9000.
						if (retVal == 1) {
							BaseHelper.showDialog(PaymentActivity.this, "提示", "校验失败", android.R.drawable.ic_dialog_alert, null);
							break;
						}

						// Only status 9000 counts as success; the SDK is told of the payment only
						// when the user clicks the success dialog, which then also finishes this
						// activity.
						if (resultStatus.equals("9000")) {
							final double payAmount = totalFee;
							final String orderId = outTradeNo;
							BaseHelper.showDialog(PaymentActivity.this, "提示", "支付成功 ", android.R.drawable.ic_dialog_info, new OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
									RenveviaSdk.getInstance().onPaymentFinish(PayWay.ALIPAYSEC, orderId, payAmount);
									alipayFinish();
								}
							});
						} else {
							BaseHelper.showDialog(PaymentActivity.this, "提示", "支付失败", android.R.drawable.ic_dialog_info, null);
						}
					} catch (Exception e) {
						Log.e(TAG, e.getMessage());
						BaseHelper.showDialog(PaymentActivity.this, "提示", "支付失败！", android.R.drawable.ic_dialog_info, null);
					}

					break;
				default:
					break;
				}

			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	};

	private WebView webView;
	/**
	 * Receives OPEN_PAYMENT_CODE and EXIT_PAYMENT_CODE messages from the JS interfaces, which find
	 * it through RenveviaSdk.getPaymentHandler.
	 */
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Missing extras leave nulls and zeros, and without an intent the PaymentInfo keeps its
		// defaults.
		PaymentInfo payInfo = new PaymentInfo();
		final Intent intent = getIntent();
		if (intent != null) {
			payInfo.setUserId(intent.getStringExtra("userId"));
			payInfo.setRoleId(intent.getStringExtra("roleId"));
			payInfo.setRoleName(intent.getStringExtra("roleName"));
			payInfo.setRoleGrade(intent.getIntExtra("roleGrade", 0));
			payInfo.setServerId(intent.getStringExtra("serverId"));
			payInfo.setServerName(intent.getStringExtra("serverName"));
			payInfo.setPayAmount(intent.getDoubleExtra("payAmount", 0));
			payInfo.setCustomInfo(intent.getStringExtra("customInfo"));
		}

		String serverRoot = RenveviaSdk.getInstance().getServerRoot(this);
		final String pageUrl = serverRoot + PAYMENT_PATH;

		webView = new WebView(this);
		webView.requestFocusFromTouch();
		webView.requestFocus();
		webView.setFocusable(true);
		WebSettings webSetting = webView.getSettings();
		webSetting.setNeedInitialFocus(true);
		webSetting.setSaveFormData(false);
		webSetting.setSavePassword(false);
		webSetting.setJavaScriptEnabled(true);
		final Object jsInterface = createJsInterface(payInfo);
		// String.valueOf turns a null host into the text "null", so the equalsIgnoreCase call in
		// shouldOverrideUrlLoading never runs on null.
		final String serverHost = String.valueOf(Uri.parse(serverRoot).getHost());
		webView.addJavascriptInterface(jsInterface, "renveviaSdk");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A URL holding "target=_blank" anywhere after its first character is opened by an
				// outside viewer; every other URL is loaded here. Returning true in both cases
				// means every navigation passes through this check.
				if (url.indexOf("target=_blank") > 0) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				} else {
					// the bridge is only for pages of the SDK's server
					if (serverHost.equalsIgnoreCase(Uri.parse(url).getHost())) {
						view.addJavascriptInterface(jsInterface, "renveviaSdk");
					} else {
						view.removeJavascriptInterface("renveviaSdk");
					}
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Dismisses the progress shown before the first load; it runs after every page,
				// not only the first.
				ProgressUtils.dismiss();
			}
		});
		final Activity curActivity = this;
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				// Page alerts become a native dialog that cannot be cancelled, so the script stays
				// blocked until "ok" calls result.confirm; returning true tells the WebView the
				// alert is handled.
				AlertDialog.Builder b = new AlertDialog.Builder(curActivity).setTitle(JS_ALERT_TITLE).setMessage(message)
						.setPositiveButton("ok", new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						});
				b.setCancelable(false);
				b.create();
				b.show();

				return true;
			}
		});

		ProgressUtils.show(this, "请稍候", "正在进入充值中心...");
		webView.loadUrl(pageUrl);
		setContentView(webView);

		// Runs on the UI thread, since it is created in onCreate, so starting PayPal or finishing
		// here is done from that thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Log.d(TAG, String.format("Handler.handleMessage(): msg=%s", msg));
				if (PaypalJsInterface.OPEN_PAYMENT_CODE == msg.what) {
					JSONObject jsonData = (JSONObject) msg.obj;
					try {
						String channel = jsonData.getString("channel");
						// Only the PAYPAL channel is acted on; a missing channel or payURL throws
						// JSONException, which is logged.
						if ("PAYPAL".equals(channel)) {
							String payURL = jsonData.getString("payURL");
							Intent openPaypalIntent = new Intent(curActivity, PaypalWebActivity.class);
							openPaypalIntent.putExtra("payURL", payURL);
							// Copies all extras of the launching intent so PaypalWebActivity can
							// rebuild the same PaymentInfo.
							openPaypalIntent.putExtras(intent);
							curActivity.startActivity(openPaypalIntent);
						}
					} catch (Exception e) {
						Log.e("PaymentHandler", "onMessage", e);
					}
				}

				// Sent by PaypalJsInterface.exitPayment, so leaving PayPal also closes this page.
				if (PaypalJsInterface.EXIT_PAYMENT_CODE == msg.what) {
					curActivity.finish();
				}

				super.handleMessage(msg);
			}
		};
		// Must be registered before the page calls onOrderCreate, or that bridge call finds no
		// handler to post to.
		RenveviaSdk.getInstance().setPaymentHandler(handler);
	}

	private Object createJsInterface(PaymentInfo payInfo) {
		return new PaymentJsInterface(this, payInfo);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The exit is reported but the key still goes to super, which by default finishes the
		// activity.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			RenveviaSdk.getInstance().onExitPayment();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Starts MobileSecurePayer with alipayHandler and code 1. Only when pay returns true is any
	 * earlier dialog replaced by the "paying" progress, which case 1 of the handler closes. An
	 * exception shows a toast and logs the order string.
	 */
	public void alipay(String strOrderInfo) {
		try {
			MobileSecurePayer msp = new MobileSecurePayer();
			boolean bRet = msp.pay(strOrderInfo, alipayHandler, 1, this);

			if (bRet) {
				closeProgress();
				mProgress = BaseHelper.showProgress(this, null, "正在支付", false, true);
			}

		} catch (Exception ex) {
			Toast.makeText(PaymentActivity.this, "支付失败！", Toast.LENGTH_SHORT).show();
			Log.e(TAG, "alipay fail! " + strOrderInfo, ex);
		}
	}

	private void closeProgress() {
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void alipayFinish() {
		finish();
	}

	public Handler getAlipayHandler() {
		return alipayHandler;
	}

	/**
	 * Receives the UnionPay result started by PaymentJsInterface.uppay, reading the orderId and
	 * payAmount that uppay stored on this activity's intent; the request code is not checked.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data == null) {
			return;
		}

		String pay_result = data.getExtras().getString("pay_result");

		if (pay_result.equalsIgnoreCase("success")) {
			String orderId = getIntent().getStringExtra("orderId");
			Double payAmount = getIntent().getDoubleExtra("payAmount", 0);
			RenveviaSdk.getInstance().onPaymentFinish(PayWay.UPMP, orderId, payAmount);
		} else if (pay_result.equalsIgnoreCase("fail")) {
			RenveviaSdk.getInstance().onExitPayment();
		} else if (pay_result.equalsIgnoreCase("cancel")) {
			RenveviaSdk.getInstance().onExitPayment();
		}

		// Every result that carries data finishes the activity, including pay_result values other
		// than success, fail and cancel.
		this.finish();
	}

}
