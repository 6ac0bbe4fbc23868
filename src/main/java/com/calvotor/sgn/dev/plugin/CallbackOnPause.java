package com.calvotor.sgn.dev.plugin;

/**
 * Called from FrameworkHook.onPause.
 */
public interface CallbackOnPause {
	void onPause();
}
