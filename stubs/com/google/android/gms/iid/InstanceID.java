// Stand-in for Google Play services' InstanceID (Google's servers are not part of this project).
// The instance id and each token are made on this machine, at random; a token stays the same for
// one sender and scope until deleteToken.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class InstanceID {
	private static InstanceID sInstance;
	private static final SecureRandom sRandom = new SecureRandom();

	private final String mId = random(8);
	private final Map<String, String> mTokens = new HashMap<String, String>();

	private InstanceID() {
	}

	public static synchronized InstanceID getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new InstanceID();
		}
		return sInstance;
	}

	public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		if (authorizedEntity == null || authorizedEntity.length() == 0) {
			throw new IOException("INVALID_SENDER");
		}
		String key = authorizedEntity + "|" + scope;
		String token = mTokens.get(key);
		if (token == null) {
			token = mId + ":" + random(32);
			mTokens.put(key, token);
		}
		return token;
	}

	/**
	 * Throws nothing, though Play services' deleteToken declares IOException.
	 */
	public synchronized void deleteToken(String authorizedEntity, String scope) {
		mTokens.remove(authorizedEntity + "|" + scope);
	}

	private static String random(int length) {
		byte[] bytes = new byte[length];
		sRandom.nextBytes(bytes);
		StringBuilder s = new StringBuilder();
		for (byte b : bytes) {
			s.append(String.format("%02x", b));
		}
		return s.toString();
	}
}
