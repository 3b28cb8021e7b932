/*
 * Robolectric tests for the pay flow: openPayCenter starts a game, fills a PaymentInfo, calls
 * startPayment and brings up PaymentActivity, whose WebView page and JavaScript bridge the tests
 * then drive. Outcomes reach a test only through the PaymentCallback, which appends each
 * PaymentResult to results; status 0 marks a paid result and 1 an unpaid one. A PayPal order opens
 * PaypalWebActivity with its own bridge, while the Alipay and UnionPay paths run through
 * PaymentActivity. Several steps post work to the main looper, so tests call TestHost.idle before
 * asserting on started screens, results or dialogs.
 */
package com.renvevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.renvevia.TestHost;
import com.renvevia.sdk.payment.PaymentActivity;
import com.renvevia.sdk.payment.PaymentCallback;
import com.renvevia.sdk.payment.PaymentJsInterface;
import com.renvevia.sdk.payment.PaypalJsInterface;
import com.renvevia.sdk.payment.PaypalWebActivity;
import com.renvevia.sdk.vo.PayWay;
import com.renvevia.sdk.vo.PaymentInfo;
import com.renvevia.sdk.vo.PaymentResult;
import com.unionpay.uppay.PayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    /**
     * A new list for each test method; a second openPayCenter in the same test adds its result at
     * index 1.
     */
    private final List<PaymentResult> results = new ArrayList<PaymentResult>();

    /**
     * Each call starts a fresh game and registers another callback on the same list; the values
     * set here are the ones that getPaymentInfo must echo back.
     */
    private PaymentActivity openPayCenter() {
        Activity game = TestHost.startGame(false);
        PaymentInfo info = new PaymentInfo();
        info.setUserId("u-9");
        info.setRoleId("r-1");
        info.setRoleName("Hero");
        info.setRoleGrade(12);
        info.setServerId("s-3");
        info.setServerName("East");
        info.setPayAmount(6.0);
        info.setCustomInfo("note");
        RenveviaSdk.getInstance().startPayment(game, info, new PaymentCallback() {
            @Override
            public void callback(PaymentResult payResult) {
                results.add(payResult);
            }
        });
        return TestHost.startNext(game, PaymentActivity.class);
    }

    /**
     * String.valueOf turns a null message into the text null, so the polling loop below compares
     * text instead of throwing.
     */
    private static String shownMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void payCenterPageReportsThePayment() {
        PaymentActivity pay = openPayCenter();
        WebView webView = TestHost.webView(pay.getWindow());
        assertEquals(TestHost.SERVER + "/paycenter/index.html", shadowOf(webView).getLastLoadedUrl());

        PaymentJsInterface page = TestHost.bridge(webView);
        // Each field set in openPayCenter comes back unchanged, with grade 12 and amount 6.0 as
        // numbers.
        PaymentInfo info = page.getPaymentInfo();
        assertEquals("u-9", info.getUserId());
        assertEquals("Hero", info.getRoleName());
        assertEquals(12, info.getRoleGrade());
        assertEquals("East", info.getServerName());
        assertEquals(6.0, info.getPayAmount(), 0);
        assertEquals("note", info.getCustomInfo());
        assertEquals(42, page.getGameInfo().getGameId());
        assertEquals("portrait", page.getOrientation());
        assertEquals(RenveviaSdk.getVersion(), page.getSdkVersion());

        // The pay center reports a query-style string: payWay=PAYPAL is mapped to the PayWay id
        // and name, orderId and payAmount are parsed, and the result has status 0.
        page.webPaymentCallback("payWay=PAYPAL&orderId=o-77&payAmount=6.0");
        PaymentResult result = results.get(0);
        assertEquals(0, result.getStatusCode());
        assertEquals(PayWay.PAYPAL.getId(), result.getPayWay());
        assertEquals(PayWay.PAYPAL.getName(), result.getPayWayName());
        assertEquals("o-77", result.getOrderId());
        assertEquals(6.0, result.getPayAmount(), 0);

        // A second pay screen whose report has no payWay still counts as paid with its order id,
        // so payWay may be left out.
        page = TestHost.bridge(TestHost.webView(openPayCenter().getWindow()));
        page.webPaymentCallback("orderId=o-78&payAmount=6.0");
        assertEquals(0, results.get(1).getStatusCode());
        assertEquals("o-78", results.get(1).getOrderId());
    }

    /**
     * Shared by both pay screens: loading an outside host replaces the page and removes the
     * bridge, and going back to a server URL restores it, so the bridge follows the page's origin
     * on each navigation.
     */
    private static void assertBridgeOnlyOnServerPages(WebView webView) {
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://pay.example.org/checkout");
        assertEquals("https://pay.example.org/checkout", shadowOf(webView).getLastLoadedUrl());
        assertNull(TestHost.bridge(webView));
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, TestHost.SERVER + "/back");
        assertNotNull(TestHost.bridge(webView));
    }

    @Test
    public void pagesOutsideTheServerGetNoBridge() {
        PaymentActivity pay = openPayCenter();
        WebView webView = TestHost.webView(pay.getWindow());
        assertBridgeOnlyOnServerPages(webView);
        PaymentJsInterface page = TestHost.bridge(webView);
        // A PAYPAL order starts PaypalWebActivity; idle lets the posted start run before startNext
        // looks for it.
        page.onOrderCreate("{\"channel\":\"PAYPAL\",\"payURL\":\"" + TestHost.SERVER + "/pp\"}");
        TestHost.idle();
        assertBridgeOnlyOnServerPages(TestHost.webView(TestHost.startNext(pay, PaypalWebActivity.class).getWindow()));
    }

    @Test
    public void returnGameOrBackKeyLeavesUnpaid() {
        PaymentActivity pay = openPayCenter();
        PaymentJsInterface page = TestHost.bridge(TestHost.webView(pay.getWindow()));
        // returnGame takes effect after idle, giving status 1 and finishing the pay screen; the
        // back key below gives the same unpaid result.
        page.returnGame();
        TestHost.idle();
        assertEquals(1, results.get(0).getStatusCode());
        assertTrue(pay.isFinishing());

        pay = openPayCenter();
        TestHost.pressBack(pay);
        assertEquals(1, results.get(1).getStatusCode());
        assertTrue(pay.isFinishing());
    }

    @Test
    public void paypalOrderPaysInItsOwnScreen() {
        PaymentActivity pay = openPayCenter();
        PaymentJsInterface page = TestHost.bridge(TestHost.webView(pay.getWindow()));
        // A channel other than PAYPAL starts no screen from onOrderCreate, even when a payURL is
        // given.
        page.onOrderCreate("{\"channel\":\"ALIPAY\",\"payURL\":\"x\"}");
        TestHost.idle();
        assertNull(shadowOf(pay).getNextStartedActivity());

        String payUrl = TestHost.SERVER + "/paypal/checkout?token=t-1";
        page.onOrderCreate("{\"channel\":\"PAYPAL\",\"payURL\":\"" + payUrl + "\"}");
        TestHost.idle();
        PaypalWebActivity paypal = TestHost.startNext(pay, PaypalWebActivity.class);
        WebView webView = TestHost.webView(paypal.getWindow());
        // The PayPal screen loads the order's payURL as given, query included.
        assertEquals(payUrl, shadowOf(webView).getLastLoadedUrl());
        PaypalJsInterface paypalPage = TestHost.bridge(webView);
        // The PayPal bridge sees the same PaymentInfo that the game passed to startPayment.
        assertEquals("u-9", paypalPage.getPaymentInfo().getUserId());
        assertEquals(6.0, paypalPage.getPaymentInfo().getPayAmount(), 0);

        // The PayPal page reports JSON instead of a query string; payWay comes out as PAYPAL even
        // though the report names none, the amount is the reported 6.5 rather than the 6.0
        // requested, and both screens finish.
        paypalPage.webPaymentCallback("{\"orderId\":\"o-5\",\"payAmount\":6.5}");
        TestHost.idle();
        PaymentResult result = results.get(0);
        assertEquals(PayWay.PAYPAL.getId(), result.getPayWay());
        assertEquals(PayWay.PAYPAL.getName(), result.getPayWayName());
        assertEquals("o-5", result.getOrderId());
        assertEquals(6.5, result.getPayAmount(), 0);
        assertTrue(paypal.isFinishing());
        assertTrue(pay.isFinishing());
    }

    @Test
    public void paypalReturnGameClosesBothScreensUnpaid() {
        PaymentActivity pay = openPayCenter();
        PaymentJsInterface page = TestHost.bridge(TestHost.webView(pay.getWindow()));
        page.onOrderCreate("{\"channel\":\"PAYPAL\",\"payURL\":\"" + TestHost.SERVER + "/pp\"}");
        TestHost.idle();
        PaypalWebActivity paypal = TestHost.startNext(pay, PaypalWebActivity.class);
        PaypalJsInterface paypalPage = TestHost.bridge(TestHost.webView(paypal.getWindow()));
        // Leaving from the PayPal page closes it and the pay center beneath it, with one unpaid
        // result.
        paypalPage.returnGame();
        TestHost.idle();
        assertEquals(1, results.get(0).getStatusCode());
        assertTrue(paypal.isFinishing());
        assertTrue(pay.isFinishing());
    }

    @Test
    public void alipayAnswersUnpaidAndShowsTheFailure() throws Exception {
        PaymentActivity pay = openPayCenter();
        PaymentJsInterface page = TestHost.bridge(TestHost.webView(pay.getWindow()));
        // alipayPreCheck answers true or false as text, depending on whether
        // com.alipay.android.app is installed, so installing that package in the shadow package
        // manager flips the answer.
        assertEquals("false", page.alipayPreCheck());
        PackageInfo secure = new PackageInfo();
        secure.packageName = "com.alipay.android.app";
        shadowOf(pay.getPackageManager()).installPackage(secure);
        assertEquals("true", page.alipayPreCheck());

        // The answer may arrive late, so the loop polls up to 500 times, sleeping 10 ms and
        // draining the main looper each time, about five seconds in all, before the final assert.
        page.alipay("out_trade_no=\"o-3\"&total_fee=\"6.00\"", "c2lnbg==");
        for (int i = 0; i < 500 && !shownMessage().equals("支付失败"); i++) {
            Thread.sleep(10);
            TestHost.idle();
        }
        assertEquals("支付失败", shownMessage());
        // A failed Alipay payment only shows the dialog: no callback fires and the pay screen
        // stays open.
        assertTrue(results.isEmpty());
        assertFalse(pay.isFinishing());
    }

    @Test
    public void secureAlipayAnswersUnpaidAndShowsTheFailure() {
        PaymentActivity pay = openPayCenter();
        // The secure-pay path is called on the activity itself, not through the bridge, and one
        // idle is enough before the failure dialog appears.
        pay.alipay("out_trade_no=\"o-4\"&total_fee=\"6.00\"");
        TestHost.idle();
        assertEquals("支付失败", shownMessage());
        assertTrue(results.isEmpty());
    }

    @Test
    public void unionPayCancelLeavesUnpaidAndSuccessPays() {
        PaymentActivity pay = openPayCenter();
        PaymentJsInterface page = TestHost.bridge(TestHost.webView(pay.getWindow()));
        // uppay takes the mode, transaction number, order id and amount as text; the mode and
        // transaction number go into the launched intent as mode and tn.
        page.uppay("01", "tn-1", "o-8", "6.5");
        ShadowActivity.IntentForResult request = shadowOf(pay).getNextStartedActivityForResult();
        assertEquals(PayActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals("tn-1", request.intent.getStringExtra("tn"));
        assertEquals("01", request.intent.getStringExtra("mode"));

        // PayActivity is actually run, and its result code and intent are fed back into the pay
        // screen, so the pay screen handles whatever it answered; here that is status 1, and the
        // pay screen finishes.
        PayActivity unionPay = Robolectric.buildActivity(PayActivity.class, request.intent).setup().get();
        shadowOf(pay).receiveResult(request.intent, shadowOf(unionPay).getResultCode(),
                shadowOf(unionPay).getResultIntent());
        assertEquals(1, results.get(0).getStatusCode());
        assertTrue(pay.isFinishing());

        pay = openPayCenter();
        page = TestHost.bridge(TestHost.webView(pay.getWindow()));
        page.uppay("01", "tn-2", "o-9", "12.5");
        request = shadowOf(pay).getNextStartedActivityForResult();
        // RESULT_OK with pay_result=success counts as paid, giving PayWay.UPMP with the order id
        // o-9 and the amount 12.5 that was passed to uppay as text.
        shadowOf(pay).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
        PaymentResult result = results.get(1);
        assertEquals(PayWay.UPMP.getId(), result.getPayWay());
        assertEquals("o-9", result.getOrderId());
        assertEquals(12.5, result.getPayAmount(), 0);
    }
}
