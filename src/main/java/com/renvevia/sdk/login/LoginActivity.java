/*
 * Runs the login flow as a full-screen WebView page served from the SDK server, bridged to native
 * code through a JavaScript object named renveviaSdk. The URL is the server root plus a sandbox or
 * production path. Links on the same host load in place, while other hosts and target=_blank links
 * go to an external viewer. JavaScript alerts appear as native dialogs. The flow ends either when
 * the page calls setGameUserInfo, which finishes this activity, or when Back triggers onExitLogin.
 */
package com.renvevia.sdk.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renvevia.sdk.RenveviaSdk;
import com.renvevia.sdk.utils.ProgressUtils;

/**
 * 登陆页面，注册，快速登陆，账户登陆
 * 
 *
 */
public class LoginActivity extends Activity{

	public static final String TAG = "LoginActivity";
	private static final String JS_ALERT_TITLE = "帐号中心";
	
	private WebView webView;
	
	private static final String Login_Path = "/account_ts/index.html";
	private static final String Login_Path_Debug = "/account_ts_test/index.html";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, which happens at the end of
		// onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		final String serverRoot = RenveviaSdk.getInstance().getServerRoot(this);
		final String loginPath = RenveviaSdk.getInstance().isSandbox() ? Login_Path_Debug : Login_Path;
		final String url = serverRoot + loginPath;
		// Uri.getHost returns null when there is no host; String.valueOf turns that into "null",
		// so the equalsIgnoreCase check below never throws.
		final String serverHost = String.valueOf(Uri.parse(serverRoot).getHost());
        
		webView = new WebView(this);
        webView.requestFocusFromTouch();
        webView.requestFocus();
        webView.setFocusable(true);
        webView.getSettings().setNeedInitialFocus(true);
        webView.getSettings().setSaveFormData(false);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setJavaScriptEnabled(true);
        
        // Registered before loadUrl so the page's scripts can reach the bridge from the first load
        // onward.
        webView.addJavascriptInterface(createJsInterface(), "renveviaSdk");
        // The dialog is closed in onPageFinished; it fires for every later page load as well.
        ProgressUtils.show(LoginActivity.this, "请稍后", "正在进入登录界面...");
        webView.setWebViewClient(new WebViewClient() {
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		//target=_blank链接和登录服务器以外的页面用浏览器打开
        		if(url.indexOf("target=_blank")>0 || !serverHost.equalsIgnoreCase(Uri.parse(url).getHost())){
        			final Intent intent = new Intent(Intent.ACTION_VIEW);
        			intent.setData(Uri.parse(url));
        			startActivity(intent);
        		}else{
        			// Needed because returning true cancels the WebView's own loading.
        			view.loadUrl(url);
        		}
				return true;
        	}
        	
        	@Override
        	public void onPageFinished(WebView view, String url) {
        		ProgressUtils.dismiss();
        	}
        });
        
        final Activity curActivity = this;
        webView.setWebChromeClient(new WebChromeClient(){
        	@Override
        	public boolean onJsAlert(WebView view, String url, String message,
        			final JsResult result) {
        		// The dialog cannot be dismissed any other way, so the OK button is the only path
        		// to result.confirm, and the page's alert() stays blocked until it is pressed.
        		AlertDialog.Builder b = new AlertDialog.Builder(curActivity)
        				.setTitle(JS_ALERT_TITLE)
	                    .setMessage(message)
	                    .setPositiveButton("ok",
	                        new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int which) {
	                                result.confirm();
	                            }
	                        });
	                b.setCancelable(false);
	                b.create();
	                b.show();
	                // Returning true tells the WebView the alert was handled here, so it shows no
	                // dialog of its own.
	                return true;
        	}
        });
        
        webView.loadUrl(url);
        setContentView(webView);
	}
	
	private Object createJsInterface() {
		return new LoginJsInterface(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			// Runs before super handles Back and closes the activity; after a successful login the
			// callback is already cleared, so this does nothing.
			RenveviaSdk.getInstance().onExitLogin();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
}
