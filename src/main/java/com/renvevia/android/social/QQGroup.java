/*
 * Shows a dialog holding a WebView that loads a given group-join address, with a single button
 * that only dismisses it. joinQQGroup is the entry point from Unity: it takes the current Unity
 * activity and posts the dialog build onto that activity's UI thread, because views and dialogs
 * must be created there.
 */
package com.renvevia.android.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

public final class QQGroup {

	/**
	 * 在弹窗网页中打开加群地址
	 */
    public static void joinQQGroupWithContext(Context context, String joinkey) {
        WebView webview = new WebView(context);
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // No-cache mode makes each opening fetch the join page fresh instead of reading it from
        // the WebView cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle("加入Q群...");
        dialog.setView(webview);
        dialog.setPositiveButton("返回游戏",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dialog.create().show();

        // joinkey goes to loadUrl unchanged, so it must already be a complete URL, and the page
        // starts loading after the dialog is shown.
        webview.loadUrl(joinkey);
    }

    /**
     * 弹出网页，加入QQ群
     * 
     * @param joinkey
     *            加群的网页地址
     */
    public static void joinQQGroup(final String joinkey) {
        Log.d("QQGroup", "join group: " + joinkey);
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 需要在UI线程调用
                joinQQGroupWithContext(activity, joinkey);
            }
        });
    }
}
