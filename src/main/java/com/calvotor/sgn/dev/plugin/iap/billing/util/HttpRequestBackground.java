/*
 * Runs one GET request off the UI thread and hands the body to a callback on the UI thread. The
 * caller uses execute(TaskTermination, uri), which stores the callback, the URI and a new
 * HttpManage before starting the task. doInBackground reads the body into a map under "data", and
 * onPostExecute passes that map to the callback.
 */
package com.calvotor.sgn.dev.plugin.iap.billing.util;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;

public class HttpRequestBackground extends AsyncTask<String, Void, Map<String, String>> {
	final String TAG = "GetUserInfoTask";
	private HttpManage http;
	private String mUri;
	private TaskTermination taskTermination;

	@Override
	protected Map<String, String> doInBackground(String... params) {
		Map<String, String> respMap = new HashMap<String, String>();
		try {
			HttpResponse httpResponse = http.createGetHttpClientConnection(mUri);
			String result = null;
			if (httpResponse != null) {
				// Both branches read the body, so error pages come back as well as 200 responses;
				// on any caught exception the map stays empty.
				result = (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) ? HttpManage.convertStreamToString(httpResponse.getEntity().getContent()) : HttpManage.convertStreamToString(httpResponse.getEntity().getContent());
				respMap.put("data", result);
			}
		} catch (SSLHandshakeException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return respMap;
	}

	@Override
	protected void onPostExecute(Map<String, String> result) {
		super.onPostExecute(result);
		if (taskTermination != null) {
			// 処理を中断した場合は呼ばれない
			taskTermination.callBack(result);
		}
	}

	/**
	 * 実行メソッド<br />
	 * 
	 * @param taskTermination
	 * @param params
	 *            <br />
	 *            params[0] リクエスト先URI <br />
	 */
	public void execute(TaskTermination taskTermination, String... params) {
		if (taskTermination != null) {
			this.taskTermination = taskTermination;
		}
		// params must hold at least one element, or this line throws
		// ArrayIndexOutOfBoundsException. As with any AsyncTask, an instance can be run only once.
		mUri = params[0];
		http = new HttpManage();
		this.execute(params);
	}

}
