// Stand-in for Google Cloud Messaging's client (Google's servers are not part of this project).
// A registration is the InstanceID token made on this machine for the sender and scope "GCM".
package com.google.android.gms.gcm;

import android.content.Context;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class GoogleCloudMessaging {
	private static final String SCOPE = "GCM";

	private final Context mContext;
	private String mSenderId;

	private GoogleCloudMessaging(Context context) {
		mContext = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		// A new object each call, unlike the real singleton; unregister needs the one that
		// registered.
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("INVALID_SENDER");
		}
		mSenderId = senderIds[0];
		return InstanceID.getInstance(mContext).getToken(mSenderId, SCOPE, null);
	}

	public void unregister() throws IOException {
		if (mSenderId == null) {
			throw new IOException("not registered");
		}
		InstanceID.getInstance(mContext).deleteToken(mSenderId, SCOPE);
		mSenderId = null;
	}
}
