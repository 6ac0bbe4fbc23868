package jp.synotia.sdk.framework.util;

import android.os.Handler;

import java.util.concurrent.Executor;

/**
 * Task implements Runnable and manage how to execute work on a background thread.
 * You can get result by implementing OnFinishedListener as normally.
 *
 * @param <T> Type to return in onFinished of OnFinishedListener
 * @see OnFinishedListener
 */
public abstract class Task<T> implements Runnable, OnFinishedListener<T> {
    /**
     * Successful.
     */
    public static final int SUCCESS = 0;

    /**
     * Status for a failed task. Use it when the task should fail
     * for a reason other than an exception.
     */
    public static final int ERROR_TASK_FAILED = -1;

    /**
     * Status for a failure caused by an exception.
     * Exception can get by ErrorStatus in onFinished.
     */
    public static final int ERROR_EXCEPTION = -2;

    public static class ErrorStatus {
        private int mErrorCode;

        private String mErrorMessage;

        private Exception mException;

        public ErrorStatus(int errorCode, String message, Exception exception) {
            mErrorCode = errorCode;
            mErrorMessage = message;
            mException = exception;
        }

        public int getErrorCode() {
            return mErrorCode;
        }

        public String getErrorMessage() {
            return mErrorMessage;
        }

        public Exception getException() {
            return mException;
        }
    }

    private volatile boolean mIsCanceled = false;

    private int mStatus = SUCCESS;

    private boolean mIsFailed = false;

    private OnFinishedListener<T> mListener = null;

    private ErrorStatus mErrorStatus = null;

    protected Task() {
    }

    /**
     * Constructor
     *
     * @param listener Listener of callback
     */
    protected Task(OnFinishedListener<T> listener) {
        mListener = listener;
    }

    /**
     * Canceled the task. Called onFinished of listener will not be called
     * after call cancel.
     */
    public final void cancel() {
        mIsCanceled = true;
    }

    /**
     * Do execute background task in this method.
     */
    public abstract T doInBackGround();

    /**
     * Execute a background work with default ExecutorService of ThreadManager.
     */
    public final void execute() {
        execute(ThreadManager.getThreadPool());
    }

    /**
     * Execute a background work.
     *
     * @param executor
     */
    public final void execute(Executor executor) {
        if (executor == null) {
            throw new NullPointerException("executor is null");
        }

        executor.execute(this);
    }

    /**
     * Whether to cancel the task.
     *
     * @return "true" when cancel, otherwise "false".
     * @see cancel
     */
    public final boolean isCanceled() {
        return mIsCanceled;
    }

    protected boolean isFailed() {
        return mIsFailed;
    }

    /**
     * Task is its own listener. This default forwards to the registered listener, and a subclass
     * may override it to take the result directly.
     */
    @Override
    public void onFinished(int status, T result, ErrorStatus errorStatus) {
        if (mListener != null) {
            mListener.onFinished(status, result, errorStatus);
        }
    }

    /**
     * Post background execution to the handler.
     *
     * @param handler Handler
     */
    public final void post(Handler handler) {
        if (handler == null) {
            throw new NullPointerException("handler is null");
        }

        // Runs the whole task, doInBackGround included, on the handler's thread.
        handler.post(this);
    }

    @Override
    public final void run() {
        // Cancel is checked before the work, after it and again on the main thread, so a cancel
        // before delivery suppresses onFinished. doInBackGround itself is not interrupted; it must
        // poll isCanceled to stop early.
        if (mIsCanceled) {
            return;
        }

        // Exceptions from doInBackGround are not caught here and onFinished is then not called.
        // Report failures through saveErrorState instead.
        final T resultForListener = doInBackGround();

        if (mIsCanceled) {
            return;
        }

        // The result is always delivered on the main handler, whatever executor or handler ran the
        // task.
        ThreadManager.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mIsCanceled) {
                    return;
                }
                onFinished(mStatus, resultForListener, mErrorStatus);
            }
        });
    }

    /**
     * When this method is called,
     * call onFinished of the listener with "ERROR_TASK_FAILED" status after the end of the task.
     */
    protected final void saveErrorState() {
        saveErrorState(ERROR_TASK_FAILED, "The task is failed.", null);
    }

    /**
     * When this method is called,
     * call onFinished of the listener with exception after the end of the task.
     *
     * @param status
     * @param exception
     */
    protected final void saveErrorState(int status, Exception exception) {
        // The message is exception.getMessage(), which may be null. A null exception throws
        // NullPointerException.
        saveErrorState(status, exception.getMessage(), exception);
    }

    /**
     * When this method is called,
     * call onFinished of the listener with error message after the end of the task.
     *
     * @param status
     * @param message
     */
    protected final void saveErrorState(int status, String message) {
        saveErrorState(status, message, null);
    }

    protected void saveErrorState(int status, String message, Exception exception) {
        // SUCCESS is reserved for no error, so a failure must carry a different status.
        if (status == SUCCESS) {
            throw new IllegalArgumentException("Status is same as SUCCESS.");
        }

        // This state is never reset, so a task that failed once still reports that failure if it
        // runs again.
        mStatus = status;
        mErrorStatus = new ErrorStatus(status, message, exception);
        mIsFailed = true;
    }

    /**
     * Set callback to when work is finished. Because it will be executed on the UI thread,
     * can be receive the result simply.
     * But, how to call may not be synchronized.
     * <p/>
     * If cancel have been called, onFinished will not be called.
     *
     * @param listener Listener of callback
     * @see cancel
     */
    public void setOnFinishedListener(OnFinishedListener<T> listener) {
        mListener = listener;
    }
}
