/*
 * Reads this app's version code, version name and package name once, at construction, from the
 * package manager and keeps them for the getters; the Android ID is read fresh on each call.
 * Create keeps the first instance, so the values come from the activity passed first.
 */
package com.calvotor.sgn.dev.plugin.application;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

public class BundleVersion {

    private static BundleVersion m_instance = null;
    
    public static BundleVersion Create(Activity activity) {
        if (m_instance == null) {
            m_instance = new BundleVersion(activity);
        }
        return m_instance;
    }

    public static void Destroy() {
        if (m_instance != null) {
            m_instance.dispose();
        }
        m_instance = null;
    }
    
    public static BundleVersion Instance() {
        return m_instance;
    }
    
    private Activity m_Activity;
	private int m_VersionCode;
	private String m_VersionName;
	private String m_PackageName;

    public BundleVersion(Activity activity) {
    	m_Activity = activity;
    	PackageManager packageManager = m_Activity.getPackageManager();
    	PackageInfo packageInfo;
		try {
			packageInfo = packageManager.getPackageInfo(m_Activity.getPackageName(), PackageManager.GET_ACTIVITIES);
			m_VersionCode = packageInfo.versionCode;
			m_VersionName = packageInfo.versionName;
			m_PackageName = packageInfo.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    }

    private void dispose() {
    }
    
    public int getVersionCode() {
    	return m_VersionCode;
    }
    
    public String getVersionName() {
    	return m_VersionName;
    }
    
    public String getPackageName(){
        return m_PackageName;
    }

    /**
     * Returns the value the system stores under Settings.Secure.ANDROID_ID, or null if that
     * setting is absent.
     */
    public String getAndroidID(){
        return Settings.Secure.getString(m_Activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
