/*
 * Lazily creates and hands out shared threading helpers: one background HandlerThread with its
 * Handler, a Handler on the main looper, and a fixed-size executor. Every accessor is a static
 * synchronized method on the class, so each helper is built once until quit() tears down the
 * background thread and pool, and the next call rebuilds them.
 */
package jp.synotia.sdk.framework.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadManager {
    private static final int MAX_THREAD_POOL = 2;
    private static ThreadManager INSTANCE = null;

    /**
     * Read only when the background thread or pool is next created, so changing these afterwards
     * has no effect until quit() runs.
     */
    private static String sHandlerName = ThreadManager.class.getName();
    private static int sMaxThreadPool = MAX_THREAD_POOL;

    private HandlerThread mHandlerThread = null;
    private Handler mHandler = null;
    private ExecutorService mThreadPool = null;
    private Handler mMainHandler = null;

    public static synchronized Handler getHandler() {
        ThreadManager manager = getInstance();
        if (manager.mHandler == null) {
            manager.mHandlerThread = new HandlerThread(sHandlerName);
            manager.mHandlerThread.start();
            manager.mHandler = new Handler(manager.mHandlerThread.getLooper());
        }
        return manager.mHandler;
    }

    /**
     * Not synchronized itself; every caller shown is a static synchronized method holding the
     * class lock.
     */
    private static ThreadManager getInstance() {
        if (INSTANCE == null) INSTANCE = new ThreadManager();
        return INSTANCE;
    }

    public static synchronized Handler getMainHandler() {
        ThreadManager manager = getInstance();
        if (manager.mMainHandler == null) {
            manager.mMainHandler = new Handler(Looper.getMainLooper());
        }
        return manager.mMainHandler;
    }

    public static synchronized ExecutorService getThreadPool() {
        ThreadManager manager = getInstance();
        if (manager.mThreadPool == null) {
            // A pool size of zero or less makes newFixedThreadPool throw IllegalArgumentException.
            manager.mThreadPool = Executors.newFixedThreadPool(sMaxThreadPool);
        }
        return manager.mThreadPool;
    }

    public static synchronized void quit() {
        ThreadManager manager = getInstance();
        if (manager.mHandlerThread != null) {
            manager.mHandlerThread.quit();
            manager.mHandlerThread = null;
        }
        if (manager.mThreadPool != null) {
            // shutdown() lets queued tasks finish but rejects new ones, including those sent
            // through references callers already hold.
            manager.mThreadPool.shutdown();
            manager.mThreadPool = null;
        }
        manager.mHandler = null;
    }

    public static void setHandlerName(String name) {
        sHandlerName = name;
    }

    public static void setMaxThreadPool(int maxThreadPool) {
        sMaxThreadPool = maxThreadPool;
    }

}
