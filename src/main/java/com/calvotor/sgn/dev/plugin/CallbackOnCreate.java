package com.calvotor.sgn.dev.plugin;

import android.app.Activity;

/**
 * Called from FrameworkHook.onCreate with the hook's activity and definitions.
 */
public interface CallbackOnCreate {
	void onCreate(Activity activity, DefinitionFactoryInterface definitionFactory);
}
