package com.calvotor.sgn.heaven;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts an activity under Robolectric, the app's host here, as Android would start it, and prints
 * what it sent to Unity and which activities it started. An example, not a test:
 *
 * Launcher [activity class] [--data URI] [--extra key=value]...
 *
 * The activity defaults to HeavenAppActivity.
 */
public class Launcher {
	public static void main(String[] args) {
		// Run is loaded again in Robolectric's sandbox, where this class's statics start over, so the
		// arguments reach it as a system property.
		System.setProperty("launcher.args", String.join("\n", args));
		Result result = new JUnitCore().run(Run.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Run {
		@Test
		public void launch() throws Exception {
			String activityName = HeavenAppActivity.class.getName();
			Intent intent = new Intent(Intent.ACTION_MAIN);
			String[] sArgs = System.getProperty("launcher.args", "").split("\n");
			for (int i = 0; i < sArgs.length; i++) {
				String arg = sArgs[i];
				if (arg.equals("--data")) {
					intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(sArgs[++i]));
				} else if (arg.equals("--extra")) {
					String[] pair = sArgs[++i].split("=", 2);
					intent.putExtra(pair[0], pair[1]);
				} else if (!arg.isEmpty()) {
					activityName = arg;
				}
			}
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(activityName);
			intent.setClass(RuntimeEnvironment.getApplication(), cls);
			System.out.println("start " + intent);
			Activity activity = Robolectric.buildActivity(cls, intent).create().start().resume().get();
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
				System.out.println("to Unity: " + item.msg);
			}
			Intent started;
			while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
				System.out.println("started: " + started);
			}
			System.out.println("resumed " + activity.getClass().getName());
		}
	}
}
