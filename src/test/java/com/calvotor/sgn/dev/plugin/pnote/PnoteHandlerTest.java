/*
 * Tests the push-notification plug-in against a local PushApiServer that records each post by
 * path. setUp resets the singletons, registers one app and secret on the server and writes the app
 * id, secret, base URL and sender id into PnoteDefinition. The tests cover device registration at
 * launch and on demand, token refresh through the registration service, and notifications posted
 * by the GCM listener and the broadcast receiver. Posts arrive from other threads, so await polls
 * until the server has them.
 */
package com.calvotor.sgn.dev.plugin.pnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;

import com.calvotor.sgn.dev.plugin.FrameworkHook;
import com.calvotor.sgn.dev.plugin.pref.PnoteDefinition;
import com.calvotor.sgn.heaven.HeavenAppActivity;
import com.google.android.gms.iid.InstanceID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import pushapi.PushApiServer;

/** The GCM plug-in as HeavenAppActivity joins it, against the local push API server. */
@RunWith(RobolectricTestRunner.class)
public class PnoteHandlerTest {
	/**
	 * APP and SECRET must match the server's addApp entry, or signed posts are refused; SENDER is
	 * also used to look up the expected token.
	 */
	private static final String APP = "app2", SECRET = "k3y", SENDER = "1234";

	private PushApiServer server;
	private final Context context = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

	@Before
	public void setUp() throws Exception {
		FrameworkHook.Destroy();
		PnoteHandler.Destroy();
		server = new PushApiServer(0).addApp(APP, SECRET);
		server.start();
		PnoteDefinition.setAappid(APP);
		PnoteDefinition.setSecretkey(SECRET);
		PnoteDefinition.setBaseurl(server.getBaseURL());
		PnoteDefinition.setSenderid(SENDER);
	}

	@After
	public void tearDown() {
		server.stop();
		PnoteHandler.Destroy();
		FrameworkHook.Destroy();
		// Clears the registration listener so a test that sets one does not leak it into the next.
		RegistrationIntentService.setRegistFinished(null);
	}

