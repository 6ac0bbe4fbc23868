/*
 * Passes a web view's navigation and load events to Unity. URLs in the custom scheme become
 * CallFromJS messages, and URLs containing target=_parent go to InvokeExternalBrowser. Other links
 * are reloaded with a time-based dummy query parameter. Each page start shows the progress bar,
 * stamps mRequestTime and schedules a WebViewTimeoutRunnable; each page finish hides the bar and
 * resets the stamp to zero, so a timeout that fires later can see that the load ended. Errors and
 * timeouts reach the configured game object as JSON strings.
 */
package net.talveren.unitywebview;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

class WebViewClientUnity extends WebViewClient {

    public static final long DEFAULT_TIMEOUT = 30 * 1000L; // 30 seconds

    private WebViewClientConfig mConfig;
    /**
     * Start time in milliseconds of the pending load, or 0 when none is pending; each timeout
     * runnable compares it with its own copy.
     */
    private long mRequestTime;
    private long mTimeout;
    private Handler mTimeoutHandler;
    private ProgressBar mIndicator;

    public WebViewClientUnity(WebViewClientConfig config,
                              ProgressBar indicator) {
        mConfig = config;
        mIndicator = indicator;
        mTimeout = DEFAULT_TIMEOUT;
        mRequestTime = 0;
        mTimeoutHandler = new Handler();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        if (url.startsWith(mConfig.getCustomSchema() + ":")) {
            // Example: with schema "unity", the URL "unity:foo" yields "foo"; the +1 skips the
            // colon.
            String functionResults = url.substring(mConfig.getCustomSchema().length() + 1);
            UnityPlayer.UnitySendMessage(mConfig.getGameObject(), "CallFromJS", functionResults);
            return true;
        }

        // Plain substring test, so it also matches when target=_parent appears inside a query
        // value.
        if (url.contains("target=_parent")) {
            UnityPlayer.UnitySendMessage(mConfig.getGameObject(), "InvokeExternalBrowser", url);
            return true;
        }

        // Returning false would load the link as it is, so the link with the dummy is loaded here.
        view.loadUrl(addDummyParameter(url));
        return true;
    }

    private String addDummyParameter(String url) {
        // Whole seconds, so links opened within the same second get the same value.
        long dummyParameter = System.currentTimeMillis() / 1000L;
        String result = null;
        // Example: "a.html?x=1" becomes "a.html?x=1&dummy=<seconds>", while "a.html" becomes
        // "a.html?dummy=<seconds>".
        if (url.contains("?")) {
            result = String.format("%1$s&dummy=%2$d", url, dummyParameter);
        } else {
            result = String.format("%1$s?dummy=%2$d", url, dummyParameter);
        }
        Log.d("WBPlugin", "URL: " + result);
        return result;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.d("WBPlugin", "onPageStarted");
        super.onPageStarted(view, url, favicon);
        mIndicator.setVisibility(View.VISIBLE);
        mRequestTime = System.currentTimeMillis();
        // The runnable captures this stamp, so a later start or a finish before mTimeout elapses
        // makes its check fail.
        mTimeoutHandler.postDelayed(
                new WebViewTimeoutRunnable(this, view, mRequestTime, url),
                mTimeout);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d("WBPlugin", "onPageFinished");
        super.onPageFinished(view, url);
        mIndicator.setVisibility(View.GONE);
        mRequestTime = 0;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {
        Log.d("WBPlugin", "onReceivedError(errorCode=" + errorCode
                + ",description=\"" + description + "\"");
        super.onReceivedError(view, errorCode, description, failingUrl);
        // A JSONException only prints a trace; the message is still sent with whatever keys were
        // added.
        JSONObject args = new JSONObject();
        try {
            args.put("url", failingUrl);
            args.put("description", description);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UnityPlayer.UnitySendMessage(mConfig.getGameObject(), "Error",
                args.toString());
    }

    public void timeout(WebView view, String url) {
        Log.d("WBPlugin", "timeout");
        view.stopLoading();
        JSONObject args = new JSONObject();
        try {
            args.put("url", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UnityPlayer.UnitySendMessage(mConfig.getGameObject(), "Timeout",
                args.toString());
    }

    public long getTimeout() {
        return mTimeout;
    }

    /**
     * Applies only to loads started afterwards; runnables already posted keep their original
     * delay.
     */
    public void setTimeout(long timeout) {
        mTimeout = timeout;
    }

    public long getRequestTime() {
        return mRequestTime;
    }
}
