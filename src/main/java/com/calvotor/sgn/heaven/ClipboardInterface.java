/*
 * Copies text to the system clipboard from any thread by posting the write to the UI thread of
 * Unity's current activity.
 */
package com.calvotor.sgn.heaven;

import android.app.Activity;
import android.content.Context;
import android.text.ClipboardManager;

import com.unity3d.player.UnityPlayer;

public class ClipboardInterface {
	public static class ConstantValue {
		static final String CLIPBOARD_TAG = "GCInviteCode";

		public ConstantValue() {
		}
	}

	protected String mClipborad_msg;

	private static ClipboardInterface m_instance = null;

	/**
	 * Only the first call creates the instance; the activity argument is not used, here or in the
	 * constructor.
	 */
	public static ClipboardInterface instance(Activity act) {
		if (m_instance == null) {
			m_instance = new ClipboardInterface(act);
		}
		return m_instance;
	}

	public ClipboardInterface(Activity act) {
	}

	public void setTextToClipBoard(String msg) {
		// The message passes through a field that is read when the runnable runs, so two calls
		// made before either runs both write the later text.
		mClipborad_msg = msg;
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ClipboardManager clipboard = (ClipboardManager) activity.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(mClipborad_msg);
			}
		});
	}
}