	/**
	 * Checks the condition before the deadline, sleeping 20 ms between tries, and fails once 10 s
	 * have passed.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	private String token() throws Exception {
		// Reads the token for SENDER, so the test can compare it with the device_token that was
		// posted.
		return InstanceID.getInstance(context).getToken(SENDER, "GCM", null);
	}

	@Test
	public void startRegistersAndCountsOpenedMidOnce() throws Exception {
		// A launch intent carrying a mid is what makes the plug-in post to message/counter.
		Intent opened = new Intent().putExtra("launch", "stage=7").putExtra("mid", "m7");
		Robolectric.buildActivity(HeavenAppActivity.class, opened).setup();
		await(() -> server.received("message/counter").size() == 1);
		Map<String, String> device = server.received("device/regist").get(0);
		assertEquals(token(), device.get("device_token"));
		assertEquals(APP, device.get("app_id"));
		assertEquals("m7", server.received("message/counter").get(0).get("mid"));
		// Waits 300 ms more so any duplicate post would have arrived before the counts are
		// checked.
		Thread.sleep(300);
		assertEquals(1, server.received("device/regist").size());
		assertEquals(1, server.received("message/counter").size());

		// The Play-services request code is the plug-in's; others go on to the activity.
		assertTrue(FrameworkHook.Instance().handleActivityResult(9000, Activity.RESULT_OK, null));
		assertFalse(FrameworkHook.Instance().handleActivityResult(1, Activity.RESULT_OK, null));
	}

	@Test
	public void emptySenderSkipsUntilDeviceRegistSendsTheStoredIds() throws Exception {
		PnoteDefinition.setSenderid("");
		PnoteDefinition.setAappid("");
		PnoteDefinition.setSecretkey("");
		HeavenAppActivity activity = Robolectric.buildActivity(HeavenAppActivity.class).setup().get();
		PnoteHandler handler = PnoteHandler.Instance();
		// With an empty sender id, registration is skipped and returns false.
		assertFalse(handler.register(handler.new RegisterContext(9000)));
		// The GUID and Noah id are only stored here; they are sent with the later deviceRegist
		// post.
		handler.RegisterGUID("g7");
		handler.RegisterNoahID("n7");

		// Unity sets the definition's values after start; the post signs with them.
		PnoteDefinition.setAappid(APP);
		PnoteDefinition.setSecretkey(SECRET);
		PnoteDefinition.setSenderid(SENDER);
		// The definition's values are read when the post is made, not when the activity started.
		activity.deviceRegist();
		await(() -> server.received("device/regist").size() == 1);
		Map<String, String> device = server.received("device/regist").get(0);
		assertEquals(token() + "|g7|n7", device.get("device_token") + "|" + device.get("guid") + "|" + device.get("noah_id"));
	}

	@Test
	public void tokenRefreshRegistersAndTellsTheListener() throws Exception {
		// Clears the service's sender id, so the one used later can only come from the plug-in at
		// launch.
		RegistrationIntentService.setSenderID(null);
		// The plug-in hands the sender id on when the game starts.
		Robolectric.buildActivity(HeavenAppActivity.class).setup();
		await(() -> server.received("device/regist").size() == 1);
		AtomicReference<Boolean> told = new AtomicReference<>();
		// told keeps the last result the service reports.
		RegistrationIntentService.setRegistFinished(told::set);

		// onTokenRefresh only starts the registration service; the started intent is taken and
		// handled directly on this thread.
		Robolectric.setupService(MyInstanceIDListenerService.class).onTokenRefresh();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		RegistrationIntentService service = Robolectric.buildService(RegistrationIntentService.class, started).create().get();
		service.onHandleIntent(started);
		assertEquals(Boolean.TRUE, told.get());
		assertEquals(token(), server.received("device/regist").get(1).get("device_token"));

		// A wrong secret makes the server refuse the post: the listener gets false and the refusal
		// count becomes 1.
		PnoteDefinition.setSecretkey("wrong");
		service.onHandleIntent(started);
		assertEquals(Boolean.FALSE, told.get());
		assertEquals(1, server.refused());
	}

	@Test
	public void gcmListenerPostsNotificationOpeningCallbackActivity() {
		MyGcmListenerService service = Robolectric.setupService(MyGcmListenerService.class);
		Bundle push = new Bundle();
		push.putString("alert", "Hi");
		push.putString("launch", "stage=8");
		push.putString("mid", "m8");
		push.putString("big-content-title", "Big");
		push.putString("badge", "x");
		// The title is "Heaven" whatever the push carries, and the non-numeric badge does not stop
		// the notification.
		service.onMessageReceived(SENDER, push);

		// Notifications are read under id 0, so each new push replaces the one before.
		Notification n = shadowOf(notifications).getNotification(0);
		assertEquals("Heaven|Hi|Big", n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|"
				+ n.extras.getCharSequence(Notification.EXTRA_TEXT) + "|" + n.extras.getCharSequence(Notification.EXTRA_TITLE_BIG));
		Intent opens = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(HeavenAppActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals("stage=8|m8", opens.getStringExtra("launch") + "|" + opens.getStringExtra("mid"));

		Bundle silent = new Bundle();
		silent.putString("content-available", "1");
		// A silent push with content-available still posts a notification, under the same id,
		// whose text starts with a fixed phrase.
		service.onMessageReceived(SENDER, silent);
		n = shadowOf(notifications).getNotification(0);
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Receive Silent Noti at "));
	}

	@Test
	public void broadcastReceiverHandsPushToServiceUnderWakeLockAndNotifies() {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "Yo").putExtra("badge", "4").putExtra("mid", "m9");
		// Registered as the manifest does (Robolectric registers no manifest receivers here).
		context.registerReceiver(new GcmBroadcastReceiver(), new IntentFilter("com.google.android.c2dm.intent.RECEIVE"),
				Context.RECEIVER_EXPORTED);
		context.sendBroadcast(push);
		// Idling delivers the broadcast, so the service start, wake lock and notification can be
		// checked.
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// The wake lock stays held until GCMIntentService has handled the intent.
		assertTrue(lock.isHeld());
		Notification n = shadowOf(notifications).getNotification(0);
		// The badge "4" becomes the notification's number.
		assertEquals("Yo|4", n.extras.getCharSequence(Notification.EXTRA_TEXT) + "|" + n.number);
		assertEquals("m9", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("mid"));

		Robolectric.buildService(GCMIntentService.class, started).create().get().onHandleIntent(started);
		assertFalse(lock.isHeld());

		// a badge that is not a number is left out, and the push is still shown
		context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "Again").putExtra("badge", "x"));
		shadowOf(Looper.getMainLooper()).idle();
		n = shadowOf(notifications).getNotification(0);
		// The badge "x" is not a number, so the number stays 0.
		assertEquals("Again|0", n.extras.getCharSequence(Notification.EXTRA_TEXT) + "|" + n.number);
	}
}
