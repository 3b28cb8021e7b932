/*
 * Runs the game-side start under Robolectric. It builds a host activity whose manifest metadata
 * names the SDK server, initializes the SDK, opens the login dialog and the pay screen, and prints
 * the URL that each WebView loaded. Nothing is asserted, so the test fails only if a step throws.
 */
package com.renvevia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.renvevia.fix.BaoyuLoginDialog;
import com.renvevia.sdk.RenveviaSdk;
import com.renvevia.sdk.payment.PaymentActivity;
import com.renvevia.sdk.vo.GameInfo;
import com.renvevia.sdk.vo.PaymentInfo;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start: the game's (Unity's) part only, in Robolectric as the Android host. It
 * opens the login dialog and the pay center and prints the page that each one loads.
 */
@RunWith(RobolectricTestRunner.class)
public class StartSdk {

    @Test
    public void start() {
        // The game's running activity, with the game's setting for the SDK's server
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric's mutable package info is the object that later metadata lookups read, so
        // editing it acts like a manifest entry.
        ApplicationInfo app = shadowOf(game.getPackageManager())
                .getInternalMutablePackageInfo(game.getPackageName()).applicationInfo;
        // The metadata is replaced by a fresh Bundle holding only the server key, and it is set
        // before init and before either screen opens.
        app.metaData = new Bundle();
        app.metaData.putString("renvevia_sdk_server", "http://127.0.0.1:8080");
        // Unity-side code reads UnityPlayer.currentActivity, so it must point at this activity
        // before the SDK is used.
        UnityPlayer.currentActivity = game;

        GameInfo gameInfo = new GameInfo();
        gameInfo.setCpId(1);
        gameInfo.setGameId(1001);
        gameInfo.setGameName("Demo");
        // A null init callback is passed, so no init result is observed here.
        RenveviaSdk.getInstance().init(game, gameInfo, null);

        BaoyuLoginDialog.show("en");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first child of the dialog's content view is taken as the WebView; a different layout
        // would throw ClassCastException.
        WebView login = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("login dialog page: " + shadowOf(login).getLastLoadedUrl());

        PaymentInfo paymentInfo = new PaymentInfo();
        paymentInfo.setUserId("player-1");
        paymentInfo.setPayAmount(6.0);
        RenveviaSdk.getInstance().startPayment(game, paymentInfo, null);
        // Under Robolectric, startPayment only records the intent, so PaymentActivity is built
        // from that recorded intent to make it actually run.
        PaymentActivity pay = Robolectric.buildActivity(PaymentActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        WebView payPage = (WebView) ((ViewGroup) pay.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("pay center page: " + shadowOf(payPage).getLastLoadedUrl());
    }
}
