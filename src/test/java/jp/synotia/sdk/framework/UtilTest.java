/*
 * Exercises the framework's utility classes, one area per test: encryption and HMAC, the state
 * machine's event flow, background tasks and the thread manager, the logger's switches, stream and
 * bitmap helpers, and permission and intent checks. The logger test changes global settings, so it
 * sets them back to null in finally. Task results arrive asynchronously and are waited for with
 * the widget test's waitFor.
 */
package jp.synotia.sdk.framework;

import static java.nio.charset.StandardCharsets.UTF_8;
import static jp.synotia.sdk.NoahWidgetActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

import jp.synotia.sdk.framework.util.AppUtil;
import jp.synotia.sdk.framework.util.Crypt;
import jp.synotia.sdk.framework.util.ImageUtil;
import jp.synotia.sdk.framework.util.IoUtil;
import jp.synotia.sdk.framework.util.Logger;
import jp.synotia.sdk.framework.util.StateMachine;
import jp.synotia.sdk.framework.util.Task;
import jp.synotia.sdk.framework.util.ThreadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void cryptRoundTripsEcbAndIvAndMakesHmac() throws Exception {
        // 16 bytes, a valid AES key length.
        byte[] key = "0123456789abcdef".getBytes(UTF_8);
        byte[] data = "a secret message".getBytes(UTF_8);
        byte[] ecb = Crypt.create().encrypt(data, key);
        // The ciphertext must not show the plaintext word, and must decrypt back to the same bytes
        // with the same key.
        assertFalse(new String(ecb, UTF_8).contains("secret"));
        assertArrayEquals(data, Crypt.create().decrypt(ecb, key));

        byte[] iv = Crypt.createRandomBytes(16);
        // With an explicit random IV, decrypt must be given that same IV.
        byte[] cbc = Crypt.create("AES/CBC/PKCS5Padding").encrypt(data, iv, key);
        assertArrayEquals(data, Crypt.create("AES/CBC/PKCS5Padding").decrypt(cbc, iv, key));
        // without an IV, decrypt takes the one the last encryption made
        Crypt crypt = Crypt.create("AES/CBC/PKCS5Padding");
        byte[] first = crypt.encrypt(data, key);
        assertArrayEquals(data, crypt.decrypt(first, key));
        // the next encryption without an IV gets a fresh one, not the last one again
        byte[] second = crypt.encrypt(data, key);
        assertFalse(Arrays.equals(first, second));
        assertArrayEquals(data, crypt.decrypt(second, key));

        StringBuilder hex = new StringBuilder();
        // hmacSha256 takes the message first and the key second; each byte becomes two lowercase
        // hex digits to compare with a fixed expected digest.
        for (byte b : Crypt.hmacSha256("what do ya want for nothing?".getBytes(UTF_8), "Jefe".getBytes(UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843", hex.toString());
    }

    @Test
    public void stateMachineMovesThroughItsStatesToTheFinalOne() {
        // Records hooks and parent handling in call order for the final assert.
        List<String> log = new ArrayList<String>();
        // Catch-all parent that logs every event it gets and reports it handled.
        StateMachine.State parent = new StateMachine.State() {
            @Override
            public boolean handleEvent(int eventId, Object obj) {
                log.add("parent:" + eventId);
                return true;
            }
        };
        // Goes to the final state on any event.
        StateMachine.State last = new StateMachine.State() {
            @Override
            public boolean handleEvent(int eventId, Object obj) {
                transitToFinalState();
                return true;
            }
            @Override
            public void onEnter() {
                log.add("enter last");
            }
            @Override
            public void onExit() {
                log.add("exit last");
            }
        };
        // Child of parent: handles only event 1, moving to last; any other event returns false and
        // is passed up to parent.
        StateMachine.State first = new StateMachine.State(parent) {
            @Override
            public boolean handleEvent(int eventId, Object obj) {
                if (eventId != 1) {
                    return false;
                }
                transitTo(last);
                return true;
            }
            @Override
            public void onEnter() {
                log.add("enter first");
            }
            @Override
            public void onExit() {
                log.add("exit first");
            }
        };
        StateMachine machine = new StateMachine(first);
        machine.setOnArrivedFinalStateListener(m -> log.add("final"));
        machine.start();
        assertTrue(machine.isRunning());
        // Trace: start entered first; event 3 is refused by first and logged by parent; event 1
        // exits first and enters last; event 2 makes last go final, which exits last, calls the
        // listener and stops the machine.
        machine.sendEvent(3);
        machine.sendEvent(1);
        machine.sendEvent(2);
        assertFalse(machine.isRunning());
        assertEquals(List.of("enter first", "parent:3", "exit first", "enter last", "exit last", "final"), log);
    }

    @Test
    public void taskReportsErrorsAndNotAfterCancelThroughThreadManager() throws Exception {
        List<Object[]> got = new ArrayList<Object[]>();
        List<String> threads = Collections.synchronizedList(new ArrayList<String>());
        // Cancels itself inside its background work; its listener must never run, since got ends
        // with only the failing task's entry.
        new Task<String>((status, result, error) -> got.add(new Object[] {status, result, error})) {
            @Override
            public String doInBackGround() {
                cancel();
                // Lets waitFor know the canceled task has run before listener calls are counted.
                threads.add("canceled");
                return "canceled";
            }
        }.execute();
        Task<String> failing = new Task<String>() {
            @Override
            public String doInBackGround() {
                threads.add(Thread.currentThread().getName());
                // Stores an error state but still returns a value; the listener gets the error
                // code, the value and an error status carrying the exception's message.
                saveErrorState(Task.ERROR_EXCEPTION, new IOException("boom"));
                return "partial";
            }
        };
        failing.setOnFinishedListener((status, result, error) -> got.add(new Object[] {status, result, error}));
        // Runs the task on the ThreadManager handler's thread, which the contains check below
        // identifies by the class's name.
        failing.post(ThreadManager.getHandler());
        waitFor(() -> got.size() == 1 && threads.size() == 2);
        // Idles once more so a late listener call from the canceled task would show up in the
        // count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        assertEquals(Task.ERROR_EXCEPTION, got.get(0)[0]);
        assertEquals("partial", got.get(0)[1]);
        assertEquals("boom", ((Task.ErrorStatus) got.get(0)[2]).getErrorMessage());
        assertTrue(threads.contains(ThreadManager.class.getName()));

        ExecutorService pool = ThreadManager.getThreadPool();
        // quit shuts the current pool down, and the next getThreadPool builds a new one.
        ThreadManager.quit();
        assertTrue(pool.isShutdown());
        assertNotSame(pool, ThreadManager.getThreadPool());
    }

    @Test
    public void loggerWritesByItsConditionsToItsOutput() {
        List<String> out = new ArrayList<String>();
        // Collects output in a list, with the level written as the number passed to output.
        Logger.setOutput(new Logger.LogOutput() {
            @Override
            public void exception(String tag, String msg, Throwable tr) {
                out.add("exception " + msg + " " + tr.getMessage());
            }
            @Override
            public void output(int level, String tag, String msg) {
                out.add(level + " " + msg);
            }
        });
        try {
            // With the default condition, d is dropped, e is written at level 6 (Log.ERROR), and e
            // with a throwable goes to exception instead of output.
            Logger.d("hidden in a release build");
            Logger.e("error");
            Logger.e("failed", new IOException("io"));
            // Turns default logging off and debug logging on: v is then written at level 2
            // (Log.VERBOSE) and w is dropped.
            Logger.setDefaultCondition(new Logger.LogCondition() {
                @Override
                public boolean defaultCondition() {
                    return false;
                }
                @Override
                public boolean debugCondition() {
                    return true;
                }
            });
            Logger.v("shown when debugging");
            Logger.w("hidden");
        } finally {
            // Restores the globals even if a logging call throws.
            Logger.setOutput(null);
            Logger.setDefaultCondition(null);
        }
        assertEquals(List.of("6 error", "exception failed io", "2 shown when debugging"), out);
    }

    @Test
    public void ioAndImageUtilsReadResizeAndSubsample() throws Exception {
        // The given charset, here Shift_JIS, is used to decode, so multibyte text comes back
        // intact.
        assertEquals("日本語", IoUtil.readStreamToString(new ByteArrayInputStream("日本語".getBytes("Shift_JIS")), "Shift_JIS"));
        // A nonzero last byte in a 20000-byte stream shows nothing is lost at the end.
        byte[] big = new byte[20000];
        big[19999] = 7;
        assertArrayEquals(big, IoUtil.readStream(new ByteArrayInputStream(big)));

        // Resizes to the exact width and height asked, ignoring the source's 2:1 shape.
        Bitmap resized = ImageUtil.createResizedBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888), 20, 10);
        assertEquals(20, resized.getWidth());
        assertEquals(10, resized.getHeight());
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.density = 2f;
        // Here the result is pixels times density: 22 at density 2 gives 44.
        assertEquals(44, ImageUtil.pixelToDip(metrics, 22));

        // A 400 by 400 PNG written to the app's cache dir for loadScaledBitmap to read back
        // through a file URI.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(ImageUtil.createPNGImage(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
        }
        // 400 px asked as 50 px is 8 times larger: decoded at a quarter
        Bitmap scaled = ImageUtil.loadScaledBitmap(RuntimeEnvironment.getApplication(), Uri.fromFile(file), 50, 50);
        // The decoded width stays above the asked 50 px.
        assertEquals(100, scaled.getWidth());
    }

    @Test
    public void appUtilChecksIntentsAndPermissionsAndOpensBrowser() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The test app holds INTERNET but not CAMERA.
        assertTrue(AppUtil.hasPermission(activity, Manifest.permission.INTERNET));
        assertFalse(AppUtil.hasPermission(activity, Manifest.permission.CAMERA));
        // No activity answers the market URI yet; after a ResolveInfo is registered for the same
        // ACTION_VIEW intent, it can be opened.
        assertFalse(AppUtil.canOpenIntentUri(activity, "market://details?id=x"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "Store";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=x")), info);
        assertTrue(AppUtil.canOpenIntentUri(activity, "market://details?id=x"));

        // Sends the URL as an ACTION_VIEW intent, which Robolectric records instead of launching.
        AppUtil.openExternalBrowser(activity, "http://127.0.0.1/page");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://127.0.0.1/page", started.getDataString());
    }
}
