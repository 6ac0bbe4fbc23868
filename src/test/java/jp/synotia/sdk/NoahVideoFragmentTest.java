/*
 * Tests the video ad screen against a local AdServer. setUp configures Noah with the server's URL,
 * key and secret and the guid g2. It registers two clips with ShadowMediaPlayer: v1.mp4, 3000 ms
 * long, and broken.mp4, which fails 1500 ms in. It also records every MediaPlayer created. start()
 * launches NoahVideoActivity and feeds the TextureView's listener a surface so playback begins.
 * The tests then move the main looper's clock with idle() and check the result intent, any error
 * dialog and the reports the server recorded.
 */
package jp.synotia.sdk;

import static jp.synotia.sdk.NoahWidgetActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import adserver.AdServer;

import jp.synotia.sdk.framework.util.ThreadManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class NoahVideoFragmentTest {
    private AdServer server;
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    private NoahVideoActivity activity;
    private TextureView.SurfaceTextureListener surface;
    /**
     * One texture serves both the availability call and the update calls.
     */
    private final SurfaceTexture texture = new SurfaceTexture(0);

    @Before
    public void setUp() throws Exception {
        server = new AdServer("key2", "secret2");
        // The guid g2 is what reports are expected to carry.
        Noah.setup(RuntimeEnvironment.getApplication(), server.url(), "key2", "secret2", "g2", 0);
        // MediaInfo(3000, 0) gives a 3000 ms clip that is prepared at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url() + "v1.mp4"),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(3000, 0);
        // The error fires at 1500 ms of playback.
        broken.scheduleErrorAtOffset(1500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url() + "broken.mp4"), broken);
        // Keeps each created player so a test can check that playback started.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Advances the main looper's clock, so scheduled playback events and delayed UI steps run.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Starts the host with the fragment, and plays once the texture is there. */
    private void start(String video) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoahVideoActivity.class)
                .putExtra("video_id", "v1").putExtra("video_url", server.url() + video)
                .putExtra("title", "Title").putExtra("notice", "Watch to the end").putExtra("uid", "u2")
                .putExtra("orientation", 0).putExtra("game_orientation", 1);
        activity = Robolectric.buildActivity(NoahVideoActivity.class, intent).setup().get();
        idle(10);
        // The TextureView is the first child of the surface layout.
        ViewGroup layout = (ViewGroup) id("jp_synotia_sdk_video_surface_layout");
        surface = ((TextureView) layout.getChildAt(0)).getSurfaceTextureListener();
        // The listener is called by hand with a 640 by 360 surface, which is what makes the
        // fragment start playing.
        surface.onSurfaceTextureAvailable(texture, 640, 360);
        idle(600);
        assertEquals(View.VISIBLE, layout.getVisibility());
    }

    private View id(String name) {
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    /**
     * The result code is RESULT_OK in both outcomes; the default !completed makes a missing extra
     * fail the check.
     */
    private void assertResult(boolean completed) throws Exception {
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("v1", result.getStringExtra("video_id"));
        assertEquals(completed, result.getBooleanExtra("video_comp_result", !completed));
    }

    /**
     * Waits for the dialog to appear, then presses its OK button.
     */
    private void clickOk() throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void playedToTheEndReportsFinishAndReturnsCompleted() throws Exception {
        start("v1.mp4");
        assertTrue(players.get(0).isPlaying());
        idle(1000);
        surface.onSurfaceTextureUpdated(texture);
        // 600 ms in start plus 1000 plus 2500 passes the clip's 3000 ms end.
        idle(2500);
        assertResult(true);
        List<Map<String, String>> reports = server.reports();
        // Exactly one report, the finish, reaches the server.
        assertEquals(1, reports.size());
        assertEquals("finish", reports.get(0).get("report"));
        assertEquals("g2", reports.get(0).get("guid"));
        assertEquals("v1", reports.get(0).get("video_id"));
        assertEquals("u2", reports.get(0).get("uid"));
    }

    @Test
    public void closedEarlyReportsCancelWithPositionAndDuration() throws Exception {
        start("v1.mp4");
        idle(1000);
        surface.onSurfaceTextureUpdated(texture);
        id("jp_synotia_sdk_close_button").performClick();
        idle(600);
        assertResult(false);
        waitFor(() -> server.reports().size() == 1);
        Map<String, String> report = server.reports().get(0);
        assertEquals("cancel", report.get("report"));
        // At least the 1000 ms idled before the close has played, and the duration is the 3000 ms
        // from MediaInfo.
        assertTrue(Integer.parseInt(report.get("position")) >= 1000);
        assertEquals("3000", report.get("duration"));
    }

    @Test
    public void backClosesAsTheCloseButtonDoes() throws Exception {
        start("v1.mp4");
        idle(1000);
        // Back is sent as a down and an up event.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(600);
        assertResult(false);
        waitFor(() -> server.reports().size() == 1);
        assertEquals("cancel", server.reports().get(0).get("report"));
    }

    @Test
    public void playbackErrorShowsDialogWhoseOkCloses() throws Exception {
        start("broken.mp4");
        surface.onSurfaceTextureUpdated(texture);
        // 600 ms in start plus 1000 passes the error scheduled at 1500 ms.
        idle(1000);
        clickOk();
        idle(600);
        // A clip that fails after its first frames is a cancel, never a finish.
        assertResult(false);
        waitFor(() -> server.reports().size() == 1);
        // Waits 300 ms more so a second report would have arrived before the count is checked.
        Thread.sleep(300);
        assertEquals(1, server.reports().size());
        assertEquals("cancel", server.reports().get(0).get("report"));
    }

    @Test
    public void refusedFinishShowsDialogWhoseOkCloses() throws Exception {
        // With the wrong secret the server refuses the finish, so it records no report, and the
        // error dialog's OK closes the screen as not completed.
        Noah.setup(RuntimeEnvironment.getApplication(), server.url(), "key2", "wrong", "g2", 0);
        start("v1.mp4");
        idle(1000);
        surface.onSurfaceTextureUpdated(texture);
        idle(2500);
        clickOk();
        idle(600);
        assertResult(false);
        assertTrue(server.reports().isEmpty());
    }

    @Test
    public void finishRefusedAfterTheScreenClosedShowsNoDialog() throws Exception {
        Noah.setup(RuntimeEnvironment.getApplication(), server.url(), "key2", "wrong", "g2", 0);
        start("v1.mp4");
        // Both pool threads are held, so the finish request waits while the user closes.
        CountDownLatch hold = new CountDownLatch(1);
        try {
            for (int i = 0; i < 2; i++) {
                // Each task blocks on hold, so the finish request queues behind them.
                ThreadManager.getThreadPool().submit(() -> {
                    hold.await();
                    return null;
                });
            }
            idle(1000);
            surface.onSurfaceTextureUpdated(texture);
            idle(2500);
            id("jp_synotia_sdk_close_button").performClick();
            idle(600);
            assertResult(false);
        } finally {
            // Released in finally so the pool threads are freed even when an assertion fails.
            hold.countDown();
        }
        // The finish request runs only after the screen has closed, and its refusal is logged with
        // status 401.
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("HTTP REQUEST FAILED: 401")));
        idle(100);
        // A refusal that arrives after closing shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
