/*
 * Tests HeavenAppActivity as the host of the plug-ins. A Recorder registered on FrameworkHook logs
 * each lifecycle call, intent and activity result the activity hands on. It also sets whether
 * results are claimed. Other tests check that debug logging is gated by DebugLogDefinition and
 * that AtomHandler stores custom-scheme URLs from incoming intents in shared preferences. A last
 * test checks that a second launch in the same process gets new plug-ins. destroyPlugins is shared
 * with UnityHelpersTest.
 */
package com.calvotor.sgn.heaven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.calvotor.sgn.dev.plugin.CallbackHandleActivityResult;
import com.calvotor.sgn.dev.plugin.CallbackHandleIntent;
import com.calvotor.sgn.dev.plugin.CallbackOnCreate;
import com.calvotor.sgn.dev.plugin.CallbackOnPause;
import com.calvotor.sgn.dev.plugin.CallbackOnResume;
import com.calvotor.sgn.dev.plugin.DefinitionFactoryInterface;
import com.calvotor.sgn.dev.plugin.FrameworkHook;
import com.calvotor.sgn.dev.plugin.application.ActivityStarter;
import com.calvotor.sgn.dev.plugin.application.BundleVersion;
import com.calvotor.sgn.dev.plugin.atom.AtomHandler;
import com.calvotor.sgn.dev.plugin.debug.DebugLog;
import com.calvotor.sgn.dev.plugin.iap.InAppPurchase;
import com.calvotor.sgn.dev.plugin.pnote.PnoteHandler;
import com.calvotor.sgn.dev.plugin.pref.AtomDefinition;
import com.calvotor.sgn.dev.plugin.pref.DebugLogDefinition;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HeavenAppActivityTest {

	/** Plug-ins are process-wide singletons; each test starts a new process's worth of them. */
	static void destroyPlugins() {
		FrameworkHook.Destroy();
		InAppPurchase.Destroy();
		AtomHandler.Destroy();
		BundleVersion.Destroy();
		PnoteHandler.Destroy();
		ActivityStarter.Destroy();
	}

	@Before
	public void setUp() {
		destroyPlugins();
	}

	@After
	public void tearDown() {
		destroyPlugins();
		// Turns debug logging back off so later tests start quiet.
		DebugLogDefinition.setDebug(false);
	}

	/**
	 * Each callback appends one event string; handleActivityResult returns claim, so a test
	 * decides whether results pass on.
	 */
	static class Recorder implements CallbackOnCreate, CallbackOnResume, CallbackOnPause, CallbackHandleIntent,
			CallbackHandleActivityResult {
		List<String> events = new ArrayList<String>();
		boolean claim;

		public void onCreate(Activity activity, DefinitionFactoryInterface definitionFactory) { events.add("create"); }
		public void onResume() { events.add("resume"); }
		public void onPause() { events.add("pause"); }
		public void handleIntent(Intent intent) { events.add("intent:" + intent.getStringExtra("k")); }
		public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
			events.add("result:" + requestCode);
			return claim;
		}
	}

	@Test
	public void startFansTheLifecycleOutToPlugins() {
		Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("k", "launch");
		ActivityController<HeavenAppActivity> controller = Robolectric.buildActivity(HeavenAppActivity.class, launch);
		Recorder recorder = new Recorder();
		// The callbacks are added before setup(), so the recorder sees onCreate.
		FrameworkHook.Instance().addCallbackOnCreate(recorder).addCallbackOnResume(recorder)
				.addCallbackOnPause(recorder).addCallbackHandleIntent(recorder).addCallbackHandleActivityResult(recorder);
		controller.setup();
		assertNotNull(InAppPurchase.Instance());
		assertNotNull(AtomHandler.Instance());
		// The package name is the one of the test build's manifest.
		assertEquals("com.galnetra.srwxomg", BundleVersion.Instance().getPackageName());

		// Android pauses an activity before it hands it a new intent.
		controller.pause().newIntent(new Intent().putExtra("k", "new")).resume();
		controller.pause().newIntent(new Intent(Intent.ACTION_VIEW));
		// Each resume hands on the launch intent again, so intent:launch follows both resumes; the
		// new intent is handed on once when it arrives; the extra-less VIEW intent adds no event.
		assertEquals("[create, resume, intent:launch, pause, intent:new, resume, intent:launch, pause]",
				recorder.events.toString());

		// The first plug-in that claims a result keeps it from the ones registered after it.
		Recorder last = new Recorder();
		// last is registered after recorder, so it is asked only when recorder does not claim.
		FrameworkHook.Instance().addCallbackHandleActivityResult(last);
		// Neither claims code 7, so the result is false and both see it; once recorder claims,
		// code 8 stops there, and last has only result:7.
		assertFalse(FrameworkHook.Instance().handleActivityResult(7, Activity.RESULT_OK, null));
		recorder.claim = true;
		assertTrue(FrameworkHook.Instance().handleActivityResult(8, Activity.RESULT_OK, null));
		assertEquals("[result:7]", last.events.toString());
		controller.destroy();
		// Destroying the activity clears the hook singleton.
		assertEquals(null, FrameworkHook.Instance());
	}

	@Test
	public void debugLogWritesOnlyWhenTheDefinitionSaysSo() {
		ShadowLog.clear();
		Robolectric.buildActivity(HeavenAppActivity.class).setup();
		// With debug off, starting the activity writes nothing under "UnityActivity".
		assertTrue(ShadowLog.getLogsForTag("UnityActivity").isEmpty());
		DebugLogDefinition.setDebug(true);
		DebugLog.d("UnityActivity", "on");
		assertEquals("on", ShadowLog.getLogsForTag("UnityActivity").get(0).msg);
	}

	private static Intent view(String url) {
		// Links opened from another app carry extras, and the activity hands on only such intents.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtra("from", "browser");
	}

	/**
	 * Fails if analyzeCustomScheme returns false; readiness comes later, so it polls 200 rounds of
	 * 10 ms, then reads "AtomScheme" from the preferences named after the package.
	 */
	private static String analyze() throws InterruptedException {
		AtomHandler atom = AtomHandler.Instance();
		assertTrue(atom.analyzeCustomScheme());
		for (int i = 0; i < 200 && !atom.isReady(); i++) {
			Thread.sleep(10);
		}
		assertTrue(atom.isReady());
		Context context = FrameworkHook.Instance().getActivity();
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString("AtomScheme", null);
	}

	@Test
	public void customSchemeUrlsAreStoredOnceEach() throws Exception {
		AtomDefinition.setCustomScheme("heaven");
		try {
			ActivityController<HeavenAppActivity> controller =
					Robolectric.buildActivity(HeavenAppActivity.class, view("heaven://gift?id=1")).setup();
			// A URL with another scheme is not stored.
			controller.pause().newIntent(view("other://gift?id=9")).resume();
			assertEquals("heaven://gift?id=1", analyze());

			controller.pause().newIntent(view("heaven://gift?id=2")).newIntent(view("heaven://gift?id=1")).resume();
			// The repeated id=1 is stored once; URLs keep the order they first came in and are
			// joined with ";".
			assertEquals("heaven://gift?id=1;heaven://gift?id=2", analyze());
			controller.pause();
			// Pausing clears the ready flag.
			assertFalse(AtomHandler.Instance().isReady());
		} finally {
			AtomDefinition.setCustomScheme("");
		}
	}

	@Test
	public void aRelaunchInTheSameProcessGetsFreshPlugins() throws Exception {
		AtomDefinition.setCustomScheme("heaven");
		try {
			// The first activity is destroyed before the second is built, so the hook and plug-ins
			// read below belong to the second.
			Robolectric.buildActivity(HeavenAppActivity.class).setup().destroy();
			// Android keeps the process after Back; the next launch builds a new activity and hook.
			HeavenAppActivity second =
					Robolectric.buildActivity(HeavenAppActivity.class, view("heaven://gift?id=3")).setup().get();
			assertEquals("heaven://gift?id=3", analyze());
			ActivityStarter.Instance().openURL("https://example.com/news");
			// openURL starts its VIEW intent from the second activity.
			assertEquals("https://example.com/news", shadowOf(second).getNextStartedActivity().getDataString());
		} finally {
			AtomDefinition.setCustomScheme("");
		}
	}
}
