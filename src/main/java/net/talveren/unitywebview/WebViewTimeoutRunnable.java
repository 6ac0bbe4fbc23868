/*
 * Defers a page-load timeout check. When the handler fires, it switches to the Unity activity's UI
 * thread. It reports a timeout only if the client's current request time still equals the one
 * captured when that load started.
 */
package net.talveren.unitywebview;

import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

class WebViewTimeoutRunnable implements Runnable {
    final WebView mWebView;
    long mRequestTime;
    String mURL;
    WebViewClientUnity mWebViewClient;

    public WebViewTimeoutRunnable(WebViewClientUnity client, WebView webView,
                                  long requestTime, String url) {
        mWebViewClient = client;
        mWebView = webView;
        mRequestTime = requestTime;
        mURL = url;
    }

    @Override
    public void run() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Example: with 1000 captured, a finish resets the time to 0 and a newer load sets
                // 2500, so neither case reports a timeout.
                if (mWebViewClient.getRequestTime() == mRequestTime) {
                    mWebViewClient.timeout(mWebView, mURL);
                }
            }
        });
    }
}
