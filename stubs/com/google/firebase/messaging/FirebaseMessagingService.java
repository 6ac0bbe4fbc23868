// Stand-in for Firebase's messaging service (Google's push servers are not part of this project):
// a plain Service whose callbacks a subclass overrides; a push is handed in by calling
// onMessageReceived with a RemoteMessage.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	public void onMessageReceived(RemoteMessage message) {
	}

	public void onDeletedMessages() {
	}

	public void onMessageSent(String msgId) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
