package com.calvotor.sgn.dev.plugin;

import android.content.Intent;

/**
 * Called from FrameworkHook.handleIntent with an intent that carries extras.
 */
public interface CallbackHandleIntent {
	void handleIntent(Intent intent);
}
