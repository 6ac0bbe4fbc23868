/*
 * Runs PnoteUtil under Robolectric against a PushApiServer. Before each test a new server is
 * started with one app and its secret, and PnoteUtil is pointed at it. Each test then calls the
 * library the way Unity would and checks two things: the fields the server received for each API,
 * and the messages logged under the Unity tag. Tests poll with await until the expected requests
 * arrive or isRegisting clears, and only then assert. Remote and local pushes are checked through
 * Robolectric's shadows of NotificationManager and AlarmManager.
 */
package com.calvotor.pnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import pushapi.PushApiServer;

/** The push library as Unity calls it, against the local push API server. */
@RunWith(RobolectricTestRunner.class)
public class PnoteUtilTest {
    /**
     * setUp registers APP with SECRET on the server; calls signed with any other secret are
     * refused.
     */
    private static final String APP = "app1", SECRET = "s3cret";
    /**
     * Extra keys under which the launch payload and the message id travel in the intents that open
     * PnoteUnityActivity.
     */
    private static final String LAUNCH = "com.calvotor.pnote.launch", MID = "com.calvotor.pnote.mid";

    private PushApiServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    @Before
    public void setUp() throws Exception {
        // A new server for each test keeps the received and refused records of one test out of the
        // next.
        server = new PushApiServer(0).addApp(APP, SECRET);
        server.start();
        PnoteUtil.setBaseURL(server.getBaseURL());
        // Turns notification hiding off, which the FCM test turns on, so every test starts with
        // notifications shown.
        PnoteUtil.hideNotification(false);
        // Clearing the log makes unity() return only this test's messages.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Collects the messages sent to Unity from the log lines tagged Unity, in the order they were
     * written.
     */
    static List<String> unity() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Checks every 20 ms and fails with "timed out" once 10 seconds pass without done returning
     * true.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /**
     * Returns the single request to api that matches which, and fails if none matches or a second
     * one does, so each check pins down exactly one call.
     */
    private Map<String, String> one(String api, Predicate<Map<String, String>> which) {
        Map<String, String> found = null;
        for (Map<String, String> fields : server.received(api)) {
            if (which.test(fields)) {
                assertNull("twice: " + fields, found);
                found = fields;
            }
        }
        assertTrue(api + " not received", found != null);
        return found;
    }

    /**
     * setup() takes the activity through create, start and resume with the given intent before the
     * test makes any PnoteUtil call.
     */
    private ActivityController<PnoteUnityActivity> open(Intent intent) {
        return Robolectric.buildActivity(PnoteUnityActivity.class, intent).setup();
    }

    /**
     * Waits for both the request and the end of registration, so that later calls run with a
     * registered device.
     */
    private void registered() throws InterruptedException {
        PnoteUtil.registDevice("tok", APP, SECRET, "g1", null);
        await(() -> server.received("device/regist").size() == 1 && !PnoteUtil.isRegisting);
    }

    @Test
    public void requestDeviceTokenSendsTokenToUnity() {
        PnoteUtil.requestDeviceToken();
        assertEquals(List.of("Pnote.OnDeviceTokenReceived(" + FirebaseInstanceId.getInstance().getToken() + ")"), unity());
    }

    @Test
    public void registDeviceIsRecordedAnsweredCountsStoredMidOnceAndRefusesWrongSecret() throws Exception {
        // The opening intent carries mid m2, which registration is expected to report to
        // message/counter exactly once.
        open(new Intent().putExtra(MID, "m2"));
        PnoteUtil.registDevice("tok", APP, SECRET, "g1", "n1");
        PnoteUtil.registDevice("tok2", APP, SECRET, "g2", null); // refused: the first still runs
        // Waiting on message/counter as well as isRegisting covers the whole registration,
        // including the report of the stored mid.
        await(() -> server.received("message/counter").size() == 1 && !PnoteUtil.isRegisting);

        Map<String, String> device = one("device/regist", f -> true);
        assertEquals(FirebaseInstanceId.getInstance().getId(), device.get("device_id"));
        assertEquals("tok", device.get("device_token"));
        assertEquals("g1", device.get("guid"));
        assertEquals("n1", device.get("noah_id"));
        assertEquals("1.0.0", device.get("app_version"));
        assertTrue(unity().stream().anyMatch(m -> m.startsWith("Pnote.OnDeviceTokenRegistered({")
                && m.contains("\"device_token\":\"tok\"") && m.contains("\"result\":\"ok\"")));
        assertEquals("m2", server.received("message/counter").get(0).get("mid"));

        // With a wrong secret the server refuses the signature, and Unity gets the error message
        // followed by a null registration result.
        PnoteUtil.registDevice("tok", APP, "wrong", null, null);
        await(() -> server.refused() == 1 && !PnoteUtil.isRegisting);
        assertTrue(unity().contains("Pnote.OnPnoteDebugMessage({\"result\":\"error\",\"message\":\"invalid signature\"})"));
        assertTrue(unity().contains("Pnote.OnDeviceTokenRegistered(null)"));
        // Both counts stay at one: the refused call is not recorded, and the stored mid is not
        // reported a second time.
        assertEquals(1, server.received("device/regist").size());
        assertEquals(1, server.received("message/counter").size());
    }

    @Test
    public void registDeviceWithoutAnActivityLeavesTheNextOneFree() throws Exception {
        // Clears the current activity; the test checks only that isRegisting clears, so the later
        // registration made with an activity is still sent.
        UnityPlayer.currentActivity = null;
        PnoteUtil.registDevice("tok", APP, SECRET, "g1", null);
        await(() -> !PnoteUtil.isRegisting);
        open(new Intent());
        PnoteUtil.registDevice("tok2", APP, SECRET, "g1", null);
        await(() -> server.received("device/regist").stream().anyMatch(f -> "tok2".equals(f.get("device_token"))));
    }

    @Test
    public void signingAndLanguageFollowTheirStandards() throws Exception {
        // This secret contains '+', '/' and '=', and the server must still accept the signature
        // made with it.
        server.addApp("app3", "ab+/c=");
        open(new Intent());
        Locale locale = Locale.getDefault();
        try {
            // Locale.SIMPLIFIED_CHINESE is zh_CN and TRADITIONAL_CHINESE is zh_TW, yet the server
            // must receive the script tags zh-Hans and zh-Hant.
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
            PnoteUtil.registDevice("tok", "app3", "ab+/c=", "g1", null);
            await(() -> server.received("device/regist").size() == 1 && !PnoteUtil.isRegisting);
            Locale.setDefault(Locale.TRADITIONAL_CHINESE);
            // In the message, spaces must become %20 and '*' must become %2A while '~' stays as it
            // is, as the assertion below shows.
            PnoteUtil.sendMessage("g1", "g2", "Try the *new* stage ~now", "x");
            await(() -> server.received("message/regist").size() == 1);
        } finally {
            // Restores the default locale so later tests run with it unchanged.
            Locale.setDefault(locale);
        }
        assertEquals(0, server.refused());
        assertEquals("zh-Hans", one("device/regist", f -> true).get("language"));
        Map<String, String> m = one("message/regist", f -> true);
        assertEquals("zh-Hant|Try%20the%20%2Anew%2A%20stage%20~now", m.get("language") + "|" + m.get("message"));
    }

    @Test
    public void apiCallsReachServerSignedWithTheirFields() throws Exception {
        open(new Intent());
        registered();
        String id = FirebaseInstanceId.getInstance().getId();
        // Each call below makes one server request: two to message/regist, one to message/counter,
        // three to tag/regist, then one each to notification/regist and notification/list.
        PnoteUtil.sendMessage("g1", "g1,g2", "hello world", "stage=1");
        PnoteUtil.sendMessageToNoahIds("g1", "n2", "hi", "stage=2");
        PnoteUtil.sendMessageCounter("m3");
        PnoteUtil.registTags("a,b", "g1");
        // An int array of 7 and -1 with an empty guid is expected to send tag1=7 and an empty
        // tag2, and to leave guid out.
        PnoteUtil.registTags("t", new int[] {7, -1}, "");
        PnoteUtil.registSingleTag(5, 3, "g1");
        // The empty title in the JSON is expected to be dropped, while the other fields, the
        // number n included, are sent as strings.
        PnoteUtil.registNotification("note", "2", "{\"send_at\":\"2030\",\"status\":\"waiting\",\"title\":\"\",\"n\":3}");
        await(() -> server.received("notification/regist").size() == 1);
        // range holds an empty end and an unknown key, and only start and page from it are
        // expected to reach notification/list.
        Map<String, String> range = new HashMap<>(Map.of("start", "2029", "end", "", "page", "1", "other", "x"));
        PnoteUtil.listNotification("send_at", "waiting", range);
        await(() -> server.received("message/regist").size() == 2 && server.received("message/counter").size() == 1
                && server.received("tag/regist").size() == 3 && server.received("notification/list").size() == 1);

        Map<String, String> m = one("message/regist", f -> f.containsKey("receiver_guids"));
        assertEquals("g1,g2|stage=1|hello%20world", m.get("receiver_guids") + "|" + m.get("launch") + "|" + m.get("message"));
        // Unity must receive the sent message text with this device as its only receiver.
        await(() -> unity().stream().anyMatch(s -> s.contains("\"message\":\"hello world\"") && s.contains("\"receivers\":[\"" + id + "\"]")));
        assertEquals("n2", one("message/regist", f -> f.containsKey("receiver_noahids")).get("receiver_noahids"));
        Map<String, String> c = one("message/counter", f -> true);
        // The counter request carries the mid given, os 2 and this device's id.
        assertEquals("m3|2|" + id, c.get("mid") + "|" + c.get("os") + "|" + c.get("device_id"));
        assertEquals("g1", one("tag/regist", f -> "a,b".equals(f.get("tags"))).get("guid"));
        Map<String, String> tags = one("tag/regist", f -> "t".equals(f.get("tags")));
        assertEquals("7||null", tags.get("tag1") + "|" + tags.get("tag2") + "|" + tags.get("guid"));
        assertEquals("5", one("tag/regist", f -> f.containsKey("tag3")).get("tag3"));
        Map<String, String> n = one("notification/regist", f -> true);
        assertEquals("note|2|2030|3|false", n.get("message") + "|" + n.get("send_os") + "|" + n.get("send_at")
                + "|" + n.get("n") + "|" + n.containsKey("title"));
        // The list result reaches Unity with a total of 1 and the send_at registered above.
        await(() -> unity().stream().anyMatch(s -> s.contains("\"total\":1") && s.contains("\"send_at\":\"2030\"")));
        Map<String, String> list = one("notification/list", f -> true);
        assertEquals("send_at|waiting|2029|1|false|false", list.get("by") + "|" + list.get("status") + "|"
                + list.get("start") + "|" + list.get("page") + "|" + list.containsKey("end") + "|" + list.containsKey("other"));
        assertEquals(0, server.refused());

        // Unregistering must send this device's id to device/unregist.
        PnoteUtil.unregistDevice();
        await(() -> server.received("device/unregist").size() == 1);
        assertEquals(id, server.received("device/unregist").get(0).get("device_id"));
    }

    @Test
    public void fcmMessagePostsNotificationThatOpensLaunchActivity() {
        // setupService creates the listener service and runs its onCreate before any message is
        // passed in.
        PnoteFcmListenerService service = Robolectric.setupService(PnoteFcmListenerService.class);
        Map<String, String> data = Map.of("alert", "Hello", "badge", "3", "title", "News", "big-content-title", "Big",
                "big-text", "Long text", "summary-text", "Sum", "launch", "stage=4", "mid", "m4");
        service.onMessageReceived(new RemoteMessage(data));

        // The remote push is expected under notification id 0, with its title, text, big-text
        // fields and badge number taken from the data map.
        Notification n = shadowOf(notifications).getNotification(0);
        assertEquals("News", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Big", n.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
        assertEquals("Long text", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(3, n.number);
        // The content intent must open PnoteUnityActivity with the launch payload and the mid as
        // extras.
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(PnoteUnityActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("stage=4|m4", opens.getStringExtra(LAUNCH) + "|" + opens.getStringExtra(MID));

        notifications.cancelAll();
        // A message with only a mid posts nothing, and once hideNotification(true) is set the full
        // message posts nothing either, so the count stays at zero after cancelAll.
        service.onMessageReceived(new RemoteMessage(Map.of("mid", "m5")));
        PnoteUtil.hideNotification(true);
        service.onMessageReceived(new RemoteMessage(data));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void localPushAlarmPostsItsNotificationAndUnregisterCancels() {
        open(new Intent());
        // The trigger time is set one minute ahead so the alarm is still pending when it is
        // checked.
        long at = System.currentTimeMillis() + 60000;
        PnoteUtil.registerLocalPush(7, "Early", at, null, 1);
        // registered again under its id, the push shows the new message
        PnoteUtil.registerLocalPush(7, "Local", at, null, 2);
        // Push 8 is registered and then removed, so only push 7's alarm should remain.
        PnoteUtil.registerLocalPush(8, "Other", at + 1000, null, 0);
        PnoteUtil.unregisterLocalPush(8);

        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // One alarm remains: registering id 7 a second time replaced its alarm rather than adding
        // another, and the alarm for 8 was cancelled.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(at, alarm.getTriggerAtMs());
        // Firing the alarm sends its broadcast, and idling the main looper lets that broadcast be
        // recorded before it is read.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // The alarm's broadcast, as the system hands it to the receiver.
        List<Intent> fired = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(1, fired.size());
        // The receiver is called directly with that broadcast; it must post under push id 7 with
        // the newer message and post nothing else.
        new PnoteLocalPushReceiver().onReceive(context, fired.get(0));
        Notification n = shadowOf(notifications).getNotification(7);
        assertEquals("Local", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void openedNotificationGoesToUnityWithLaunchAndMid() {
        // Opening with both extras reports them to Unity before the token message and stores the
        // mid in preferences.
        ActivityController<PnoteUnityActivity> activity = open(new Intent().putExtra(LAUNCH, "stage=6").putExtra(MID, "m6"));
        String token = "Pnote.OnDeviceTokenReceived(" + FirebaseInstanceId.getInstance().getToken() + ")";
        assertEquals(List.of("Pnote.OnRemoteNotificationReceived({\"launch\":\"stage=6\",\"mid\":\"m6\"})", token), unity());
        assertEquals("m6", context.getSharedPreferences("com.calvotor.pnote.pref", 0).getString("mid", null));

        ShadowLog.clear();
        // A new intent with launch but no mid is not reported; one with only a mid is, and launch
        // is then left out of the JSON.
        activity.newIntent(new Intent().putExtra(LAUNCH, "no mid"));
        assertFalse(unity().stream().anyMatch(m -> m.contains("OnRemoteNotificationReceived")));
        activity.newIntent(new Intent().putExtra(MID, "m7"));
        assertEquals(List.of("Pnote.OnRemoteNotificationReceived({\"mid\":\"m7\"})", token), unity());
    }
}
