/*
 * Holds, in one process-wide object, the state that the login and payment screens share: the
 * application context, game info, device UUID source, saved login history and one pending callback
 * for each flow. init must run first, because getDeviceUUID, the login-history methods,
 * startActivity and makeToast use fields that only init sets. startLogin and startPayment store
 * their callback and launch a screen. That screen later reports through onLogin/onExitLogin or
 * onPaymentFinish/onExitPayment, each of which calls the stored callback once and then clears it.
 * The server root comes from manifest meta-data, with a built-in fallback.
 */
package com.renvevia.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.renvevia.sdk.login.LoginActivity;
import com.renvevia.sdk.login.LoginCallback;
import com.renvevia.sdk.login.LoginHistory;
import com.renvevia.sdk.payment.PaymentActivity;
import com.renvevia.sdk.payment.PaymentCallback;
import com.renvevia.sdk.utils.DeviceUuidFactory;
import com.renvevia.sdk.vo.GameInfo;
import com.renvevia.sdk.vo.GameUserInfo;
import com.renvevia.sdk.vo.PayWay;
import com.renvevia.sdk.vo.PaymentInfo;
import com.renvevia.sdk.vo.PaymentResult;

public class RenveviaSdk {
	
	public static final String TAG = "RenveviaSDK";
	/**
	 * Lazily created by getInstance; being static lets LoginActivity and LoginJsInterface reach
	 * the same state without being handed a reference.
	 */
	private static RenveviaSdk instance;
	private DeviceUuidFactory deviceUuidFactory;
	/**
	 * Only one login can be pending; calling startLogin again before the first finishes replaces
	 * this, and the earlier callback never fires.
	 */
	private LoginCallback loginCallback;
	/**
	 * Same single-slot rule as loginCallback, applied to payments.
	 */
	private PaymentCallback paymentCallback;
	private LoginHistory loginHistory;
	private GameInfo game;
	private GameUserInfo gameUser;
	private Context context;
	
	private Handler paymentHandler;
	private static final String SERVER_ROOT = "https://203.0.113.25";
	private boolean sandbox = false; //是否为沙箱模式
	private boolean promotion = false; //是否为预注册活动
	
	private static final String version = "1.3-201401201106";
	
	/**
	 * Synchronized so that two first calls racing on different threads cannot create two
	 * instances.
	 */
	public static synchronized RenveviaSdk getInstance(){
		if(null == instance){
			instance = new RenveviaSdk();
		}
		return instance;
	}
	
	public String getDeviceUUID(){
		return deviceUuidFactory.getDeviceUuid().toString();
	}
	
	/**
	 * Passes sandbox false; promotion keeps whatever value it already had, which is false unless
	 * the five-argument init ran earlier.
	 */
	public boolean init(Activity mainActivity, GameInfo gameInfo, SdkInitCallback callback){
		return init(mainActivity, gameInfo, callback, false);
	}
	
	
	public boolean init(Activity mainActivity, GameInfo gameInfo, SdkInitCallback callback, boolean sandbox){
		// Keeps the application context rather than the activity, which is why startActivity has
		// to add FLAG_ACTIVITY_NEW_TASK.
		this.context = mainActivity.getApplicationContext();
		this.game = gameInfo;
		deviceUuidFactory = new DeviceUuidFactory(context);
		this.loginHistory = new LoginHistory(context);
		
		// The callback runs synchronously, before sandbox is assigned below, so a callback that
		// reads isSandbox still sees the previous value.
		if(null != callback){
			callback.callback(null);
		}
		this.sandbox = sandbox;
		return true;
	}
	
	/**
	 * Same steps as the four-argument version, plus the promotion flag that
	 * LoginJsInterface.isPromotion hands to the login page.
	 */
	public boolean init(Activity mainActivity, GameInfo gameInfo, SdkInitCallback callback, boolean sandbox, boolean promotion){
		this.context = mainActivity.getApplicationContext();
		this.game = gameInfo;
		deviceUuidFactory = new DeviceUuidFactory(context);
		this.loginHistory = new LoginHistory(context);
		
		if(null != callback){
			callback.callback(null);
		}
		this.sandbox = sandbox;
		this.promotion = promotion;
		return true;
	}
	
	public void startLogin(Activity activity, LoginCallback loginCallback){
		// Stored before the launch; LoginActivity answers through onLogin (reached from
		// LoginJsInterface.setGameUserInfo) or through onExitLogin when Back is pressed.
		this.loginCallback = loginCallback;
		final Intent intent = new Intent(activity, LoginActivity.class);
		activity.startActivity(intent);
	}
	
