package com.calvotor.sgn.dev.plugin;

import android.content.Intent;

/**
 * Returns true when the result was handled; later callbacks then don't see it.
 */
public interface CallbackHandleActivityResult {
	/**
	 * Return false to pass the result on to later callbacks.
	 */
	boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
