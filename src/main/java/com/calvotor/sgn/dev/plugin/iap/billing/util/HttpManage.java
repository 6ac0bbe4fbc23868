/*
 * Builds and runs blocking HTTP GET and POST requests with the Apache HttpClient, and turns a
 * response body into a string. Each request method makes a fresh client through initHttpClient and
 * sets 30-second connect and read timeouts. It also turns off automatic redirects, passes the URL
 * through urlEncode and returns the raw response. The caller then reads the entity, for example
 * with convertStreamToString, which also closes the stream.
 */
package com.calvotor.sgn.dev.plugin.iap.billing.util;

import com.calvotor.sgn.dev.plugin.debug.DebugLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpManage {

	static final String TAG = "HttpManage";

	public HttpManage() {
		super();
	}

	/**
	 * Percent-encodes only characters that take more than one byte in the platform charset, so
	 * ASCII such as '/', '?', '&' and '=' stays as it is and the URL keeps its structure. Spaces
	 * are turned into %20 first. Example: with a UTF-8 default charset, "a b/é" becomes
	 * "a%20b/%C3%A9". Throws UnsupportedEncodingException when a character yields no bytes.
	 */
	public static String urlEncode(String str) throws UnsupportedEncodingException {
		str = str.replaceAll(" ", "%20");
		StringBuffer enstr = new StringBuffer();

		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			byte[] b = String.valueOf(c).getBytes();

			if (b != null && b.length > 0) {
				if (b.length == 1) {
					enstr.append(c);
				} else {
					enstr.append(URLEncoder.encode(new String(b), "UTF-8"));
				}
			} else {
				throw new UnsupportedEncodingException();
			}
		}

		return enstr.toString();
	}

	/**
	 * Logs the target URL and returns a new client; if construction throws, the trace is printed
	 * and null is returned.
	 */
	private HttpClient initHttpClient(String url) {
		HttpClient httpclient = null;
		try {
			DebugLog.i(TAG, "url:" + url);

			// httpclientの実装と設定
			httpclient = new DefaultHttpClient();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return httpclient;
	}

	/**
	 * HTTPのカスタムヘッダー付きコネクションを取得<br />
	 * 
	 * @param param
	 *            引数<br />
	 * @param url
	 *            接続先URI
	 * 
	 * @throws SSLHandshakeException
	 * @throws IOException
	 * @throws ClientProtocolException
	 * @throws UnsupportedEncodingException
	 * 
	 */
	public HttpResponse createPostHttpClientConnection(ArrayList<NameValuePair> param, String url)
			throws SSLHandshakeException, UnsupportedEncodingException, ClientProtocolException, IOException {

		boolean resourceExists = (param != null);
		HttpClient httpclient = initHttpClient(url);

		// HTTP接続(Socket)のタイムアウト時間を設定
		HttpParams params = httpclient.getParams();
		// Both timeouts are in milliseconds: 30 * 1000 gives 30 seconds to connect and 30 seconds
		// of read inactivity before execute throws.
		HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
		HttpConnectionParams.setSoTimeout(params, 30 * 1000);

		// HTTPのぐるぐるー侵入防止
		HttpClientParams.setRedirecting(params, false);

		// リクエストに用いるメソッドをPOSTに
		HttpPost httppost = new HttpPost(urlEncode(url));
		// リクエストヘッダーのContent-Typeフィールドを指定
		httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");

		// リクエストヘッダーのCharsetフィールドにcharsetを指定
		httppost.setHeader("Charset", "UTF-8");

		// POSTパラメータ付与
		if (resourceExists) {
			// Only added when param is non-null; with null the POST goes out with no body. Pairs
			// are form-encoded as UTF-8, matching the Content-Type set above.
			httppost.setEntity(new UrlEncodedFormEntity(param, "utf-8"));
		}
		// HTTPアクセス準備・実行
		HttpResponse response = httpclient.execute(httppost);

		return response;
	}

	/**
	 * HTTPのカスタムヘッダー付きコネクションを取得<br />
	 * 
	 * @param url
	 *            接続先URI
	 * 
	 * @throws SSLHandshakeException
	 * @throws IOException
	 * @throws ClientProtocolException
	 * @throws UnsupportedEncodingException
	 * 
	 */
	public HttpResponse createGetHttpClientConnection(String url) throws SSLHandshakeException,
			UnsupportedEncodingException, ClientProtocolException, IOException {

		HttpClient httpclient = initHttpClient(url);

		// HTTP接続(Socket)のタイムアウト時間を設定
		HttpParams params = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
		HttpConnectionParams.setSoTimeout(params, 30 * 1000);

		// HTTPのぐるぐるー侵入防止
		HttpClientParams.setRedirecting(params, false);

		// HttpGetインスタンスの生成
		HttpGet httpget = new HttpGet(urlEncode(url));

		// リクエストヘッダーのCharsetフィールドにcharsetを指定
		httpget.setHeader("Charset", "UTF-8");

		// HTTPアクセス準備・実行
		HttpResponse response = httpclient.execute(httpget);

		return response;
	}

	/**
	 * Joins the lines without line breaks, so "a\nb" comes back as "ab", and decodes with the
	 * platform default charset. On a read error it returns the text read so far. The stream is
	 * closed in every case, so the caller must not reuse it.
	 */
	public static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

}
