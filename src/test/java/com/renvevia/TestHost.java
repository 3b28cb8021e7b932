package com.renvevia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import com.renvevia.sdk.RenveviaSdk;
import com.renvevia.sdk.vo.GameInfo;
import com.unity3d.player.UnityPlayer;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The game's side of the tests: its running activity, its settings and the SDK's screens. */
public final class TestHost {

    public static final String SERVER = "http://127.0.0.1:8089";

    /** A running game activity, Unity's current one, with the SDK set up against SERVER. */
    public static Activity startGame(boolean sandbox) {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        setMetaData(game, "renvevia_sdk_server", SERVER);
        UnityPlayer.currentActivity = game;
        GameInfo info = new GameInfo();
        info.setCpId(7);
        info.setGameId(42);
        info.setGameName("Tianshu");
        RenveviaSdk.getInstance().init(game, info, null, sandbox, false);
        return game;
    }

    public static void setMetaData(Context context, String key, String value) {
        ApplicationInfo ai = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
        if (ai.metaData == null) {
            ai.metaData = new Bundle();
        }
        ai.metaData.putString(key, value);
    }

    /** Starts the activity that the game started last, as Android would. */
    public static <T extends Activity> T startNext(Activity from, Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity());
        return controller.setup().get();
    }

    /** The WebView that fills a screen or dialog window. */
    public static WebView webView(Window window) {
        return (WebView) ((ViewGroup) window.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The page's bridge object on a WebView. */
    @SuppressWarnings("unchecked")
    public static <T> T bridge(WebView webView) {
        return (T) shadowOf(webView).getJavascriptInterface("renveviaSdk");
    }

    public static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Runs the main looper until the condition holds, for at most timeoutMillis. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.nanoTime() + timeoutMillis * 1000000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            Thread.sleep(10);
            idle();
        }
        return true;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The messages that Unity got, as the Unity stand-in logs them. */
    public static String unityMessages() {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            sb.append(item.msg).append('\n');
        }
        return sb.toString();
    }

    private TestHost() {
    }
}
