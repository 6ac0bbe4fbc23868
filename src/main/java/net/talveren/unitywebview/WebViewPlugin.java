package net.talveren.unitywebview;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.unity3d.player.UnityPlayer;

/**
 * The class Unity creates: a WebView over UnityPlayer.currentActivity's content whose client
 * reports to the given game object and routes the given URL scheme to it. Unity calls it from its
 * own thread; the views are made and used on the activity's UI thread.
 */
public class WebViewPlugin {
    /**
     * Set only on the UI thread. loadURL's runnable queues behind the constructor's on the same
     * thread, so it is set by then.
     */
    private WebView mWebView;

    public WebViewPlugin(final String gameObject, final String customSchema) {
        // UnityPlayer.currentActivity must be set before construction, or this throws.
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ProgressBar indicator = new ProgressBar(activity);
                indicator.setVisibility(View.GONE);
                mWebView = new WebView(activity);
                // Pages call Unity by setting location to "schema:payload" from JavaScript.
                mWebView.getSettings().setJavaScriptEnabled(true);
                // The client is made here so its timeout Handler runs on the UI thread.
                mWebView.setWebViewClient(new WebViewClientUnity(
                        new WebViewClientConfig(gameObject, customSchema), indicator));
                // The WebView goes in before the indicator, so the indicator draws on top and is
                // the last child.
                activity.addContentView(mWebView, new LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                activity.addContentView(indicator, new FrameLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }
        });
    }

    public void loadURL(final String url) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mWebView.loadUrl(url);
            }
        });
    }
}
