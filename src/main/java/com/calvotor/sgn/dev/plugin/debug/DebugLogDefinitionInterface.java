package com.calvotor.sgn.dev.plugin.debug;

/**
 * Tells DebugLog whether to write to the log.
 */
public interface DebugLogDefinitionInterface {
	/**
	 * Read on each DebugLog call, not kept.
	 */
	boolean isDispDebug();
}
