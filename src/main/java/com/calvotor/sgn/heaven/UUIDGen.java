/*
 * Returns random version 4 UUID strings in the 36-character 8-4-4-4-12 hex form; each call gives a
 * new value.
 */
package com.calvotor.sgn.heaven;

import android.app.Activity;
import android.content.Context;

import java.util.UUID;

public class UUIDGen {
    private static String TAG = "Unity:UUIDGen";
	private Activity m_Activity = null;

	static public String randomUUID()
	{
	    return UUID.randomUUID().toString();
	}
	
	static public String getUUIDbyContext(Context c)
	{
		// The context is not read, so getUUID gives a different value on every call, the same as
		// getRandomUUID.
		return UUID.randomUUID().toString();
	}
	
	
	private static UUIDGen m_instance = null;
	
	public static UUIDGen instance(Activity act) {
		if (m_instance == null) {
			m_instance = new UUIDGen(act);
		}
		return m_instance;
	}
	
	public UUIDGen(Activity act) {
			m_Activity = act;
	}

	public String getUUID() {
		return getUUIDbyContext(m_Activity.getApplicationContext());
	}
	
	public String getRandomUUID() {
		return randomUUID();
	}
}
