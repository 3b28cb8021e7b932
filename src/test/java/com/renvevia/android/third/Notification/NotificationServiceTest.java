/*
 * Tests the notification service against a local HTTP server that returns whatever JSON the config
 * field holds at request time. Each test seeds the packNameFile preferences with a game package,
 * the config URL and a game activity name. The tests then drive the boot receiver, the service and
 * the click and cancel broadcasts as Android would. Private service fields are read by reflection,
 * and because the config is fetched off the test thread, results are polled with waitFor or given
 * a fixed sleep.
 */
package com.renvevia.android.third.Notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.renvevia.TestHost;
import com.renvevia.android.third.Notification.Service.BackgroundService;
import com.renvevia.android.third.Notification.Service.ServiceBroadcastReceiver;
import com.renvevia.android.third.Notification.utils.JsonExpress;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    private HttpServer server;
    /**
     * volatile because the server's handler thread reads it while the test thread replaces it
     * between fetches.
     */
    private volatile String config;
    private String url;
    private Application app;

    @Before
    public void serveConfig() throws Exception {
        // Port 0 lets the system choose a free port; url is then built from the port actually
        // bound, so tests never clash on a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/notify.json", exchange -> {
            // config must be set before the service fetches; the body length is the UTF-8 byte
            // count, which differs from the character count for non-ASCII text.
            byte[] body = config.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/notify.json";
        app = RuntimeEnvironment.getApplication();
        // These three keys are the settings that the receiver and the service are expected to read
        // from the packNameFile preferences.
        prefs("PackageName", "com.example.game");
        prefs("NotifyUrl", url);
        prefs("GameActivityName", "com.example.game.GameActivity");
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    private void prefs(String key, String value) {
        app.getSharedPreferences("packNameFile", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /**
     * Builds one fixed-content entry; for example, fixed(2, "3:00", "a") gives
     * {"ableUse":true,"typeId":2,"conditions":"3:00","subjects":"a","bodys":"Come back"}. Values
     * are inserted unescaped, so they must not contain quotes.
     */
    private static String fixed(int typeId, String conditions, String subject) {
        return "{\"ableUse\":true,\"typeId\":" + typeId + ",\"conditions\":\"" + conditions
                + "\",\"subjects\":\"" + subject + "\",\"bodys\":\"Come back\"}";
    }

    /**
     * Only fields declared on the object's own class are found, not inherited ones; setAccessible
     * allows reading private fields.
     */
    private static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** Boots the device: the receiver starts the service, as Android would. */
    private BackgroundService boot() {
        // The boot action goes straight to the receiver; Robolectric records the startService
        // intent instead of running it, so the service is built from that intent.
        new ServiceBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
        ServiceController<BackgroundService> controller = Robolectric.buildService(BackgroundService.class, started);
        // Runs onCreate and then one onStartCommand with flags 0 and startId 1, which is what
        // triggers the first config fetch.
        return controller.create().startCommand(0, 1).get();
    }

    @Test
    public void bootedServiceShowsTheConfiguredNotificationAndItsClickOpensTheGame() throws Exception {
        StringBuilder entries = new StringBuilder();
        Calendar at = Calendar.getInstance();
        for (int i = 1; i <= 3; i++) {
            at.add(Calendar.MINUTE, 1);
            // Times are H:M without zero padding: at 9:04 the three entries are 9:5, 9:6 and 9:7,
            // and at 23:59 the first wraps to 0:0.
            String time = at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE);
            entries.append(i > 1 ? "," : "").append(fixed(2, time, "At " + time));
        }
        config = "{\"loopTimes\":[],\"loopContentList\":[],\"fixedContentsList\":[" + entries + "]}";
        BackgroundService service = boot();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first entry is due within about a minute, so 150 seconds leaves room for the service
        // to reach its check and post the notification.
        assertTrue(TestHost.waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty(), 150000));
        Notification note = shadowOf(manager).getAllNotifications().get(0);
        String title = String.valueOf(note.extras.getCharSequence(Notification.EXTRA_TITLE));
        // The title must be one of the three "At H:M" subjects; indexOf is above 0 because each
        // subject sits after other text in the JSON.
        assertTrue(title, title.startsWith("At ") && entries.indexOf(title) > 0);
        assertEquals("Come back", String.valueOf(note.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // Dismissing must broadcast notification_canceled, and clicking must send
        // notification_clicked to ServiceBroadcastReceiver rather than open the game directly.
        assertEquals("notification_canceled", shadowOf(note.deleteIntent).getSavedIntent().getAction());
        Intent click = shadowOf(note.contentIntent).getSavedIntent();
        assertEquals("notification_clicked", click.getAction());
        assertEquals(ServiceBroadcastReceiver.class.getName(), click.getComponent().getClassName());
        // The service marks its notification as shown; the click path further down must clear this
        // flag again.
        assertTrue((Boolean) field(service, "isExistTianSuNotifi"));

        // send fires the click broadcast, and idle delivers it so that the receiver starts the
        // configured game activity.
        note.contentIntent.send();
        TestHost.idle();
        Intent game = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.game.GameActivity", game.getComponent().getClassName());
        assertFalse((Boolean) field(service, "isExistTianSuNotifi"));
    }

    @Test
    public void partialOrFailedConfigKeepsTheListsItHad() throws Exception {
        // The first config holds one loop entry and two fixed entries, with typeId 2 and typeId 4,
        // and each is expected to land in its own list.
        config = "{\"loopTimes\":[{\"triggerTimes\":30,\"remindTimes\":60}],\"loopContentList\":[],"
                + "\"fixedContentsList\":[" + fixed(2, "3:00", "a") + "," + fixed(4, "6;21:30", "b") + "]}";
        BackgroundService service = boot();
        // The list object is fetched once, so the later size checks rely on the service changing
        // this same list in place.
        List<?> list2 = (List<?>) field(service, "notifyInfoList2");
        assertTrue(TestHost.waitFor(() -> list2.size() == 1, 5000));

        // The second config has no fixedContentsList: the loop times must change to 5 while both
        // fixed lists keep their one earlier entry.
        config = "{\"loopTimes\":[{\"triggerTimes\":5,\"remindTimes\":10}],\"loopContentList\":[]}";
        // A new start command makes the service fetch the config again from the same URL.
        service.onStartCommand(new Intent(), 0, 2);
        // Any reflection failure while polling counts as not yet updated.
        assertTrue(TestHost.waitFor(() -> {
            try {
                return ((JSONArray) field(service, "loopTimeList")).toString().contains("\"triggerTimes\":5");
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        assertEquals(1, list2.size());
        assertEquals(1, ((List<?>) field(service, "notifyInfoList4")).size());

        // Port 1 on localhost normally refuses connections, so the next fetch fails.
        prefs("NotifyUrl", "http://127.0.0.1:1/notify.json");
        service.onStartCommand(new Intent(), 0, 3);
        // A failed fetch changes nothing to wait for, so a fixed one-second sleep gives it time to
        // finish before checking that neither the lists nor the loop times were cleared.
        Thread.sleep(1000);
        assertEquals(1, list2.size());
        assertTrue(field(service, "loopTimeList").toString().contains("\"triggerTimes\":5"));
    }

    @Test
    public void jsonExpressReadsTheThreeListsOrNothing() {
        config = "{\"loopTimes\":[1],\"loopContentList\":[2,3],\"fixedContentsList\":[]}";
        // When all three keys are present, getInfo returns each array under its own key with its
        // length intact.
        HashMap<String, Object> info = JsonExpress.getInfo(url);
        assertEquals(1, ((JSONArray) info.get("loopTimes")).length());
        assertEquals(2, ((JSONArray) info.get("loopContentList")).length());
        assertEquals(0, ((JSONArray) info.get("fixedContentsList")).length());

        config = "{\"message\":\"none\"}";
        // Without those keys the result is an empty map, not null, as isEmpty proves.
        assertTrue(JsonExpress.getInfo(url).isEmpty());
    }

    @Test
    public void clickOpensTheNamedGameActivityAndCancelIsRelayed() {
        ServiceBroadcastReceiver receiver = new ServiceBroadcastReceiver();
        receiver.onReceive(app, new Intent("notification_clicked"));
        List<Intent> relayed = shadowOf(app).getBroadcastIntents();
        // A click is first relayed as an existNotifiClick broadcast, and then the game opens.
        assertEquals("existNotifiClick", relayed.get(relayed.size() - 1).getAction());
        Intent game = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.game", game.getComponent().getPackageName());
        assertEquals("com.example.game.GameActivity", game.getComponent().getClassName());
        // With no running tasks, the activity named in preferences is launched in the stored
        // package with ACTION_MAIN.
        assertEquals(Intent.ACTION_MAIN, game.getAction());

        new ServiceBroadcastReceiver().onReceive(app, new Intent("notification_canceled"));
        relayed = shadowOf(app).getBroadcastIntents();
        assertEquals("existNotifiCalcel", relayed.get(relayed.size() - 1).getAction());

        // When a running task's top activity is in the game package, a click must reopen that top
        // activity, StoreActivity, instead of the configured GameActivity.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName("com.example.launcher", "com.example.launcher.Home");
        task.topActivity = new ComponentName("com.example.game", "com.example.game.StoreActivity");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        new ServiceBroadcastReceiver().onReceive(app, new Intent("notification_clicked"));
        assertEquals("com.example.game.StoreActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // With no tasks and an empty activity name, a click must start nothing at all.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
        prefs("GameActivityName", "");
        new ServiceBroadcastReceiver().onReceive(app, new Intent("notification_clicked"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
