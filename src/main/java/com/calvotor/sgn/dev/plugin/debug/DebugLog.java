/*
 * Gates Android logging on the definition given to SetDefinition: d, i and w pass their tag and
 * message to Log only when a definition is set and its isDispDebug returns true, so nothing is
 * logged before SetDefinition runs.
 */
package com.calvotor.sgn.dev.plugin.debug;

import android.util.Log;

/**
 * Writes to the log only while the definition given to SetDefinition says isDispDebug.
 */
public class DebugLog {

	private static DebugLogDefinitionInterface s_definition = null;

	public static void SetDefinition(DebugLogDefinitionInterface definition) {
		s_definition = definition;
	}

	private static boolean isDisp() {
		return s_definition != null && s_definition.isDispDebug();
	}

	public static void d(String tag, String msg) {
		if (isDisp()) {
			Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (isDisp()) {
			Log.i(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (isDisp()) {
			Log.w(tag, msg);
		}
	}
}
