/*
 * Shows the PayPal page named by the payURL extra in a full-screen WebView and exposes
 * PaypalJsInterface to it as "renveviaSdk". It rebuilds the PaymentInfo from the extras
 * PaymentActivity copied into its intent, with missing ones left as null or 0. The activity closes
 * when the bridge ends the flow or when back is pressed.
 */
package com.renvevia.sdk.payment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renvevia.sdk.RenveviaSdk;
import com.renvevia.sdk.utils.ProgressUtils;
import com.renvevia.sdk.vo.PaymentInfo;

public class PaypalWebActivity extends Activity {

	private WebView webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Intent intent = getIntent();
		String payUrl = intent.getStringExtra("payURL");

		webview = new WebView(this);
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);

		PaymentInfo payInfo = new PaymentInfo();
		payInfo.setUserId(intent.getStringExtra("userId"));
		payInfo.setRoleId(intent.getStringExtra("roleId"));
		payInfo.setRoleName(intent.getStringExtra("roleName"));
		payInfo.setRoleGrade(intent.getIntExtra("roleGrade", 0));
		payInfo.setServerId(intent.getStringExtra("serverId"));
		payInfo.setServerName(intent.getStringExtra("serverName"));
		payInfo.setPayAmount(intent.getDoubleExtra("payAmount", 0));
		payInfo.setCustomInfo(intent.getStringExtra("customInfo"));

		final Object jsInterface = createJsInterface(payInfo);
		// String.valueOf turns a null host into the text "null", so the host check below never
		// calls equalsIgnoreCase on null.
		final String serverHost = String.valueOf(Uri.parse(RenveviaSdk.getInstance().getServerRoot(this)).getHost());
		webview.addJavascriptInterface(jsInterface, "renveviaSdk");

		// Unlike the payment center, every URL loads in this WebView; returning true sends each
		// navigation through the host check, which adds or removes the bridge first.
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// the bridge is only for pages of the SDK's server
				if (serverHost.equalsIgnoreCase(Uri.parse(url).getHost())) {
					view.addJavascriptInterface(jsInterface, "renveviaSdk");
				} else {
					view.removeJavascriptInterface("renveviaSdk");
				}
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Dismisses the progress shown before loading, after each finished page.
				ProgressUtils.dismiss();
			}
		});

		// Shown before loadUrl so it covers the first page load until onPageFinished.
		ProgressUtils.show(this, "请稍候", "正在进入PayPal...");
		webview.loadUrl(payUrl);
		setContentView(webview);
	}

	private Object createJsInterface(PaymentInfo payInfo) {
		return new PaypalJsInterface(this, payInfo);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Reports the exit and still passes the key to super, which by default finishes this
		// activity; PaymentActivity stays open.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			RenveviaSdk.getInstance().onExitPayment();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
