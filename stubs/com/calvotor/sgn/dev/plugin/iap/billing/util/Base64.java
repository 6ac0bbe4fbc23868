// Stand-in for Google's in-app billing helper's Base64 encoder (standard alphabet, no line breaks).
package com.calvotor.sgn.dev.plugin.iap.billing.util;

public class Base64 {
	public static String encode(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
