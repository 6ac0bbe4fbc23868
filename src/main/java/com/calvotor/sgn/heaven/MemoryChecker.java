/*
 * Reports memory figures for this app's process and for the device through a single instance built
 * on the first instance() call.
 */
package com.calvotor.sgn.heaven;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

public class MemoryChecker {
	private ActivityManager mAm;
	private Activity mActivity;
	private int pids[] =new int[1];
	private Debug.MemoryInfo dmi[] = new Debug.MemoryInfo[1];
	private ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
	
	private static MemoryChecker m_instance = null;
	
	public static MemoryChecker instance(Activity act) {
		if (m_instance == null) {
			m_instance =  new MemoryChecker(act);
		}
		return m_instance;
	}
	
	public MemoryChecker(Activity activity) {
		mActivity = activity;
		mAm = (ActivityManager)mActivity.getSystemService(Context.ACTIVITY_SERVICE);
		// The pid array has one slot holding this process's id, so getProcessMemoryInfo returns
		// one entry.
		pids[0] = android.os.Process.myPid();
	}
 
	public int _getProcessMemory() {
		dmi = mAm.getProcessMemoryInfo(pids);
		// Total proportional set size in kilobytes, as reported by Debug.MemoryInfo.
		return dmi[0].getTotalPss();
		
	}
	public int _getFreeMemory() {
		// mi is reused and refilled on each call.
		mAm.getMemoryInfo(mi);
		// availMem is a long in bytes; Unity reads an int, so 2 GiB or more is given as Integer.MAX_VALUE.
		return (int)Math.min(mi.availMem, Integer.MAX_VALUE);
	}
	

}
