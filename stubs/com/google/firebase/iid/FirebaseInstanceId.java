// Stand-in for Firebase's instance id (Google's servers and Play services are not part of this
// project). The id and the token are made on this machine, at random, once per process.
package com.google.firebase.iid;

import java.security.SecureRandom;
import java.util.UUID;

public class FirebaseInstanceId {
	private static FirebaseInstanceId sInstance;

	private final String mId;
	private final String mToken;

	private FirebaseInstanceId() {
		mId = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
		byte[] bytes = new byte[32];
		new SecureRandom().nextBytes(bytes);
		StringBuilder token = new StringBuilder(mId).append(':');
		for (byte b : bytes) {
			token.append(String.format("%02x", b));
		}
		mToken = token.toString();
	}

	public static synchronized FirebaseInstanceId getInstance() {
		if (sInstance == null) {
			sInstance = new FirebaseInstanceId();
		}
		return sInstance;
	}

	public String getId() {
		return mId;
	}

	/**
	 * Never null here; Firebase's getToken can return null before a token exists.
	 */
	public String getToken() {
		return mToken;
	}
}
