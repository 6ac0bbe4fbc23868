package com.calvotor.sgn.dev.plugin.pnote;

import android.app.IntentService;
import android.content.Intent;

/**
 * GcmBroadcastReceiver hands each push here under a wake lock and posts the notification itself,
 * so this service only releases that wake lock.
 */
public class GCMIntentService extends IntentService {

	public GCMIntentService() {
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Without this call the receiver's wake lock is never released.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
}
