/*
 * Shares a link to QQ through the Tencent SDK on behalf of the Unity game. share moves onto the
 * current activity's UI thread. There, shareWithContext reads the app id from manifest metadata,
 * creates the one shared Tencent instance on first use after unpacking the SDK's JS files, builds
 * the share bundle and starts shareToQQ on a new thread. Cancel, completion and error all end in
 * the same QQSdkCallback.onFinishShare notice, so the caller learns only that sharing ended.
 */
package com.renvevia.android.social;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * 腾讯share_qq接口
 */
public final class QQSdk {

	private static final String TAG = "QQSdk";
	/**
	 * Created lazily on the first share and reused afterwards, so its app id is fixed by that
	 * first call.
	 */
	private static Tencent tencent = null;

    /**
     * The three outcomes are not told apart: the response and error are dropped, and each reports
     * code 0 through onFinishShare.
     */
    private static final IUiListener qqShareListener = new IUiListener() {
        @Override
        public void onCancel() {
            QQSdkCallback.onFinishShare();
        }

        @Override
        public void onComplete(JSONObject response) {
            QQSdkCallback.onFinishShare();
        }

        @Override
        public void onError(UiError e) {
            QQSdkCallback.onFinishShare();
        }
    };

    public static void joinQQGroup(final String joinkey) {
        QQGroup.joinQQGroup(joinkey);
    }

    /**
     * 分享
     */
	public static void share(final String title, final String summary, final String goURL, final String imageURL) {
		final Activity act = UnityPlayer.currentActivity;

		act.runOnUiThread(new Runnable() {

            public void run() {
                shareWithContext(act, title, summary, goURL, imageURL);
            }
        });
	}

    /**
     * qq分享
     */
    public static void shareWithContext(Activity activity, String title, String summary, String goURL,
                                 String imageURL) {
        final String appId = getAppId(activity);

        // 分享日志
        StringBuilder sb = new StringBuilder(256);
        sb.append("appId=").append(appId).append(",title=").append(title)
                .append(",summary=").append(summary).append(",goURL=")
                .append(goURL).append(',');

        Log.d(TAG, "share content: " + sb.toString());

        // 通过appid初始化Tencent对象
        if (tencent == null) {
            // Runs before the instance is created so the SDK's JS directory is already filled when
            // the SDK starts.
            TencentJsFixer.prepareTencentJs(activity);
            tencent = Tencent.createInstance(appId, activity.getApplicationContext());
            Log.d(TAG, "init tencent sdk: " + tencent);
        }

        // 获取应用名
        String appName;
        try {
            appName = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 0)
                    .loadLabel(activity.getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "get application name error!", e);
            // When the package lookup fails, the app name falls back to a fixed label.
            appName = "返回";
        }

        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", summary);
        params.putString("targetUrl", goURL);
        // Both null and an empty string leave imageUrl out of the bundle, so the share is sent
        // without an image.
        if (imageURL != null && imageURL.length() > 0) {
            params.putString("imageUrl", imageURL);
        }
        params.putString("appName", appName);

        new Thread(new Runnable() {

            @Override
            public void run() {

                tencent.shareToQQ(activity, params, qqShareListener);
                Log.d(TAG, "shareToQQ: " + params);
            }
        }).start();

    }

    /**
     * Reads qq_connect_app_id from the application meta-data and strips every "tencent"
     * occurrence, so "tencent12345" becomes "12345". Returns null when the package lookup fails.
     */
    private static String getAppId(Activity context) {
        // 获取app id
        try {
            ApplicationInfo applicationInfo = context
                    .getPackageManager().getApplicationInfo(
                            context.getPackageName(),
                            PackageManager.GET_META_DATA);
            String appId = applicationInfo.metaData
                    .getString("qq_connect_app_id").replace("tencent", "");
            return appId;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "get qq_connect_app_id error!", e);
        }

        return null;
    }
}
