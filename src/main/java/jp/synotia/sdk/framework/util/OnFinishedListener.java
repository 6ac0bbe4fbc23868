package jp.synotia.sdk.framework.util;

/**
 * Callback when a task has finished.
 *
 * @param <T> Type of the result
 * @see Task
 */
public interface OnFinishedListener<T> {
    /**
     * @param status      Task.SUCCESS or an error status
     * @param result      Result of the task
     * @param errorStatus Error information, or null when the task succeeded
     */
    public void onFinished(int status, T result, Task.ErrorStatus errorStatus);
}
