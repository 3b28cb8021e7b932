/*
 * Shows a full-screen dialog whose WebView loads the account login page from the SDK server root,
 * and reports the result to the game through BaoyuSdkCallback.onFinishLogin. prewarm can build a
 * WebView ahead of time, and showInternal takes it over; show queues the work on the UI thread and
 * falls back to BaoyuSdk.login(0) if building the dialog throws. The page calls Java through the
 * LoginBridge JavaScript object: setGameUserInfo reports success with code 1, while the back key
 * or a dismiss without success reports code 0. Static fields hold the dialog, both WebViews, the
 * language flag and loginCompleted, which stops a cancellation from being reported after a success
 * or a second time. Links outside the login host open in an external browser, and English mode
 * injects a script that translates the page text.
 */
package com.renvevia.fix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renvevia.sdk.RenveviaSdk;
import com.renvevia.sdk.utils.ProgressUtils;
import com.renvevia.sdk.vo.GameInfo;
import com.renvevia.sdk.vo.GameUserInfo;
import com.renvevia.unity3d.baoyu.BaoyuSdk;
import com.renvevia.unity3d.baoyu.BaoyuSdkCallback;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Not instantiable. All state lives in the static fields at the end of the class, and apart from
 * english it is only changed from code that runs on the UI thread.
 */
public final class BaoyuLoginDialog {

    private BaoyuLoginDialog() {
    }

