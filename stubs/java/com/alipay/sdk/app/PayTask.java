/*
 * Stand-in for Alipay's PayTask (a billing service, not rebuilt): Alipay is not here, so every
 * payment answers unpaid, as a user who left the payment would.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

public class PayTask {

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean showLoading) {
        Log.i("PayTask", "pay " + orderInfo);
        return "resultStatus={6001};memo={Alipay is not available};result={" + orderInfo + "}";
    }
}
