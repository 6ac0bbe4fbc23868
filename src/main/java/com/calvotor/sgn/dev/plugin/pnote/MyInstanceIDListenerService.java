package com.calvotor.sgn.dev.plugin.pnote;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * トークンが更新された場合に RegistrationIntentService を起動して
 * サーバ側への登録/更新を行う。
 */
public class MyInstanceIDListenerService extends InstanceIDListenerService {

	private static final String TAG = "Pnote";

	/**
	 * Called if InstanceID token is updated.
	 */
	@Override
	public void onTokenRefresh() {
		// The refreshed token is not fetched here; RegistrationIntentService obtains it and
		// registers it with the server again.
		Log.d(TAG, "GCM Refresh Token");

		// Fetch updated Instance ID token and register it again.
		Intent intent = new Intent(this, RegistrationIntentService.class);
		startService(intent);
	}
}
