/*
 * Tests the helpers Unity calls on a running HeavenAppActivity: bundle version data, opening URLs,
 * the clipboard, memory figures, the review dialog and UUID generation. setUp resets the plug-ins
 * through HeavenAppActivityTest.destroyPlugins, builds the activity and clears the log, so
 * messages to Unity can be read by index.
 */
package com.calvotor.sgn.heaven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Debug;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.calvotor.sgn.dev.plugin.application.ActivityStarter;
import com.calvotor.sgn.dev.plugin.application.BundleVersion;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The helpers Unity calls on the running HeavenAppActivity. */
@RunWith(RobolectricTestRunner.class)
public class UnityHelpersTest {
	private Activity activity;

	@Before
	public void setUp() {
		HeavenAppActivityTest.destroyPlugins();
		activity = Robolectric.buildActivity(HeavenAppActivity.class).setup().get();
		ShadowLog.clear();
	}

	/**
	 * Started activities are read from the application, and the result is null when nothing was
	 * started.
	 */
	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void bundleVersionReadsTheRunningApp() {
		// The Android ID is written into secure settings first, so getAndroidID has a known value
		// to return.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		BundleVersion version = BundleVersion.Instance();
		// Version code, name and package come from the test build's manifest.
		assertEquals(1, version.getVersionCode());
		assertEquals("1.0.0", version.getVersionName());
		assertEquals("com.galnetra.srwxomg", version.getPackageName());
		assertEquals("a1b2c3", version.getAndroidID());
	}

	@Test
	public void openUrlStartsAViewIntent() {
		ActivityStarter.Instance().openURL("https://example.com/news");
		Intent started = nextStarted();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("https://example.com/news", started.getDataString());

		// ExternalBrowserInterface opens URLs too, and its intent is read as the next one started.
		ExternalBrowserInterface.instance(activity).openURL("https://example.com/help");
		assertEquals("https://example.com/help", nextStarted().getDataString());
	}

	@Test
	public void clipboardTakesTheText() {
		ClipboardInterface.instance(activity).setTextToClipBoard("INVITE-42");
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("INVITE-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	/** The host gives no per-process memory; this one answers as a device would, for this test. */
	@Implements(ActivityManager.class)
	public static class ProcessMemoryShadow extends ShadowActivityManager {
		/**
		 * Only the own pid gets a dalvikPss of 2048; with nativePss 512 the checker reports 2048 +
		 * 512 = 2560.
		 */
		@Implementation
		protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
			Debug.MemoryInfo info = new Debug.MemoryInfo();
			info.dalvikPss = pids[0] == Process.myPid() ? 2048 : 0;
			info.nativePss = 512;
			return new Debug.MemoryInfo[] {info};
		}
	}

	@Test
	@Config(shadows = ProcessMemoryShadow.class)
	public void memoryCheckerReadsTheSystem() {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		info.availMem = 123456789L;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
		MemoryChecker checker = MemoryChecker.instance(activity);
		// 123456789 fits in an int, so it comes back unchanged.
		assertEquals(123456789, checker._getFreeMemory());
		assertEquals(2560, checker._getProcessMemory());

		// Unity reads an int: 2 GiB or more free is the largest int, never a wrapped number.
		info.availMem = 3000000000L;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
		assertEquals(Integer.MAX_VALUE, checker._getFreeMemory());
	}

	/**
	 * Idling after the click delivers the message to Unity before it is read.
	 */
	private static void answerReview(int button) {
		ShowReviewDialog.init("ReviewObserver", "OnReviewClosed");
		ShowReviewDialog.createDialog("Rate us", "Enjoying the game?", "Review", "Later", "market://details?id=x");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Enjoying the game?", shadowOf(dialog).getMessage().toString());
		assertEquals("Rate us", shadowOf(dialog).getTitle().toString());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void reviewDialogReportsTheChoice() {
		answerReview(DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=x", nextStarted().getDataString());
		// The positive button opens the given URL and sends 1.
		assertEquals("ReviewObserver.OnReviewClosed(1)", ShadowLog.getLogsForTag(UnityPlayer.TAG).get(0).msg);

		answerReview(DialogInterface.BUTTON_NEGATIVE);
		// The negative button starts nothing and sends 0; the index is 1 because setUp cleared the
		// log only once, before both dialogs.
		assertEquals(null, nextStarted());
		assertEquals("ReviewObserver.OnReviewClosed(0)", ShadowLog.getLogsForTag(UnityPlayer.TAG).get(1).msg);
	}

	@Test
	public void uuidGenGivesANewUuidEachCall() {
		UUIDGen gen = UUIDGen.instance(activity);
		// Matches a version-4 UUID: the third group starts with 4 and the fourth with 8, 9, a or
		// b.
		String pattern = "[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}";
		String first = gen.getUUID();
		String random = gen.getRandomUUID();
		assertTrue(first.matches(pattern));
		assertTrue(random.matches(pattern));
		// Both methods give a new value on every call.
		assertNotEquals(first, gen.getUUID());
		assertNotEquals(random, gen.getRandomUUID());
	}
}
