/*
 * Stand-in for Alipay's secure-pay sample payer (billing, not rebuilt): Alipay is not here, so
 * every payment gets PayTask's unpaid answer, sent to the given handler.
 */
package com.renvevia.sdk.thirdparty.alipay;

import android.app.Activity;
import android.os.Handler;

import com.alipay.sdk.app.PayTask;

public class MobileSecurePayer {

    public boolean pay(String strOrderInfo, Handler callback, int myWhat, Activity activity) {
        String result = new PayTask(activity).pay(strOrderInfo, false);
        callback.sendMessage(callback.obtainMessage(myWhat, result));
        return true;
    }
}
