/*
 * Robolectric tests that drive the SDK's login flow: most tests start a game activity through
 * TestHost, have the SDK open LoginActivity, then act on its WebView through the shadow's client
 * hooks or the JavaScript bridge that TestHost pulls out of it. Outcomes reach a test only through
 * the LoginCallback in openLogin, which appends each delivered user, null included, to results, so
 * asserts read it by index in callback order. The tests cover which page the sandbox flag selects,
 * what the bridge tells the page, how links are routed, and that the device UUID and login history
 * survive a second init.
 */
package com.renvevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.renvevia.TestHost;
import com.renvevia.sdk.login.LoginActivity;
import com.renvevia.sdk.login.LoginCallback;
import com.renvevia.sdk.login.LoginJsInterface;
import com.renvevia.sdk.vo.GameUserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * JUnit builds a new instance for each test method, so every test starts with an empty list.
     */
    private final List<GameUserInfo> results = new ArrayList<GameUserInfo>();

    /**
     * Registers the callback first, then lets TestHost bring up the LoginActivity that startLogin
     * started from the game, so tests can reach its window.
     */
    private LoginActivity openLogin(Activity game) {
        RenveviaSdk.getInstance().startLogin(game, new LoginCallback() {
            @Override
            public void callback(GameUserInfo gameUser) {
                results.add(gameUser);
            }
        });
        return TestHost.startNext(game, LoginActivity.class);
    }

    @Test
    public void initKeepsDeviceUuidAcrossRestarts() {
        // A one-element array lets the anonymous callback record the call; asserting it right
        // after init shows that init calls back before it returns.
        final boolean[] called = {false};
        Activity game = TestHost.startGame(false);
        // Read before init, so the later assert shows that a repeated init keeps this UUID instead
        // of making a new one.
        String uuid = RenveviaSdk.getInstance().getDeviceUUID();
        // Both trailing flags are true and are read back through isSandbox and isPromotion;
        // because they are equal, this test cannot show which argument sets which flag.
        RenveviaSdk.getInstance().init(game, RenveviaSdk.getInstance().getGame(), new SdkInitCallback() {
            @Override
            public void callback(Object result) {
                called[0] = true;
            }
        }, true, true);
        assertTrue(called[0]);
        assertEquals(uuid, RenveviaSdk.getInstance().getDeviceUUID());
        assertTrue(RenveviaSdk.getInstance().isSandbox());
        assertTrue(RenveviaSdk.getInstance().isPromotion());
    }

    @Test
    public void loginPageHandsTheUserToTheGame() throws Exception {
        LoginActivity login = openLogin(TestHost.startGame(false));
        WebView webView = TestHost.webView(login.getWindow());
        // With startGame(false) the page under account_ts is loaded, while the sandbox test
        // expects account_ts_test.
        assertEquals(TestHost.SERVER + "/account_ts/index.html", shadowOf(webView).getLastLoadedUrl());

        LoginJsInterface page = TestHost.bridge(webView);
        JSONObject info = new JSONObject(page.getInfo());
        assertEquals(7, info.getInt("cpId"));
        assertEquals(42, info.getInt("gameId"));
        assertEquals("Tianshu", info.getString("gameName"));
        assertEquals(page.getDeviceUUID(), info.getString("deviceUUID"));
        assertEquals(RenveviaSdk.getVersion(), page.getVersion());
        // The bridge reports promotion as the text false, so page scripts compare strings.
        assertEquals("false", page.isPromotion());

        // The page returns the user as a query-style string: sid, gameUserId and create fill
        // GameUserInfo, create=true gives isCreate, and delivering the user finishes the login
        // screen.
        page.setGameUserInfo("sid=s-1&gameUserId=u-9&create=true");
        assertEquals("u-9", results.get(0).getGameUserId());
        assertEquals("s-1", results.get(0).getSid());
        assertTrue(results.get(0).isCreate());
        assertTrue(login.isFinishing());
    }

    @Test
    public void backKeyLeavesLoginWithNoUser() {
        LoginActivity login = openLogin(TestHost.startGame(false));
        // Back gives exactly one callback, with a null user, so a game must treat null as a login
        // that was left.
        TestHost.pressBack(login);
        assertEquals(1, results.size());
        assertNull(results.get(0));
        assertTrue(login.isFinishing());
    }

    @Test
    public void sandboxLoginPageAlertsAndBlankLinks() {
        // Passing true starts the game in sandbox mode, which moves the login page to
        // account_ts_test.
        Activity game = TestHost.startGame(true);
        LoginActivity login = openLogin(game);
        WebView webView = TestHost.webView(login.getWindow());
        assertEquals(TestHost.SERVER + "/account_ts_test/index.html", shadowOf(webView).getLastLoadedUrl());

        // A JavaScript alert becomes a native AlertDialog with the alert text; this path runs even
        // with a null result argument.
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, "", "wrong password", null);
        assertEquals("wrong password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // A link on the SDK's own server that carries target=_blank still goes out as an
        // ACTION_VIEW intent instead of loading in the WebView.
        String link = TestHost.SERVER + "/help.html?target=_blank";
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(link, browser.getDataString());

        // A host outside the server is also sent out; only a plain server page stays in place, as
        // shown by no started activity and the URL loaded in the WebView.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://example.org/a.html");
        assertEquals("http://example.org/a.html", shadowOf(login).getNextStartedActivity().getDataString());
        String own = TestHost.SERVER + "/account_ts_test/reg.html";
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, own);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(own, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void defaultServerIsHttpsAndSdkStartsScreensFromItsContext() {
        Activity game = TestHost.startGame(false);
        // With the renvevia_sdk_server meta-data cleared, getServerRoot falls back to a default,
        // which must begin with https.
        TestHost.setMetaData(game, "renvevia_sdk_server", null);
        assertTrue(RenveviaSdk.getInstance().getServerRoot(game).startsWith("https://"));

        // startActivity takes no context, yet the intent turns up on the game's Application, so
        // the SDK starts it from a context it keeps; extras on the given intent are passed on.
        RenveviaSdk.getInstance().startActivity(LoginActivity.class, new Intent().putExtra("k", "v"));
        Intent started = shadowOf(game.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("v", started.getStringExtra("k"));
    }

    @Test
    public void loginHistoryIsLatestFirstAndSurvivesRestart() throws Exception {
        Activity game = TestHost.startGame(false);
        LoginJsInterface page = TestHost.bridge(TestHost.webView(openLogin(game).getWindow()));
        // Saving anna, bert, then anna again gives two entries: a repeated name replaces its old
        // entry with the newest password and moves to the front.
        page.saveLoginHistory("anna", "pw1");
        page.saveLoginHistory("bert", "pw2");
        page.saveLoginHistory("anna", "pw3");
        // The exact string fixes the order anna(pw3) then bert(pw2) and also the key order, name
        // before password.
        String expected = "[{\"name\":\"anna\",\"password\":\"pw3\"},{\"name\":\"bert\",\"password\":\"pw2\"}]";
        assertEquals(expected, page.getLoginHistory());

        // A second init, with a null callback and no flags, must leave the stored history intact
        // when the old bridge reads it again.
        RenveviaSdk.getInstance().init(game, RenveviaSdk.getInstance().getGame(), null);
        assertEquals(expected, page.getLoginHistory());
    }
}
