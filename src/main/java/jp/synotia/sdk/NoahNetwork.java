/*
 * Keeps one lazily made instance that holds the default WebView user agent. requestGet sends a
 * plain request with whatever agent it is given. The video finish and cancel reports build a
 * sorted parameter map and hand it to requestSigned, which adds the app key, signs and POSTs with
 * the values Noah.setup stored, so setup must run before any report is sent.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.webkit.WebSettings;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

import jp.synotia.sdk.framework.network.HttpRequest;
import jp.synotia.sdk.framework.network.HttpRequestFactory;
import jp.synotia.sdk.framework.network.HttpResponse;
import jp.synotia.sdk.framework.util.Crypt;

/**
 * Requests to the ad server. Reports are POSTed with the app key and an HMAC-SHA256 signature,
 * made with the app's secret over the parameters sorted by name ("k1=v1&k2=v2"), in hex.
 */
class NoahNetwork {
	private static NoahNetwork sInstance = null;

	private final String mUserAgent;

	private NoahNetwork(Context context) {
		mUserAgent = WebSettings.getDefaultUserAgent(context);
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance; once it exists, the
	 * context of later calls is ignored.
	 */
	static synchronized NoahNetwork getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new NoahNetwork(context);
		}
		return sInstance;
	}

	String getUserAgent() {
		return mUserAgent;
	}

	static HttpResponse requestGet(String userAgent, String url) throws IOException {
		HttpRequest request = HttpRequestFactory.create(url);
		request.addHeader("User-Agent", userAgent);
		return request.request();
	}

	HttpResponse getVideoFinish(String gameUserId, String videoId, String uid)
			throws InvalidKeyException, NoSuchAlgorithmException, IOException {
		// A TreeMap iterates its keys in natural order, which is the sorted order the signed
		// string needs.
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("guid", gameUserId);
		params.put("video_id", videoId);
		params.put("uid", uid);
		return requestSigned("video/finish", params);
	}

	HttpResponse getVideoCancel(String gameUserId, String videoId, String seekTime, String duration,
			String uid) throws InvalidKeyException, NoSuchAlgorithmException, IOException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("guid", gameUserId);
		params.put("video_id", videoId);
		params.put("position", seekTime);
		params.put("duration", duration);
		params.put("uid", uid);
		return requestSigned("video/cancel", params);
	}

	private HttpResponse requestSigned(String path, TreeMap<String, String> params)
			throws InvalidKeyException, NoSuchAlgorithmException, IOException {
		// app_key goes into the map before the string is built, so it is both signed and sent;
		// guid=g, uid=u, video_id=v become app_key=K&guid=g&uid=u&video_id=v.
		params.put("app_key", Noah.getAppKey());
		StringBuilder data = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// Values are joined as they are, unencoded, and the first entry gets no leading
			// ampersand.
			data.append(data.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
		}
		byte[] mac = Crypt.hmacSha256(data.toString().getBytes("UTF-8"), Noah.getSecretKey().getBytes("UTF-8"));
		StringBuilder signature = new StringBuilder();
		for (byte b : mac) {
			// Each byte becomes two lowercase hex digits, with a negative byte such as -1 giving
			// ff, so a 32-byte MAC yields 64 characters.
			signature.append(String.format("%02x", b));
		}

		HttpRequest request = HttpRequestFactory.create(Noah.getServerUrl() + path);
		request.setMethod("POST");
		request.addHeader("User-Agent", mUserAgent);
		request.addParams(params);
		// The signature is added only after the signed parameters, so it is not part of the string
		// it signs.
		request.addParam("signature", signature.toString());
		return request.request();
	}
}
