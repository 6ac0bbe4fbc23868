/*
 * Opens a URL with whichever app handles an ACTION_VIEW intent, using the activity given to the
 * first instance() call; later calls reuse that instance and ignore their argument.
 */
package com.calvotor.sgn.heaven;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class ExternalBrowserInterface {
	private Activity m_Activity = null; 

	
	private static ExternalBrowserInterface m_instance = null;
	public static ExternalBrowserInterface instance(Activity act) {
		if (m_instance == null) {
			m_instance = new ExternalBrowserInterface(act);
		}
		return m_instance;
	}
	
 	public ExternalBrowserInterface(Activity act) {
		m_Activity = act;
	}
 	public void openURL(String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// Throws ActivityNotFoundException if no installed app can handle the URI.
		m_Activity.startActivity(intent);
 	}

}
