package com.calvotor.sgn.heaven;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import net.talveren.unitywebview.WebViewPlugin;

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
 * Launcher [activity class] [--data URI] [--extra key=value]... [--webview object scheme URL]
 *
 * The activity defaults to HeavenAppActivity. With --webview, Unity's WebViewPlugin is created
 * over the resumed activity and loads the URL.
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
			String[] webView = null;
			// Each option takes the next lines as its values. An option given last without them
			// ends the run with ArrayIndexOutOfBoundsException.
			String[] sArgs = System.getProperty("launcher.args", "").split("\n");
			for (int i = 0; i < sArgs.length; i++) {
				String arg = sArgs[i];
				if (arg.equals("--data")) {
					intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(sArgs[++i]));
				} else if (arg.equals("--extra")) {
					// Split at the first '=' only, so "a=b=c" puts "b=c" under "a". An extra
					// without '=' throws.
					String[] pair = sArgs[++i].split("=", 2);
					intent.putExtra(pair[0], pair[1]);
				} else if (arg.equals("--webview")) {
					webView = new String[] {sArgs[++i], sArgs[++i], sArgs[++i]};
				} else if (!arg.isEmpty()) {
					activityName = arg;
				}
			}
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(activityName);
			intent.setClass(RuntimeEnvironment.getApplication(), cls);
			System.out.println("start " + intent);
			Activity activity = Robolectric.buildActivity(cls, intent).create().start().resume().get();
			if (webView != null) {
				// From a thread of its own, as Unity calls it; the plug-in moves onto the UI thread.
				final String[] w = webView;
				Thread unity = new Thread(() -> new WebViewPlugin(w[0], w[1]).loadURL(w[2]));
				unity.start();
				unity.join();
			}
			// The idle then runs what was queued on the main looper, including the plug-in's
			// UI-thread work, before anything is read back.
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
				System.out.println("to Unity: " + item.msg);
			}
			if (webView != null) {
				ViewGroup content = activity.findViewById(android.R.id.content);
				// The plug-in adds the WebView and then its indicator, so the WebView is second to
				// last.
				WebView view = (WebView) content.getChildAt(content.getChildCount() - 2);
				System.out.println("webview over the activity loaded " + shadowOf(view).getLastLoadedUrl());
			}
			Intent started;
			// Each call takes the next recorded start in order until none is left.
			while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
				System.out.println("started: " + started);
			}
			System.out.println("resumed " + activity.getClass().getName());
		}
	}
}
