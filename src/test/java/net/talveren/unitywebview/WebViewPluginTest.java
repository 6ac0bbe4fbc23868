/*
 * Runs the web view plug-in on top of the game activity and checks how its WebViewClient handles
 * links, load errors and timeouts. setUp loads a page and takes the client from the web view, so
 * each test drives the client's callbacks by hand. Whatever the plug-in forwards to Unity is read
 * back from log lines tagged "Unity", each shaped as object.method(argument). Page start and
 * finish drive both the loading indicator and a timeout that fires on the main looper.
 */
package net.talveren.unitywebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.calvotor.sgn.heaven.HeavenAppActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WebViewPluginTest {
    private static final String URL = "http://127.0.0.1/index.html";

    private WebView mWebView;
    private ProgressBar mIndicator;
    private WebViewClient mClient;

    /** The game's activity is up; Unity creates the plug-in and loads a page. */
    @Before
    public void setUp() {
        ViewGroup content = Robolectric.buildActivity(HeavenAppActivity.class).setup().get()
                .findViewById(android.R.id.content);
        ShadowLog.clear();
        // WebViewObject becomes the prefix of each forwarded message, and links with the "unity"
        // scheme go to CallFromJS, as the scheme test shows.
        new WebViewPlugin("WebViewObject", "unity").loadURL(URL);
        // Idles so views added through the main looper are attached before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Added last, so drawn over the activity's own views.
        mWebView = (WebView) content.getChildAt(content.getChildCount() - 2);
        // The web view is second to last and the indicator last; both casts rely on that order.
        mIndicator = (ProgressBar) content.getChildAt(content.getChildCount() - 1);
        mClient = shadowOf(mWebView).getWebViewClient();
    }

    /**
     * Keeps only the "Unity" tag's messages, in log order.
     */
    private static List<String> sentToUnity() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void loadsUrlOverActivityWithIndicatorWhileLoading() {
        assertEquals(URL, shadowOf(mWebView).getLastLoadedUrl());
        assertEquals(View.GONE, mIndicator.getVisibility());
        mClient.onPageStarted(mWebView, URL, null);
        // The indicator shows from page start until page finish.
        assertEquals(View.VISIBLE, mIndicator.getVisibility());
        mClient.onPageFinished(mWebView, URL);
        assertEquals(View.GONE, mIndicator.getVisibility());
    }

    @Test
    public void schemeLinkGoesToCallFromJS() {
        assertTrue(mClient.shouldOverrideUrlLoading(mWebView, "unity:open?id=3"));
        // The scheme and colon are stripped, leaving open?id=3 as the argument, and the page stays
        // on URL.
        assertEquals(Arrays.asList("WebViewObject.CallFromJS(open?id=3)"), sentToUnity());
        assertEquals(URL, shadowOf(mWebView).getLastLoadedUrl());
    }

    @Test
    public void parentTargetLinkGoesToExternalBrowser() {
        String link = "http://127.0.0.1/news?target=_parent";
        // A link with target=_parent is handed over whole, unchanged, and not loaded.
        assertTrue(mClient.shouldOverrideUrlLoading(mWebView, link));
        assertEquals(Arrays.asList("WebViewObject.InvokeExternalBrowser(" + link + ")"),
                sentToUnity());
        assertEquals(URL, shadowOf(mWebView).getLastLoadedUrl());
    }

    @Test
    public void otherLinkLoadsWithDummyParameter() {
        mClient.shouldOverrideUrlLoading(mWebView, "http://127.0.0.1/a");
        // Other links are reloaded with a dummy parameter of digits, joined with ? when there is
        // no query and & when there is one; nothing goes to Unity.
        assertTrue(shadowOf(mWebView).getLastLoadedUrl().matches("http://127\\.0\\.0\\.1/a\\?dummy=\\d+"));
        mClient.shouldOverrideUrlLoading(mWebView, "http://127.0.0.1/a?b=1");
        assertTrue(shadowOf(mWebView).getLastLoadedUrl().matches("http://127\\.0\\.0\\.1/a\\?b=1&dummy=\\d+"));
        assertEquals(0, sentToUnity().size());
    }

    @Test
    public void loadErrorGoesToError() throws Exception {
        mClient.onReceivedError(mWebView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", URL);
        List<String> messages = sentToUnity();
        assertEquals(1, messages.size());
        String message = messages.get(0);
        assertTrue(message.startsWith("WebViewObject.Error("));
        // 20 is the length of "WebViewObject.Error(", so the substring is the JSON between the
        // parentheses.
        JSONObject args = new JSONObject(message.substring(20, message.length() - 1));
        assertEquals(URL, args.getString("url"));
        assertEquals("net::ERR_NAME_NOT_RESOLVED", args.getString("description"));
    }

    @Test
    public void unfinishedPageTimesOutAndFinishedPageDoesNot() throws Exception {
        mClient.onPageStarted(mWebView, URL, null);
        mClient.onPageFinished(mWebView, URL);
        // A page that finishes cancels its timer, so a full timeout of idling sends nothing.
        ShadowLooper.idleMainLooper(WebViewClientUnity.DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS);
        assertEquals(0, sentToUnity().size());

        String slow = "http://127.0.0.1/slow";
        mClient.onPageStarted(mWebView, slow, null);
        // One millisecond short of DEFAULT_TIMEOUT nothing is sent; the last millisecond fires the
        // timeout, whose JSON starts after the 22 characters of "WebViewObject.Timeout(".
        ShadowLooper.idleMainLooper(WebViewClientUnity.DEFAULT_TIMEOUT - 1, TimeUnit.MILLISECONDS);
        assertEquals(0, sentToUnity().size());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        List<String> messages = sentToUnity();
        assertEquals(1, messages.size());
        String message = messages.get(0);
        assertTrue(message.startsWith("WebViewObject.Timeout("));
        assertEquals(slow, new JSONObject(message.substring(22, message.length() - 1)).getString("url"));
    }
}
