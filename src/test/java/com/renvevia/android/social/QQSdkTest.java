/*
 * Checks the QQ helpers under Robolectric. Joining a group shows the URL in an alert dialog whose
 * positive button closes it. Sharing unpacks a Tencent script file, logs each request's fields
 * under the Tencent tag, and reports each finished share under the QQSdkCallback tag.
 */
package com.renvevia.android.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import com.renvevia.TestHost;
import com.tencent.jsutil.JsConfig;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class QQSdkTest {

    @Test
    public void joinQQGroupShowsThePageWithAWayBack() {
        TestHost.startGame(false);
        String url = TestHost.SERVER + "/qqgroup?key=abc";
        QQSdk.joinQQGroup(url);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog's custom view must be the WebView that loaded the group URL unchanged.
        WebView webView = (WebView) shadowOf(dialog).getView();
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // The positive button's label is compared literally, so changing that text breaks this
        // test.
        assertEquals("返回游戏", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs the main looper so that the dismissal from the click completes before
        // isShowing is checked.
        TestHost.idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void shareUnpacksTencentJsOnceAndReportsTheEnd() throws Exception {
        Activity game = TestHost.startGame(false);
        // The app id is stored with a "tencent" prefix, and the Tencent log further down expects
        // createInstance to receive it without that prefix.
        TestHost.setMetaData(game, "qq_connect_app_id", "tencent1104123");
        QQSdk.share("Title", "Summary", "http://127.0.0.1/go", "http://127.0.0.1/i.png");
        // Sharing finishes asynchronously; waitFor keeps running the main looper while it polls,
        // for up to 5 seconds, until exactly one report is logged.
        assertTrue(TestHost.waitFor(() -> ShadowLog.getLogsForTag("QQSdkCallback").size() == 1, 5000));
        // After the first share, the unpacked script must exist as a regular file at the path
        // JsConfig reports.
        assertTrue(new File(JsConfig.getInstance(game).getTencentFilePath()).isFile());

        // The second share has an empty image URL, so its logged request must leave imageUrl out.
        QQSdk.share("T2", "S2", "http://127.0.0.1/go2", "");
        assertTrue(TestHost.waitFor(() -> ShadowLog.getLogsForTag("QQSdkCallback").size() == 2, 5000));

        List<ShadowLog.LogItem> tencent = ShadowLog.getLogsForTag("Tencent");
        assertEquals("createInstance appId=1104123", tencent.get(0).msg);
        String first = tencent.get(1).msg;
        // The first request must carry req_type=1, the given title, summary, target URL and image
        // URL, and an appName key even if its value is empty.
        assertTrue(first, first.contains("req_type=1") && first.contains("title=Title")
                && first.contains("summary=Summary") && first.contains("targetUrl=http://127.0.0.1/go")
                && first.contains("imageUrl=http://127.0.0.1/i.png") && first.contains("appName="));
        // Three Tencent lines in total mean one createInstance followed by one line per share,
        // with no second createInstance for the second share.
        assertEquals(3, tencent.size());
        assertFalse(tencent.get(2).msg.contains("imageUrl"));
        // The second report uses the same JSON envelope as the login messages, with callbackType
        // onFinishShare.
        assertTrue(ShadowLog.getLogsForTag("QQSdkCallback").get(1).msg.contains("\"callbackType\":\"onFinishShare\""));
    }
}
