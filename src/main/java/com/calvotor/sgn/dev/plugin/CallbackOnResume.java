package com.calvotor.sgn.dev.plugin;

/**
 * Called from FrameworkHook.onResume.
 */
public interface CallbackOnResume {
	void onResume();
}