	public void startPayment(Activity activity, PaymentInfo paymentInfo, PaymentCallback paymentCallback){
		this.paymentCallback = paymentCallback;
		final Intent intent = new Intent(activity, PaymentActivity.class);
		
		// With a null paymentInfo the payment screen starts with no extras at all.
		if(null != paymentInfo){
			intent.putExtra("userId", paymentInfo.getUserId());
			intent.putExtra("roleId", paymentInfo.getRoleId());
			intent.putExtra("roleName", paymentInfo.getRoleName());
			intent.putExtra("roleGrade", paymentInfo.getRoleGrade());
			intent.putExtra("serverId", paymentInfo.getServerId());
			intent.putExtra("serverName", paymentInfo.getServerName());
			intent.putExtra("payAmount", paymentInfo.getPayAmount());
			intent.putExtra("customInfo", paymentInfo.getCustomInfo());
		}
		activity.startActivity(intent);
	}
	
	public void startActivity(Class<?> cls, Intent intent){
		// putExtras(Intent) copies only the extras, so the caller's action, data and component are
		// dropped and cls becomes the target.
		intent = new Intent(context, cls).putExtras(intent);
		// The context set by init is the application context, so the flag is normally added; only
		// a context set to an Activity through setContext skips it.
		if(!(context instanceof Activity)){
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//init保存的是应用Context
		}
		context.startActivity(intent);
	}
	
	public void makeToast(String msg){
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
	
	public GameInfo getGame() {
		return game;
	}

	public GameUserInfo getGameUser() {
		// Returns a copy, so callers cannot alter the stored user.
		return new GameUserInfo(gameUser);//克隆后只读
	}

	public Context getContext() {
		return context;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	public void onLogin(GameUserInfo gameUser){
		// The user is stored before the callback runs, so getGameUser already works inside it;
		// clearing the callback means repeated calls notify at most once.
		this.gameUser = gameUser;
		if(null != loginCallback){
			loginCallback.callback(getGameUser());
			this.loginCallback = null;
		}
	}
	
	/**
	 * A null user signals that the login screen was left; the stored gameUser is not touched.
	 */
	public void onExitLogin(){
		if(null != loginCallback){
			loginCallback.callback(null);
			this.loginCallback = null;
		}
	}
	
	public void onPaymentFinish(PayWay payWay, final String orderId, final double payAmount){
		if(null != paymentCallback){
			final PaymentResult payResult = new PaymentResult();
			// Only reported as status 1 when both the amount is zero or negative and no pay way is
			// given; for example, amount 0 with a PayWay still goes to the else branch, carrying
			// amount 0 and the orderId.
			if(payAmount <= 0 && payWay == null){
				payResult.setStatusCode(1);
			}else{
				payResult.setPayAmount(payAmount);
				payResult.setOrderId(orderId);
				if(null != payWay){
					payResult.setPayWay(payWay.getId());
					payResult.setPayWayName(payWay.getName());
				}
			}
			// Exceptions thrown by the game's callback are logged and swallowed, so the line after
			// this always clears paymentCallback.
			try {
				paymentCallback.callback(payResult);
			} catch (Exception e) {
				Log.e(TAG, "onPaymentFinish", e);
			}
			paymentCallback = null;
		}
	}
	
	public void onExitPayment(){
		if(null != paymentCallback){
			// Status 1 here matches the no-amount, no-pay-way case in onPaymentFinish.
			final PaymentResult payResult = new PaymentResult();
			payResult.setStatusCode(1);
			try {
				paymentCallback.callback(payResult);
			} catch (Exception e) {
				 Log.e(TAG, "onExitPayment", e);
			}
			paymentCallback = null;
		}
		
		if(null != paymentHandler){
			
			paymentHandler = null;
		}
	}
	
	public String getLoginHistory(){
		return this.loginHistory.getLoginHistory();
	}
	
	public void saveLoginHistory(String name, String pwd){
		loginHistory.saveLoginHistory(name, pwd);
	}
	
	/**
	 * 取得服务器地址，如果在AndroidManifest.xml中的meta-data中定义了baoyugame_sdk_server的值则使用该值，否则使用默认地址
	 */
	public String getServerRoot(Activity activity){
		// Stays null if the package lookup fails, if there is no meta-data, or if the key is
		// absent; all three cases fall back to SERVER_ROOT.
		String serverRoot = null;
		try {
			ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(
					activity.getPackageName(), PackageManager.GET_META_DATA);
			if(ai != null && ai.metaData != null){
				serverRoot = ai.metaData.getString("renvevia_sdk_server");
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		if(null == serverRoot){
			serverRoot = SERVER_ROOT;
		}
		
		// LoginActivity appends a path starting with '/' to this value, so a value ending in '/'
		// would produce a double slash in the URL.
		return serverRoot;
	}

	public Handler getPaymentHandler() {
		return paymentHandler;
	}

	public void setPaymentHandler(Handler paymentHandler) {
		// Only stored here; onExitPayment sets it back to null.
		this.paymentHandler = paymentHandler;
	}
	
	public boolean isSandbox() {
		return sandbox;
	}
	
	public boolean isPromotion() {
		return promotion;
	}

	public static String getVersion() {
		return version;
	}

}