    /**
     * Returns true once the work is queued, not once the WebView exists, and false when there is
     * no live Unity activity. The runnable does nothing if a prewarmed WebView or an active login
     * WebView already exists, so repeated calls build at most one spare WebView. A failure is only
     * logged, and show then builds its own WebView.
     */
    public static boolean prewarm() {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null || activity.isFinishing()) {
            return false;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (prewarmedWebView != null || loginWebView != null) {
                    return;
                }
                try {
                    long startTime = System.currentTimeMillis();
                    WebView webView = new WebView(activity);
                    configureBasicSettings(webView);
                    // Gives the spare WebView a page to load before showInternal configures it and
                    // points it at the login URL.
                    webView.loadUrl("about:blank");
                    prewarmedWebView = webView;
                    Log.d(TAG, "Embedded login WebView prewarm submitted, cost="
                            + (System.currentTimeMillis() - startTime) + "ms");
                } catch (Throwable ex) {
                    Log.w(TAG, "Embedded login WebView prewarm failed", ex);
                }
            }
        });
        return true;
    }

    /**
     * Returns false only when there is no usable activity, leaving the fallback to the caller.
     * Otherwise it returns true even if building the dialog fails later, because the runnable then
     * starts BaoyuSdk.login(0) itself.
     */
    public static boolean show(String language) {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null || activity.isFinishing()) {
            Log.e(TAG, "Unity currentActivity is unavailable, fallback to LoginActivity");
            return false;
        }

        // Any language that starts with "en", ignoring case, selects English: for example "EN-gb"
        // does, while null or "zh-CN" does not. The flag is static and set before the runnable, so
        // it also changes the texts and script used by a dialog that is already showing.
        english = language != null && language.toLowerCase(Locale.US).startsWith("en");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    showInternal(activity);
                } catch (Throwable ex) {
                    Log.e(TAG, "Embedded login creation failed, fallback to LoginActivity", ex);
                    // Passing true marks the login as completed, so tearing down a half-built
                    // dialog reports no cancellation before the fallback login takes over.
                    destroyDialog(true);
                    BaoyuSdk.login(0);
                }
            }
        });
        return true;
    }

    private static void showInternal(Activity activity) {
        // A second call while the dialog is visible is ignored, although english has already been
        // updated by show.
        if (loginDialog != null && loginDialog.isShowing()) {
            Log.d(TAG, "Embedded login dialog is already showing");
            return;
        }

        // Cleared for each new session, so that this dialog's dismiss listener can report a
        // cancellation.
        loginCompleted = false;
        RenveviaSdk sdk = RenveviaSdk.getInstance();
        // Sandbox mode picks the test page path. In English mode the language parameters are added
        // with "&" if the URL already has a query and with "?" otherwise, giving for example
        // /account_ts/index.html?lang=en&locale=en-US.
        String baseUrl = sdk.getServerRoot(activity)
                + (sdk.isSandbox() ? LOGIN_PATH_DEBUG : LOGIN_PATH);
        if (english) {
            baseUrl += (baseUrl.indexOf('?') >= 0 ? "&" : "?") + "lang=en&locale=en-US";
        }

        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog can be cancelled, but the key listener below consumes the back key, so back
        // is handled there and not by the dialog's own cancel.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        // The spare WebView is taken and the field is cleared, so a prewarmed instance serves only
        // one dialog. The settings are applied in both cases, because a freshly created WebView
        // has none of them.
        WebView webView = prewarmedWebView;
        prewarmedWebView = null;
        if (webView == null) {
            webView = new WebView(activity);
        }
        configureBasicSettings(webView);
        webView.requestFocusFromTouch();
        webView.requestFocus();
        webView.setFocusable(true);
        // Exposed to the page as window.renveviaSdk. The bridge keeps this dialog so that a
        // successful login dismisses the dialog it came from.
        webView.addJavascriptInterface(new LoginBridge(dialog), JS_INTERFACE_NAME);
        webView.setWebViewClient(new LoginWebViewClient(activity));
        webView.setWebChromeClient(new LoginWebChromeClient(activity));

        dialog.setContentView(webView,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface di, int keyCode, KeyEvent event) {
                // Both the key down and the key up events are consumed, but only the up event
                // acts, so one press gives one cancellation. The cancellation is reported first,
                // so the dismiss listener then finds loginCompleted set and does not report again.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        notifyLoginCancelled();
                        destroyDialog(false);
                    }
                    return true;
                }
                return false;
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Covers every other way the dialog closes. It reports a cancellation unless a
                // success or an earlier cancellation already set the flag, then releases the
                // WebView and the dialog reference.
                if (!loginCompleted) {
                    notifyLoginCancelled();
                }
                destroyWebView();
                loginDialog = null;
            }
        });

        // Stored before show, so destroyDialog and the dismiss listener can find them.
        loginDialog = dialog;
        loginWebView = webView;
        // The progress indicator stays up until onPageFinished or destroyDialog dismisses it.
        ProgressUtils.show(activity,
                english ? "Please wait" : "请稍后",
                english ? "Opening sign-in..." : "正在进入登录界面...");
        dialog.show();

        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
            // Resizing the window for the soft keyboard keeps the page's input fields visible
            // above it.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        Log.d(TAG, "Embedded login loadUrl=" + baseUrl);
        // Loading comes last, after the bridge and both clients are attached, so the first page
        // already gets the JavaScript object and the client callbacks.
        webView.loadUrl(baseUrl);
    }

    /**
     * Used by both prewarm and showInternal. The login page needs JavaScript and DOM storage, and
     * the WebView is told not to save form data or passwords.
     */
    private static void configureBasicSettings(WebView webView) {
        webView.setBackgroundColor(0xFF000000);
        WebSettings webSettings = webView.getSettings();
        webSettings.setNeedInitialFocus(true);
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
    }

    /**
     * Runs at most once per session because of the flag. It tells the SDK that login was left,
     * then reports code 0 with an empty user id and sid.
     */
    private static void notifyLoginCancelled() {
        if (loginCompleted) {
            return;
        }
        loginCompleted = true;
        RenveviaSdk.getInstance().onExitLogin();
        BaoyuSdkCallback.onFinishLogin(0, "", "");
    }

    /**
     * If the dialog is still showing, dismissing it fires the dismiss listener, which releases the
     * WebView and clears loginDialog, so the method returns early. Otherwise it does that cleanup
     * itself.
     */
    private static void destroyDialog(boolean completed) {
        if (completed) {
            loginCompleted = true;
        }
        ProgressUtils.dismiss();
        Dialog dialog = loginDialog;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            return;
        }
        destroyWebView();
        loginDialog = null;
    }

    /**
     * The field is cleared first, so a second call does nothing. The bridge is removed and a blank
     * page is loaded before destroy, so the old page can no longer call Java. Failures are only
     * logged.
     */
    private static void destroyWebView() {
        WebView webView = loginWebView;
        loginWebView = null;
        if (webView == null) {
            return;
        }
        try {
            webView.stopLoading();
            webView.removeJavascriptInterface(JS_INTERFACE_NAME);
            webView.loadUrl("about:blank");
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroy();
        } catch (Throwable ex) {
            Log.w(TAG, "Destroy login WebView failed", ex);
        }
    }

    /**
     * Routes each navigation, comparing it against the host of the SDK server root, which is read
     * once per dialog.
     */
    private static final class LoginWebViewClient extends WebViewClient {

        private final Activity activity;
        private final String loginHost;

        LoginWebViewClient(Activity activity) {
            this.activity = activity;
            this.loginHost = Uri.parse(RenveviaSdk.getInstance().getServerRoot(activity)).getHost();
        }

        /**
         * An empty URL returns false and leaves loading to the WebView. Any other URL is handled
         * here and returns true: it opens in the browser if it contains "target=_blank" or points
         * outside the login host, and otherwise loads in place. The rewritten recovery URL
         * contains that marker, so it always opens in the browser.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String handledUrl = rewritePasswordRecoveryUrl(url);
            if (!TextUtils.isEmpty(handledUrl)) {
                // Links marked target=_blank and pages outside the login server
                // are opened in the external browser
                if (handledUrl.indexOf("target=_blank") > 0 || !isLoginServerUrl(handledUrl)) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(handledUrl));
                        activity.startActivity(intent);
                    } catch (Throwable ex) {
                        Log.w(TAG, "Open external url failed: " + handledUrl, ex);
                    }
                } else {
                    view.loadUrl(handledUrl);
                }
                return true;
            }
            return false;
        }

        private boolean isLoginServerUrl(String url) {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            return loginHost != null
                    && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && loginHost.equalsIgnoreCase(uri.getHost());
        }

        // Any link to the password recovery page is redirected to the fixed recovery URL
        private String rewritePasswordRecoveryUrl(String url) {
            // Only the path is compared, so a link with that path on any host and with any query
            // is replaced. A URL that fails to parse is returned unchanged.
            if (TextUtils.isEmpty(url)) {
                return url;
            }
            try {
                Uri uri = Uri.parse(url);
                if (PASSWORD_RECOVERY_PATH.equals(uri.getPath())) {
                    if (!PASSWORD_RECOVERY_URL.equals(url)) {
                        Log.i(TAG, "Rewrite password recovery url: " + url
                                + " -> " + PASSWORD_RECOVERY_URL);
                    }
                    return PASSWORD_RECOVERY_URL;
                }
            } catch (Throwable ex) {
                Log.w(TAG, "Parse password recovery url failed: " + url, ex);
            }
            return url;
        }

        /**
         * Runs for every finished page, including pages reached later, so the progress dismiss and
         * the script injection repeat each time. The script's window flag stops it from installing
         * twice on one page. The script looks up each whole trimmed text, retries once without one
         * trailing punctuation mark, keeps the surrounding whitespace, and uses a MutationObserver
         * to translate nodes added later.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            ProgressUtils.dismiss();
            if (english) {
                view.evaluateJavascript(ENGLISH_PAGE_SCRIPT, null);
            }
            Log.d(TAG, "Embedded login page finished=" + url);
        }
    }

    /**
     * Shows page alerts as native dialogs titled in the current language.
     */
    private static final class LoginWebChromeClient extends WebChromeClient {

        private final Activity activity;

        LoginWebChromeClient(Activity activity) {
            this.activity = activity;
        }

        /**
         * The dialog cannot be cancelled, so the page's alert call only returns when the user taps
         * the button and result.confirm() runs. Returning true tells the WebView that the alert
         * has been handled.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(activity)
                    .setTitle(english ? "Account" : "帐号中心")
                    .setMessage(message)
                    .setPositiveButton(english ? "OK" : "确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                    .setCancelable(false)
                    .show();
            return true;
        }
    }

    /**
     * Methods marked with JavascriptInterface are called by the page on a WebView background
     * thread, not on the UI thread. That is why setGameUserInfo posts its work to the activity.
     */
    private static final class LoginBridge {

        private final Dialog dialog;

        LoginBridge(Dialog dialog) {
            this.dialog = dialog;
        }

        @JavascriptInterface
        public String getVersion() {
            return RenveviaSdk.getVersion();
        }

        @JavascriptInterface
        public String getDeviceUUID() {
            return RenveviaSdk.getInstance().getDeviceUUID();
        }

        /**
         * Returns whatever was added before a failure: for example "{}" if getGame throws, or no
         * deviceUUID if it fails at the last key.
         */
        @JavascriptInterface
        public String getInfo() {
            JSONObject json = new JSONObject();
            try {
                GameInfo game = RenveviaSdk.getInstance().getGame();
                json.put("cpId", game.getCpId());
                json.put("gameId", game.getGameId());
                json.put("gameName", game.getGameName());
                json.put("deviceUUID", RenveviaSdk.getInstance().getDeviceUUID());
            } catch (Throwable ex) {
                Log.e(TAG, "getInfo failed", ex);
            }
            return json.toString();
        }

        @JavascriptInterface
        public void saveLoginHistory(String account, String label) {
            RenveviaSdk.getInstance().saveLoginHistory(account, label);
        }

        @JavascriptInterface
        public String getLoginHistory() {
            return RenveviaSdk.getInstance().getLoginHistory();
        }

        /**
         * Returned as the text "true" or "false", because the bridge passes strings to the page.
         */
        @JavascriptInterface
        public String isPromotion() {
            return String.valueOf(RenveviaSdk.getInstance().isPromotion());
        }

        /**
         * Expects a query string such as "sid=abc&gameUserId=42&create=true". The values are not
         * URL-decoded, and optBoolean accepts the text "true". A missing sid or gameUserId becomes
         * an empty string, so the result is logged and dropped, and the dialog stays open with no
         * callback.
         */
        @JavascriptInterface
        public void setGameUserInfo(String queryString) {
            try {
                final JSONObject result = parseQuery(queryString);
                final GameUserInfo userInfo = new GameUserInfo();
                userInfo.setSid(result.optString("sid"));
                userInfo.setGameUserId(result.optString("gameUserId"));
                userInfo.setCreate(result.optBoolean("create"));

                if (userInfo.getSid().length() == 0 || userInfo.getGameUserId().length() == 0) {
                    Log.e(TAG, "Login result is missing sid or gameUserId");
                    return;
                }

                Activity activity = UnityPlayer.currentActivity;
                if (activity == null) {
                    Log.e(TAG, "Unity activity disappeared before login callback");
                    return;
                }
                // On the UI thread the flag is set before the dismiss, so the dismiss listener
                // does not also report a cancellation.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loginCompleted = true;
                        RenveviaSdk.getInstance().onLogin(userInfo);
                        BaoyuSdkCallback.onFinishLogin(1, userInfo.getGameUserId(), userInfo.getSid());
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                });
            } catch (Throwable ex) {
                Log.e(TAG, "setGameUserInfo failed", ex);
            }
        }

        /**
         * Splits on "&" and then at the first "=", so "sid=a=b" gives a sid of "a=b". Pairs
         * without "=", or starting with "=", are skipped, and a later duplicate key overwrites an
         * earlier one. Null or empty input gives an empty object.
         */
        private JSONObject parseQuery(String queryString) throws Exception {
            JSONObject result = new JSONObject();
            if (queryString == null || queryString.length() == 0) {
                return result;
            }
            String[] pairs = queryString.split("&");
            for (String pair : pairs) {
                int pos = pair.indexOf('=');
                if (pos > 0) {
                    result.put(pair.substring(0, pos), pair.substring(pos + 1));
                }
            }
            return result;
        }
    }

    private static final String TAG = "BaoyuLoginDialog";
    /**
     * The name the page uses for the bridge object on window.
     */
    private static final String JS_INTERFACE_NAME = "renveviaSdk";
    private static final String LOGIN_PATH = "/account_ts/index.html";
    private static final String LOGIN_PATH_DEBUG = "/account_ts_test/index.html";
    /**
     * Matched against the path of each navigated URL by rewritePasswordRecoveryUrl.
     */
    private static final String PASSWORD_RECOVERY_PATH = "/security/getpass.jsp";
    /**
     * Contains "target=_blank", so after the rewrite the recovery page always opens in the
     * external browser.
     */
    private static final String PASSWORD_RECOVERY_URL =
            "https://203.0.113.10/security/getpass.jsp?target=_blank";
    // Replaces Chinese texts of the login page with English ones, also for nodes added later
    private static final String ENGLISH_PAGE_SCRIPT =
            "(function(){"
            + "if(window.__tsjjEnglishLogin)return;"
            + "window.__tsjjEnglishLogin=true;"
            + "var m={"
            + "'帐号中心':'Account','账号中心':'Account','帐号登录':'Sign In','账号登录':'Sign In','用户登录':'Sign In','立即登录':'Sign In','登录':'Sign In','登录中...':'Signing in...',"
            + "'注册账号':'Register','注册帐号':'Register','创建账号':'Register','注册':'Register',"
            + "'用户名':'Username','用户名称':'Username','账号':'Username','帐号':'Username','密码':'Password','确认密码':'Confirm Password',"
            + "'手机号码':'Phone','手机号':'Phone','验证码':'Code','获取验证码':'Get Code','重新获取':'Resend',"
            + "'忘记密码':'Forgot Password?','记住密码':'Remember Me','自动登录':'Auto Sign-In','游客登录':'Guest',"
            + "'确认':'OK','确定':'OK','取消':'Cancel','返回':'Back','下一步':'Next','提交':'Submit','同意':'Agree','用户协议':'Terms','隐私政策':'Privacy','客服':'Support',"
            + "'请稍后':'Please wait','正在进入登录界面...':'Opening sign-in...','请输入账号':'Enter username','请输入帐号':'Enter username','请输入用户名':'Enter username',"
            + "'请输入密码':'Enter password','请输入验证码':'Enter code','账号不能为空':'Username required','帐号不能为空':'Username required','密码不能为空':'Password required','验证码不能为空':'Code required',"
            + "'登录失败':'Sign-in failed','网络错误':'Network error','网络连接失败':'Connection failed',"
            + "'暴雨登录':'Baoyu Sign In','暴雨账号':'Baoyu Account','暴雨用户':'Baoyu User','暴雨注册':'Baoyu Register',"

            + "'登录成功':'Signed in','登录超时':'Sign-in timed out','重试':'Retry','切换账号':'Switch Account',"
            + "'第三方登录':'Third-party Sign-In','微信登录':'WeChat Sign In','QQ登录':'QQ Sign In','微博登录':'Weibo Sign In',"
            + "'绑定手机':'Bind Phone','实名认证':'Real-name Verification','退出登录':'Sign Out','服务协议':'Service Agreement',"
            + "'账号或密码错误':'Wrong username or password','验证码错误':'Invalid code','密码错误':'Wrong password',"
            + "'短信登录':'SMS Sign In','验证码登录':'Code Sign In','密码登录':'Password Sign In','手机号登录':'Phone Sign In','邮箱登录':'Email Sign In',"
            + "'扫码登录':'QR Code Sign In','一键登录':'One-Tap Sign In','快捷登录':'Quick Sign In','本机号码登录':'Carrier Number Sign In',"
            + "'声纹登录':'Voiceprint Sign In','其他方式登录':'Other Sign-In Methods','更多登录方式':'More Sign-In Methods',"
            + "'使用以下方式登录':'Sign in with','社交账号登录':'Social Sign In',"
            + "'立即注册':'Sign Up','注册新账号':'Create Account','新用户注册':'New User Sign Up','已有账号':'Existing Account','已有账号？':'Have an account?','去登录':'Go to Sign In',"
            + "'免费注册':'Free Sign Up','注册并登录':'Sign Up and Sign In','账号注册':'Account Registration','快速注册':'Quick Register','没有账号':'No account?','新用户':'New User',"
            + "'立即体验':'Start Now','开始游戏':'Start Game','进入游戏':'Enter Game',"
            + "'欢迎回来':'Welcome Back','登录账号':'Sign In','登录页':'Sign-In Page','注册页':'Sign-Up Page','账号页':'Account Page',"
            + "'用户昵称':'Nickname','昵称':'Nickname','角色名':'Character Name','邮箱':'Email','电子邮箱':'Email',"
            + "'图形验证码':'Captcha','短信验证码':'SMS Code','语音验证码':'Voice Code','邀请码':'Invitation Code','推荐码':'Referral Code','推荐人':'Referrer',"
            + "'新密码':'New Password','旧密码':'Old Password','原密码':'Current Password','发送验证码':'Send Code','获取短信':'Get SMS','重新发送':'Resend'," + "'上一步':'Previous','完成':'Done','不同意':'Disagree','找回密码':'Recover Password','修改密码':'Change Password','重置密码':'Reset Password','确认重置':'Confirm Reset',"
            + "'退出':'Exit','关闭':'Close','选择':'Select','选服':'Select Server','选择服务器':'Select Server','使用条款':'Terms of Use','条款':'Terms','协议':'Agreement',"
            + "'我已阅读并同意':'I have read and agree','我已阅读并同意用户协议和隐私政策':'I have read and agree to the User Agreement and Privacy Policy',"
            + "'登录即表示同意':'Signing in means you agree','免责声明':'Disclaimer','隐私协议':'Privacy Policy','Cookie政策':'Cookie Policy','儿童隐私政策':'Children Privacy Policy',"
            + "'个人信息保护指引':'Personal Info Protection',"

            + "'隐私条款':'Privacy Terms','用户协议和隐私政策':'User Agreement and Privacy Policy',"
            + "'并同意':'and agree','请阅读并同意':'Please read and agree','支付宝':'Alipay',"
            + "'苹果':'Apple','游客':'Guest','游客模式':'Guest Mode',"
            + "'个人中心':'Profile','我的':'Me','我的账号':'My Account','账号信息':'Account Info','安全中心':'Security Center',"
            + "'账号安全':'Account Security','绑定邮箱':'Bind Email','解绑':'Unbind','解绑手机':'Unbind Phone','修改资料':'Edit Profile','设置':'Settings','注销账号':'Delete Account','账号注销':'Delete Account',"
            + "'实名信息':'Real-name Info','实名':'Real-name','绑定':'Bind','关联':'Link',"
            + "'账号不存在':'Account does not exist','手机号格式错误':'Invalid phone number','请输入正确的手机号':'Enter a valid phone number','手机号不能为空':'Phone required',"
            + "'邮箱格式错误':'Invalid email','请输入正确的邮箱':'Enter a valid email','邮箱不能为空':'Email required',"
            + "'验证码已过期':'Code expired','验证码发送失败':'Failed to send code','操作过于频繁':'Too many attempts',"
            + "'请求超时':'Request timed out','系统繁忙':'System busy','系统错误':'System error','请稍后再试':'Please try again later',"
            + "'网络连接异常':'Network error','网络异常':'Network error','加载失败':'Load failed','服务器维护中':'Server under maintenance','服务器连接失败':'Cannot connect to server',"
            + "'账号被封禁':'Account banned','账号已存在':'Account already exists','两次密码不一致':'Passwords do not match','密码格式错误':'Invalid password format',"
            + "'昵称已被占用':'Nickname taken','昵称不能为空':'Nickname required','请先登录':'Please sign in first','登录已过期':'Session expired','请重新登录':'Please sign in again',"
            + "'提示':'Notice','温馨提示':'Notice','成功':'Success','失败':'Failed','加载中':'Loading...','正在加载':'Loading...','正在处理':'Processing...',"
            + "'角色':'Character','等级':'Level','区服':'Server','服务器':'Server','年龄':'Age','性别':'Gender','男':'Male','女':'Female',"
            + "'帮助':'Help','反馈':'Feedback','关于':'About','版本':'Version','更新':'Update','检查更新':'Check for Updates','充值':'Top Up','支付':'Pay','订单':'Order',"
            + "'安全验证':'Security Verification','图形验证':'Captcha Verification','滑块验证':'Slider Verification','拼图验证':'Puzzle Verification','拖拽验证':'Drag Verification','行为验证':'Behavior Verification',"
            + "'实名认证提示':'Real-name verification required','防沉迷':'Anti-addiction','健康游戏忠告':'Healthy Gaming Notice','未成年人':'Minors','家长监护':'Parental Control',"
            + "'账号绑定':'Account Link','账号解绑':'Account Unlink',"
            + "'确认退出':'Confirm Exit','确认注销':'Confirm Delete','确认解绑':'Confirm Unbind',"
            + "'复制':'Copy','复制成功':'Copied','保存':'Save','删除':'Delete','编辑':'Edit','查看':'View','详情':'Details','更多':'More',"
            + "'返回游戏':'Back to Game','回到游戏':'Back to Game'"
            + "};"
            + "function tr(s){if(!s)return s;var a=s.match(/^\\s*/)[0],b=s.match(/\\s*$/)[0],v=s.trim();"
            + "if(m[v])return a+m[v]+b;var v2=v.replace(/[：:，,。！？、]$/,'');"
            + "if(v2!==v&&m[v2])return a+m[v2]+b;return s;}"
            + "function run(root){root=root||document.body;if(!root)return;"
            + "var w=document.createTreeWalker(root,NodeFilter.SHOW_TEXT,null,false),n;"
            + "while(n=w.nextNode()){n.nodeValue=tr(n.nodeValue);}"

            + "var q=root.querySelectorAll?root.querySelectorAll('input,button,a,label,option,img,[placeholder],[title],[aria-label]'):[];"
            + "for(var i=0;i<q.length;i++){var e=q[i];"
            + "if(e.placeholder)e.placeholder=tr(e.placeholder);"
            + "if(e.title)e.title=tr(e.title);"
            + "if(e.alt!==undefined)e.alt=tr(e.alt);"
            + "if(e.getAttribute&&e.getAttribute('aria-label')!==null)e.setAttribute('aria-label',tr(e.getAttribute('aria-label')));"
            + "if((e.tagName==='INPUT'||e.tagName==='BUTTON')&&e.value)e.value=tr(e.value);}"

            + "document.documentElement.lang='en';document.title='Account Sign-In';"
            + "run(document.body);"
            + "new MutationObserver(function(x){for(var i=0;i<x.length;i++){for(var j=0;j<x[i].addedNodes.length;j++){var n=x[i].addedNodes[j];if(n.nodeType===3)n.nodeValue=tr(n.nodeValue);else if(n.nodeType===1)run(n);}}}).observe(document.documentElement,{childList:true,subtree:true});"
            + "})();";

    /**
     * Read by the clients while the dialog is showing, to choose the alert texts and whether to
     * inject the script.
     */
    private static boolean english;
    /**
     * True once a success or a cancellation has been reported for the current session, and reset
     * by showInternal.
     */
    private static boolean loginCompleted;
    /**
     * Non-null from just before show until the dismiss listener or destroyDialog clears it.
     */
    private static Dialog loginDialog;
    /**
     * A spare WebView owned here until showInternal takes it.
     */
    private static WebView prewarmedWebView;
    /**
     * The WebView of the current dialog, released by destroyWebView.
     */
    private static WebView loginWebView;
}
