/*
 * Receives push broadcasts, hands each one to GCMIntentService under a wake lock, and also posts a
 * status-bar notification itself. analyzeIntent decides between a silent push (the
 * content-available key) and an alert push, and for an alert it parses the badge.
 * generateNotification then builds a notification whose tap opens the activity named in the
 * manifest metadata key GCMCallBackActivity. The push's launch and mid extras are passed on to
 * that activity.
 */
package com.calvotor.sgn.dev.plugin.pnote;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.Calendar;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	private static final String TAG = "GCMBroadRcv";

	@Override
    public void onReceive(Context context, Intent intent) {
		ComponentName comp = new ComponentName(context.getPackageName(),
        			GCMIntentService.class.getName());
        // setComponent changes the intent in place and returns it, so analyzeIntent below reads
        // the same intent, with its extras unchanged.
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);

        analyzeIntent(context, intent);
    }

	
	
    protected void analyzeIntent(Context context, Intent intent) {
    	// The push is expected to carry extras; launch and mid are read for both kinds of message
    	// and may be null.
    	Bundle extras = intent.getExtras();
        extras.keySet().iterator();
        
        String launch = extras.getString("launch");
        String mid = extras.getString("mid");

        // Only the presence of the key matters, not its value; the text becomes a timestamp in the
        // form year/month/day, weekday, 24-hour time, and badge 0 is passed, which does set the
        // number since 0 >= 0.
        if (extras.getString("content-available") != null) {
            CharSequence s = DateFormat.format("yyyy/MM/dd,  E, kk:mm:ss", Calendar.getInstance());
            String mes = "Receive Silent Noti at " + s;
            generateNotification(context, mes, 0, launch, mid);
        } else {
        	String mes = extras.getString("alert");
        	
        	String badge_str = extras.getString("badge");
        	// -1 means no badge; generateNotification only sets the number for values of
        	// 0 or more.
        	int badge = -1;	// invalid
        	if (badge_str != null && badge_str.length() > 0) {
        		try {
        			// For example, "3" gives 3; a null or empty string skips parsing and keeps -1.
        			badge = Integer.parseInt(badge_str);
        		} catch (NumberFormatException e) {
        			// A badge that is not a number is left out; the push is still shown.
        		}
        	}
        	
        	extras.getString("sound");
        	
        	// The alert may be null; it is used as both ticker and content text.
        	generateNotification(context, mes, badge, launch, mid);
        }
    }
    
    
    /**
     * The icon and title are looked up by resource name at runtime, so the host app must define
     * drawable ic_stat_notify and string app_name.
     */
    private static void generateNotification(Context context, String message, int badge, String launchOption, String mid) {
        int icon = context.getResources().getIdentifier("ic_stat_notify", "drawable", context.getPackageName());

        long when = System.currentTimeMillis();
        
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        String title = context.getString(context.getResources().getIdentifier("app_name", "string", context.getPackageName()));
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
                .setSmallIcon(icon).setTicker(message).setWhen(when);
        
        PackageManager pm = context.getPackageManager();

        try {
			// GET_META_DATA is needed, or metaData is not filled in.
			ApplicationInfo appinfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (appinfo != null) {
				Bundle metadata = appinfo.metaData;
				if (metadata != null) {
					String activity_name = metadata.getString("GCMCallBackActivity");
					if (activity_name != null && activity_name.length() > 0) {
						// The metadata value must be a fully qualified class name; a failed load
						// throws, which the catch below logs, and nothing is posted.
						Class<?> activity_class = Class.forName(activity_name);
						Intent notificationIntent = new Intent(context, activity_class);

						// The badge and extras are set only in this branch, so without a callback
						// activity no notification is shown at all.
						if (badge >= 0) {
							notification.setNumber(badge);
						}
				        
						if (launchOption != null)	notificationIntent.putExtra("launch", launchOption);
						if (mid != null)	notificationIntent.putExtra("mid", mid);
						
				        // With SINGLE_TOP, an activity already on top gets the intent through
				        // onNewIntent instead of a new instance being created.
				        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

				        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its
				        // extras are replaced by the latest push's launch and mid.
				        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				        notification.setContentTitle(title).setContentText(message).setContentIntent(contentIntent)
				                .setAutoCancel(true);

				        // The fixed id 0 makes each push replace the previous notification.
				        notificationManager.notify(0, notification.build());
					}
					else {
					    Log.e(TAG, "GCMCallBackActivity not found.");
					}
				}
				else {
					Log.e(TAG, "metadata not found.");
				}
			}
			else {
			    Log.e(TAG, "appinfo not found.");
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception:" + e.toString());
		} 
    }
    
}
