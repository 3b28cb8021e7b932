/*
 * Stand-in for QQ's Tencent entry point (a share and sign-in service, not rebuilt): it keeps the
 * app id and tells every share's listener that nothing was shared, as QQ is not here.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class Tencent {

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        Log.i("Tencent", "createInstance appId=" + appId);
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        Log.i("Tencent", "shareToQQ appId=" + appId + " params=" + params);
        listener.onError(new UiError(-1, "QQ is not installed"));
    }
}
