/*
 * Collects the intents handed to the app and, when asked, saves the data string of each
 * ACTION_VIEW intent whose scheme matches the configured custom scheme. These strings go into the
 * app's SharedPreferences as one delimiter-joined list. Construction registers the handler with
 * FrameworkHook for pause and intent events, so FrameworkHook.Create must come first.
 * analyzeCustomScheme hands the queued intents to a background thread and clears the queue, and
 * isReady reports false after onPause until the latest analysis finishes.
 */
package com.calvotor.sgn.dev.plugin.atom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.calvotor.sgn.dev.plugin.CallbackHandleIntent;
import com.calvotor.sgn.dev.plugin.CallbackOnPause;
import com.calvotor.sgn.dev.plugin.FrameworkHook;
import com.calvotor.sgn.dev.plugin.debug.DebugLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AtomHandler implements CallbackOnPause, CallbackHandleIntent {

	private static AtomHandler m_instance = null;

	private static String TAG = "AtomHandler";

	private Activity mActivity;
	private Context mContext;
	private AtomDefinitionInterface mDefinition;

	private List<Intent> mIntentList;
	private Set<String> mProcessedSchemeSet;
	/**
	 * Volatile because the worker thread sets it while isReady reads it from another thread.
	 */
	private volatile boolean mReady;

	public static AtomHandler Create(FrameworkHook framework) {
		if (m_instance == null) {
			m_instance = new AtomHandler(framework);
		}
		return m_instance;
	}

	public static void Destroy() {
		if (m_instance != null) {
			m_instance.dispose();
		}
		m_instance = null;
	}

	public static AtomHandler Instance() {
		return m_instance;
	}

	private AtomHandler(FrameworkHook framework) {
		mActivity = framework.getActivity();
		mContext = mActivity.getApplicationContext();
		mDefinition = framework.getDefinitionFactory().getAtomDefinition();
		mIntentList = new ArrayList<Intent>();
		mProcessedSchemeSet = new HashSet<String>();
		mReady = false;

		FrameworkHook.Instance().addCallbackOnPause(this).addCallbackHandleIntent(this);
	}

	private void dispose() {
	}

	public boolean isReady() {
		return mReady;
	}

	@Override
	public void onPause() {
		mReady = false;
	}

	@Override
	public void handleIntent(Intent intent) {
		// cloneFilter keeps the action, data, type, class and categories but drops extras; action,
		// scheme and data are all the analysis reads.
		mIntentList.add(intent.cloneFilter());
	}

	public boolean analyzeCustomScheme() {
		if (mIntentList.size() > 0) {
			// Copies the queue into an array so the worker keeps its own snapshot after the clear
			// below; intents queued later wait for the next call.
			Intent[] intentArray = new Intent[mIntentList.size()];
			for (int i = 0; i < mIntentList.size(); ++i) {
				intentArray[i] = mIntentList.get(i);
			}
			new Thread(new Runnable() {

				@Override
				public void run() {
					// One worker at a time reads and saves the stored URLs, so none is lost.
					synchronized (AtomHandler.class) {
						for (Intent intent : intentArray) {
							DebugLog.i(TAG, "action=" + intent.getAction());
							if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
								DebugLog.i(TAG, "scheme=" + intent.getScheme());
								if (intent.getScheme() != null
										&& intent.getScheme().equals(mDefinition.getCustomScheme())) {
									DebugLog.i(TAG, "scheme match; processing");
									String dataString = intent.getDataString();
									// Data strings saved in this process are skipped without
									// touching preferences. Strings already found in preferences
									// are not added to this set, so they are read again each time.
									if (!mProcessedSchemeSet.contains(dataString)) {
										SharedPreferences prefs = mContext.getSharedPreferences(mActivity.getPackageName(),
												Context.MODE_PRIVATE);
										String schemes = "";
										boolean save = true;
										try {
											schemes = prefs.getString(mDefinition.getPrefsKeyCustomScheme(), "");
										} catch (java.lang.ClassCastException err) {
										}
										// split treats the delimiter as a regular expression; with
										// delimiter ",", stored "a,b" and data "c", no entry
										// matches and the saved value becomes "a,b,c".
										String[] list = schemes.split(mDefinition.getCustomSchemeDelimiter());
										for (String scheme: list) {
											if (scheme.equals(dataString)) {
												DebugLog.i(TAG, "scheme already exists.");
												save = false;
												break;
											}
										}
										if (save) {
											if (!schemes.isEmpty()) {
												schemes += mDefinition.getCustomSchemeDelimiter();
											}
											schemes += dataString;
											SharedPreferences.Editor editor = prefs.edit();
											editor.putString(mDefinition.getPrefsKeyCustomScheme(), schemes);
											DebugLog.i(TAG,
													"put{\"" + mDefinition.getPrefsKeyCustomScheme() + "\":\"" + schemes
															+ "\"}");
											editor.commit();
											mProcessedSchemeSet.add(dataString);
										}
									} else {
										DebugLog.i(TAG, "scheme already processed.");
									}
								}
							}
						}
					}
					// Set after the lock is released, so readiness also covers any wait behind an
					// earlier worker.
					mReady = true;
				}
			}).start();
			mIntentList.clear();
		} else {
			mReady = true;
		}
		return true;
	}
}
