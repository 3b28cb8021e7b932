/*
 * Stand-in for Alipay's secure-pay sample payer (billing, not rebuilt): Alipay is not here, so
 * every payment is answered unpaid, in the secure-pay answer's form, to the given handler.
 */
package com.renvevia.sdk.thirdparty.alipay;

import android.app.Activity;
import android.os.Handler;

public class MobileSecurePayer {

    public boolean pay(String strOrderInfo, Handler callback, int myWhat, Activity activity) {
        String result = "resultStatus={6001};memo={Alipay is not available};result={" + strOrderInfo + "}";
        callback.sendMessage(callback.obtainMessage(myWhat, result));
        return true;
    }
}
