/*
 * Opens a URL in whatever app handles ACTION_VIEW for it, using the activity kept from Create; the
 * public constructor also allows instances outside the singleton.
 */
package com.calvotor.sgn.dev.plugin.application;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class ActivityStarter {

	private static ActivityStarter m_instance = null;
	    
    public static ActivityStarter Create(Activity activity) {
        if (m_instance == null) {
            m_instance = new ActivityStarter(activity);
        }
        return m_instance;
    }

    public static void Destroy() {
        if (m_instance != null) {
            m_instance.dispose();
        }
        m_instance = null;
    }
    
    public static ActivityStarter Instance() {
        return m_instance;
    }
    
    private Activity m_Activity;

    public ActivityStarter(Activity activity) {
    	m_Activity = activity;
    }

    private void dispose() {
    }
    
    /**
     * Uri.parse does not validate the string, and startActivity throws ActivityNotFoundException
     * when no app can view the URI.
     */
    public void openURL(String url) {
    	Uri uri = Uri.parse(url);
    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        m_Activity.startActivity(intent);
    }    
    
}
