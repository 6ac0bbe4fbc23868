/*
 * Drives the widget activity under Robolectric against a local ad server and checks three things:
 * what the widget shows, which links it handles and which result it reports. Each test starts the
 * activity with an intent carrying the widget, background and close-image URLs. Results are read
 * back from log lines beginning with "widget result:", so setUp clears the log after Noah.setup.
 * Another test feeds the Noah callback handler directly to see which activity each link starts.
 * waitFor, shared with the framework tests, pumps the main looper and sleeps between checks so
 * background work has time to finish.
 */
package jp.synotia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import adserver.AdServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NoahWidgetActivityTest {
    /**
     * Local ad server built with the same key and secret that setUp passes to Noah.setup; stopped
     * after each test.
     */
    private AdServer server;
    private Activity app;

    @Before
    public void setUp() throws Exception {
        server = new AdServer("key1", "secret1");
        app = Robolectric.setupActivity(Activity.class);
        // Needs the server first because it takes its URL; the last argument 1 shows up as
        // orientation=1 in every offer URL the tests expect.
        Noah.setup(app, server.url(), "key1", "secret1", "g1", 1);
        // Drops log lines from setup so results() sees only what the test itself causes.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Tries up to 500 times, each advancing the paused main looper by 50 ms and sleeping 20 ms of
     * real time, so at most about 10 s of real waiting; the final assert fails the test if the
     * condition never held.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * closeImage is appended to the server URL, so a test can pick an image the server has or one
     * it lacks; setup() runs create, start and resume before the window is given focus.
     */
    private ActivityController<NoahWidgetActivity> start(String closeImage) {
        Intent intent = new Intent(app, NoahWidgetActivity.class)
                .putExtra("uid", "u1").putExtra("orientation", 0).putExtra("background_color", "#204080")
                .putExtra("widget_url", server.url() + "widget?guid=g1")
                .putExtra("back_image_url", server.url() + "widget/background.png")
                .putExtra("close_image_url", server.url() + closeImage);
        return Robolectric.buildActivity(NoahWidgetActivity.class, intent).setup().windowFocusChanged(true);
    }

    /**
     * Keeps matching messages in log order; an empty list means no result has been reported yet.
     */
    private static List<String> results() {
        List<String> list = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith("widget result:")) {
                list.add(item.msg);
            }
        }
        return list;
    }

    /**
     * Looks up the view by resource name at run time, so the test needs no compile-time R
     * reference.
     */
    private View id(Activity a, String name) {
        return a.findViewById(a.getResources().getIdentifier(name, "id", a.getPackageName()));
    }

    @Test
    public void opensWidgetFromServerAndCloseButtonSends900() throws Exception {
        NoahWidgetActivity activity = start("widget/close.png").get();
        ViewGroup web = (ViewGroup) id(activity, "jp_synotia_sdk_widget_webview_layout");
        // The webview is added to this container later, so the test waits until it holds exactly
        // one child.
        waitFor(() -> web.getChildCount() == 1);
        WebView webView = (WebView) web.getChildAt(0);
        assertEquals(server.url() + "widget?guid=g1", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(((ImageView) id(activity, "jp_synotia_sdk_widget_back_image")).getDrawable());

        // a page link loads in place; a link the SDK handles closes the widget
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, server.url() + "offer"));
        id(activity, "jp_synotia_sdk_close_button").performClick();
        // Clicking close finishes the activity and reports code 900 with an empty link.
        waitFor(activity::isFinishing);
        assertEquals(List.of("widget result:900 link:"), results());
    }

    @Test
    public void handledLinkClosesWith900AndLinkAndHandlerOpensOfferPage() throws Exception {
        NoahWidgetActivity activity = start("widget/close.png").get();
        ViewGroup web = (ViewGroup) id(activity, "jp_synotia_sdk_widget_webview_layout");
        waitFor(() -> web.getChildCount() == 1);
        WebView webView = (WebView) web.getChildAt(0);
        // true means the client took the link itself instead of loading it, so the widget closes
        // with that link in its result.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "open-offer:"));
        waitFor(activity::isFinishing);
        assertEquals(List.of("widget result:900 link:open-offer:"), results());
        // The handler then opens the offer page: server URL plus guid g1 and orientation 1, both
        // from setup.
        assertEquals(server.url() + "offer?guid=g1&orientation=1", shadowOf(app).getNextStartedActivity().getDataString());
    }

    /**
     * Uses message code 15, the one the widget handler acts on in these tests.
     */
    private static void send(int result, String link) {
        send(15, result, link);
    }

    /**
     * Puts result and link in the message's data bundle, posts it to a new callback handler and
     * idles the main looper so it is handled before this returns.
     */
    private static void send(int what, int result, String link) {
        Message msg = new Message();
        msg.what = what;
        Bundle bundle = new Bundle();
        bundle.putInt("result", result);
        bundle.putString("link", link);
        msg.setData(bundle);
        new Noah.NoahCallbackHandler().sendMessage(msg);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void handlerStartsWhatEachLinkAsks() {
        // Each pair is a link and the data URI the started activity must get: an open-browser
        // link's url parameter is decoded, store links pass unchanged, and an offer-detail link
        // appends detail with its value still percent-encoded.
        String[][] cases = {
                {"open-browser:?url=http%3A%2F%2F127.0.0.1%2Fa%3Fb%3D1", "http://127.0.0.1/a?b=1"},
                {"market://details?id=x", "market://details?id=x"},
                {"https://play.google.com/store/apps/details?id=x", "https://play.google.com/store/apps/details?id=x"},
                {"open-offer-detail:?url=d%201", server.url() + "offer?guid=g1&orientation=1&detail=d%201"}};
        for (String[] c : cases) {
            send(900, c[0]);
            // getNextStartedActivity takes the intent off the queue, so each case sees only its
            // own start.
            assertEquals(c[0], c[1], shadowOf(app).getNextStartedActivity().getDataString());
        }
        // Result 800 with a store link starts nothing; the null check below covers this send and
        // the next two, since any start would leave an intent queued.
        send(800, "market://details?id=x");
        // a message that is not the widget's starts nothing
        send(16, 900, "market://details?id=x");
        send(900, "https://127.0.0.1/page");
        assertNull(shadowOf(app).getNextStartedActivity());

        // from a plain context the page starts in a new task
        Noah.setup(app.getApplication(), server.url(), "key1", "secret1", "g1", 1);
        send(900, "market://details?id=y");
        Intent started = shadowOf(app.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=y", started.getDataString());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void failedImageShowsErrorDialogWhoseOkSends901() throws Exception {
        // missing.png makes the close image fail to load, which brings up the error dialog.
        NoahWidgetActivity activity = start("widget/missing.png").get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // Back leaves the dialog up: OK is the way out, and it sends the result
        ShadowDialog.getLatestDialog().onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
        // OK finishes the activity and reports code 901 with an empty link.
        assertEquals(List.of("widget result:901 link:"), results());
    }

    @Test
    public void leavingTheScreenSends900() throws Exception {
        ActivityController<NoahWidgetActivity> controller = start("widget/close.png");
        // Pausing alone finishes the activity and reports 900, with no button pressed.
        controller.pause();
        waitFor(() -> !results().isEmpty());
        assertTrue(controller.get().isFinishing());
        assertEquals(List.of("widget result:900 link:"), results());
    }
}
