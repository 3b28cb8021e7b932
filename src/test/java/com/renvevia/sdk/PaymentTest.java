package com.renvevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.renvevia.TestHost;
import com.renvevia.sdk.payment.PaymentActivity;
import com.renvevia.sdk.payment.PaymentCallback;
import com.renvevia.sdk.payment.PaymentJsInterface;
import com.renvevia.sdk.vo.PayWay;
import com.renvevia.sdk.vo.PaymentInfo;
import com.renvevia.sdk.vo.PaymentResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    private final List<PaymentResult> results = new ArrayList<PaymentResult>();
    private Activity game;

    private PaymentActivity openPayCenter() {
        game = TestHost.startGame(false);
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

    @Test
    public void payCenterPageReportsThePayment() {
        PaymentActivity pay = openPayCenter();
        WebView webView = TestHost.webView(pay.getWindow());
        assertEquals(TestHost.SERVER + "/paycenter/index.html", shadowOf(webView).getLastLoadedUrl());

        PaymentJsInterface page = TestHost.bridge(webView);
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

        page.webPaymentCallback("payWay=PAYPAL&orderId=o-77&payAmount=6.0");
        PaymentResult result = results.get(0);
        assertEquals(0, result.getStatusCode());
        assertEquals(PayWay.PAYPAL.getId(), result.getPayWay());
        assertEquals(PayWay.PAYPAL.getName(), result.getPayWayName());
        assertEquals("o-77", result.getOrderId());
        assertEquals(6.0, result.getPayAmount(), 0);
    }

    @Test
    public void returnGameOrBackKeyLeavesUnpaid() {
        PaymentActivity pay = openPayCenter();
        PaymentJsInterface page = TestHost.bridge(TestHost.webView(pay.getWindow()));
        page.returnGame();
        TestHost.idle();
        assertEquals(1, results.get(0).getStatusCode());
        assertTrue(pay.isFinishing());

        pay = openPayCenter();
        TestHost.pressBack(pay);
        assertEquals(1, results.get(1).getStatusCode());
        assertTrue(pay.isFinishing());
    }
}
