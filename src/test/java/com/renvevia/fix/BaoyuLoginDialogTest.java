/*
 * Tests the WebView login dialog and the fallback LoginActivity as Unity sees them. Pages are
 * driven by calling the page's renveviaSdk bridge reflectively, and outcomes are read from
 * messages logged under the Unity tag and from RenveviaSdk's current user. The cases cover a
 * prewarmed English dialog, incomplete logins and the back key, routing of links to the browser,
 * and the activity reached through BaoyuSdk.login.
 */
package com.renvevia.fix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.renvevia.TestHost;
import com.renvevia.sdk.RenveviaSdk;
import com.renvevia.sdk.login.LoginActivity;
import com.renvevia.sdk.login.LoginJsInterface;
import com.renvevia.unity3d.baoyu.BaoyuSdk;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BaoyuLoginDialogTest {

    /** Calls the dialog's bridge as the page's script would. */
    private static void callPage(WebView webView, String method, String arg) throws Exception {
        Object bridge = TestHost.bridge(webView);
        // The bridge method must take exactly one String; setAccessible lets the call succeed even
        // when the bridge class isn't public.
        Method m = bridge.getClass().getMethod(method, String.class);
        m.setAccessible(true);
        m.invoke(bridge, arg);
    }

    private static int count(String text, String part) {
        // Counts literal, non-overlapping matches: a limit of -1 keeps trailing empty parts, so
        // "a,b," split on "," gives 3 parts, which means 2 matches.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void prewarmedEnglishDialogLogsTheUserIn() throws Exception {
        TestHost.startGame(false);
        // prewarm builds a WebView ahead of time, and assertSame further down proves that show
        // reuses that exact object.
        assertTrue(BaoyuLoginDialog.prewarm());
        Field prewarmed = BaoyuLoginDialog.class.getDeclaredField("prewarmedWebView");
        prewarmed.setAccessible(true);
        Object warm = prewarmed.get(null);

        assertTrue(BaoyuLoginDialog.show("en"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView webView = TestHost.webView(dialog.getWindow());
        assertSame(warm, webView);
        // English adds lang and locale query parameters to the non-sandbox account_ts page.
        String url = TestHost.SERVER + "/account_ts/index.html?lang=en&locale=en-US";
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // Calling onPageFinished by hand makes the dialog run its English-login script, which is
        // recognized by the __tsjjEnglishLogin name.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("__tsjjEnglishLogin"));

        // The bridge takes a query-style string, and an extra create=true pair is accepted
        // alongside sid and gameUserId.
        callPage(webView, "setGameUserInfo", "sid=s-1&gameUserId=u-9&create=true");
        // idle runs the main-thread work posted by the bridge before the user and the Unity
        // message are checked.
        TestHost.idle();
        assertEquals("u-9", RenveviaSdk.getInstance().getGameUser().getGameUserId());
        assertEquals("s-1", RenveviaSdk.getInstance().getGameUser().getSid());
        assertTrue(TestHost.unityMessages().contains(
                "{\"callbackType\":\"onFinishLogin\",\"code\":1,\"gameUserId\":\"u-9\",\"sid\":\"s-1\"}"));
        // A successful login closes the dialog without also sending a code-0 cancel message.
        assertFalse(dialog.isShowing());
        assertEquals(0, count(TestHost.unityMessages(), "\"code\":0"));
    }

    @Test
    public void incompleteLoginIsIgnoredAndBackCancelsOnce() throws Exception {
        TestHost.startGame(true);
        BaoyuLoginDialog.show("zh");
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView webView = TestHost.webView(dialog.getWindow());
        // With sandbox set to true the page is account_ts_test, and zh adds no query string.
        assertEquals(TestHost.SERVER + "/account_ts_test/index.html", shadowOf(webView).getLastLoadedUrl());

        // An empty sid, or a missing gameUserId, must neither close the dialog nor send anything
        // to Unity.
        callPage(webView, "setGameUserInfo", "sid=&gameUserId=u-9");
        callPage(webView, "setGameUserInfo", "sid=s-1");
        assertTrue(dialog.isShowing());
        assertEquals("", TestHost.unityMessages());

        // Back as a full down and up pair closes the dialog and sends exactly one code-0 message
        // with an empty id and an empty sid.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestHost.idle();
        assertFalse(dialog.isShowing());
        assertEquals(1, count(TestHost.unityMessages(), "\"code\":0,\"gameUserId\":\"\",\"sid\":\"\""));
    }

    @Test
    public void recoveryAndForeignLinksOpenTheBrowser() {
        Activity game = TestHost.startGame(false);
        BaoyuLoginDialog.show("zh");
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView webView = TestHost.webView(dialog.getWindow());

        // A password-recovery link on the SDK server must open outside the app as an https link
        // ending in target=_blank.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, TestHost.SERVER + "/security/getpass.jsp?u=1");
        Intent recovery = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, recovery.getAction());
        assertTrue(recovery.getDataString().startsWith("https://"));
        assertTrue(recovery.getDataString().endsWith("/security/getpass.jsp?target=_blank"));

        // A link to another host goes to the browser unchanged.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://example.org/news");
        assertEquals("http://example.org/news", shadowOf(game).getNextStartedActivity().getDataString());

        // A page on the SDK server stays inside the WebView and starts no activity.
        String own = TestHost.SERVER + "/account_ts/register.html";
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, own);
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals(own, shadowOf(webView).getLastLoadedUrl());
        // The dialog is dismissed and the looper idled so the dismissal completes before the test
        // ends.
        dialog.dismiss();
        TestHost.idle();
    }

    @Test
    public void fallbackLoginScreenReportsToUnity() throws Exception {
        Activity game = TestHost.startGame(false);
        // Under Robolectric, login only records the LoginActivity intent, so startNext builds the
        // screen from it.
        BaoyuSdk.login(0);
        LoginActivity login = TestHost.startNext(game, LoginActivity.class);
        LoginJsInterface page = TestHost.bridge(TestHost.webView(login.getWindow()));
        // On this screen the bridge is a LoginJsInterface and is called directly rather than
        // through reflection.
        page.setGameUserInfo("sid=s-2&gameUserId=u-3&create=false");
        assertTrue(TestHost.unityMessages().contains("\"code\":1,\"gameUserId\":\"u-3\",\"sid\":\"s-2\""));

        BaoyuSdk.login(0);
        // Pressing back on a second login screen must report code 0 with an empty id and an empty
        // sid.
        TestHost.pressBack(TestHost.startNext(game, LoginActivity.class));
        assertTrue(TestHost.unityMessages().contains("\"code\":0,\"gameUserId\":\"\",\"sid\":\"\""));
    }
}
