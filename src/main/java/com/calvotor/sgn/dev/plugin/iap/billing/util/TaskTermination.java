package com.calvotor.sgn.dev.plugin.iap.billing.util;

import java.util.Map;

/**
 * Receives HttpRequestBackground's result on the UI thread.
 */
public interface TaskTermination {
	void callBack(Map<String, String> result);
}
