/*
 * Stand-in for Alipay's secure-pay sample helper (billing, not rebuilt): it only tells whether
 * Alipay's secure-pay app is installed.
 */
package com.renvevia.sdk.thirdparty.alipay;

import android.app.Activity;
import android.content.pm.PackageManager;

public class MobileSecurePayHelper {

    static final String SECURE_PAY_PACKAGE = "com.alipay.android.app";

    private final Activity activity;

    public MobileSecurePayHelper(Activity activity) {
        this.activity = activity;
    }

    public boolean detectMobile_sp() {
        try {
            activity.getPackageManager().getPackageInfo(SECURE_PAY_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
