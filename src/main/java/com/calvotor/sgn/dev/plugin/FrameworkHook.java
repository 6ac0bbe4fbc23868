/*
 * Holds one process-wide hub that passes Activity lifecycle events on to registered plugin
 * callbacks. Create must run before any plugin that registers itself through Instance(), such as
 * AtomHandler. A later call to Create returns the first instance unchanged and ignores its
 * arguments. The host calls onCreate, onResume, onPause, handleIntent and handleActivityResult,
 * and each of these walks its own list in registration order.
 */
package com.calvotor.sgn.dev.plugin;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class FrameworkHook {

	private static FrameworkHook m_instance = null;
	
	private static String TAG = "Framework";

	Activity mActivity;
	DefinitionFactoryInterface mDefinitionFactory;
	
	List<CallbackOnCreate> onCreateList;
	List<CallbackOnResume> onResumeList;
	List<CallbackOnPause> onPauseList;
	List<CallbackHandleIntent> handleIntentList;
	List<CallbackHandleActivityResult> handleActivityResultList;
	
	public static FrameworkHook Create(Activity activity, DefinitionFactoryInterface definitionFactory) {
		if (m_instance == null) {
			m_instance = new FrameworkHook(activity, definitionFactory);
		}
		return m_instance;
	}
	
    /**
     * Clears the singleton so the next Create builds a new hub with empty callback lists;
     * callbacks registered on the old hub are not carried over.
     */
    public static void Destroy() {
        if (m_instance != null) {
            m_instance.dispose();
        }
        m_instance = null;
    } 

	public static FrameworkHook Instance() {
		return m_instance;
	}

	private FrameworkHook(Activity activity, DefinitionFactoryInterface definitionFactory) {
		mActivity = activity;
		mDefinitionFactory = definitionFactory;
		
		onCreateList = new ArrayList<CallbackOnCreate>();
		onResumeList = new ArrayList<CallbackOnResume>();
		onPauseList = new ArrayList<CallbackOnPause>();
		handleIntentList = new ArrayList<CallbackHandleIntent>();
		handleActivityResultList = new ArrayList<CallbackHandleActivityResult>();
	}

	private void dispose() {
	}
	
	public Activity getActivity() {
		return mActivity;
	}
	
	public DefinitionFactoryInterface getDefinitionFactory() {
		return mDefinitionFactory;
	}
	
	/**
	 * Each add method returns this so registrations can be chained, as AtomHandler does; the same
	 * callback added twice is called twice.
	 */
	public FrameworkHook addCallbackOnCreate(CallbackOnCreate callback) {
		onCreateList.add(callback);
		return this;
	}
	
	public FrameworkHook addCallbackOnResume(CallbackOnResume callback) {
		onResumeList.add(callback);
		return this;
	}
	
	public FrameworkHook addCallbackOnPause(CallbackOnPause callback) {
		onPauseList.add(callback);
		return this;
	}
	
	public FrameworkHook addCallbackHandleIntent(CallbackHandleIntent callback) {
		handleIntentList.add(callback);
		return this;
	}
	
	public FrameworkHook addCallbackHandleActivityResult(CallbackHandleActivityResult callback) {
		handleActivityResultList.add(callback);
		return this;
	}
	
	/**
	 * The loops iterate the lists directly, so adding a callback from inside one of these
	 * dispatches throws ConcurrentModificationException.
	 */
	public void onCreate() {
		for (CallbackOnCreate callback : onCreateList) {
			callback.onCreate(mActivity, mDefinitionFactory);
		}
	}
	
	public void onResume() {
		for (CallbackOnResume callback : onResumeList) {
			callback.onResume();
		}		
	}
	
	public void onPause() {
		for (CallbackOnPause callback : onPauseList) {
			callback.onPause();
		}		
	}
	
	public void handleIntent(Intent intent) {
		for (CallbackHandleIntent callback : handleIntentList) {
			callback.handleIntent(intent);
		}		
	}
	
	/**
	 * Stops at the first callback that returns true and reports true; later callbacks never see
	 * that result, and an empty list gives false.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		for (CallbackHandleActivityResult callback : handleActivityResultList) {
			if (callback.handleActivityResult(requestCode, resultCode, data)) {
				return true;
			}
		}		
		return false;
	}
}
