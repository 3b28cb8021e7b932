/*
 * Stand-in for Alipay's secure-pay sample result checker (billing, not rebuilt): without Alipay's
 * key no signature can be verified, so an answer that claims payment (9000) is refused and any
 * other answer passes.
 */
package com.renvevia.sdk.thirdparty.alipay;

public class ResultChecker {

    public static final int RESULT_CHECK_SIGN_FAILED = 1;
    public static final int RESULT_CHECK_SIGN_SUCCEED = 2;

    private final String content;

    public ResultChecker(String content) {
        this.content = content;
    }

    public int checkSign() {
        if (content.contains("resultStatus={9000}")) {
            return RESULT_CHECK_SIGN_FAILED;
        }
        return RESULT_CHECK_SIGN_SUCCEED;
    }
}
