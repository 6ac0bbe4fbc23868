/*
 * Static logging front end that writes to android.util.Log under one shared tag and mirrors each
 * message to an optional LogOutput sink. Verbose and debug calls are gated by debugCondition.
 * Info, warning and error calls are gated by defaultCondition. Both conditions come from an
 * optional LogCondition. The tag, sink and condition are process-wide statics set through the
 * setters, so they affect every later call from any class.
 */
package jp.synotia.sdk.framework.util;

import android.util.Log;

import jp.synotia.sdk.BuildConfig;

public class Logger {
    /**
     * Corresponding to Log.VERBOSE
     */
    public static final int VERBOSE = Log.VERBOSE;

    /**
     * Corresponding to Log.DEBUG
     */
    public static final int DEBUG = Log.DEBUG;

    /**
     * Corresponding to Log.INFO
     */
    public static final int INFO = Log.INFO;

    /**
     * Corresponding to Log.WARN
     */
    public static final int WARN = Log.WARN;

    /**
     * Corresponding to Log.ERROR
     */
    public static final int ERROR = Log.ERROR;

    /**
     * Defaults to an empty tag until setTag is called. Every log call reads the current value.
     */
    private static String sTag = "";
    /**
     * When null, messages go only to android.util.Log.
     */
    private static LogOutput sOutput = null;
    /**
     * When null, debug and verbose logging follow BuildConfig.DEBUG, and all other levels are on.
     */
    private static LogCondition sCondition = null;

    /**
     * Replace null characters.
     *
     * @param msg
     * @return If msg is null return "null", otherwise return msg
     */
    private static String createStr(String msg) {
        // android.util.Log is given "null" in place of a null message. The LogOutput sink still
        // gets the message unchanged, so it may see null.
        return msg == null ? "null" : msg;
    }

    public static void d(String msg) {
        d(debugCondition(), msg);
    }

    public static void d(boolean condition, String msg) {
        if (condition) {
            Log.d(sTag, createStr(msg));
            // The sink gets the raw msg, not the createStr value.
            output(DEBUG, sTag, msg);
        }
    }

    public static boolean debugCondition() {
        // Without a LogCondition, debug output follows the library's build type, so it is off in
        // release builds.
        return sCondition == null ? BuildConfig.DEBUG
                : sCondition.debugCondition();
    }

    public static boolean defaultCondition() {
        // Short-circuit: with no LogCondition this is true and the condition object is not called.
        return sCondition == null || sCondition.defaultCondition();
    }

    public static void e(String msg) {
        e(defaultCondition(), msg);
    }

    public static void e(String msg, Throwable tr) {
        e(defaultCondition(), msg, tr);
    }

    public static void e(boolean condition, String msg) {
        if (condition) {
            Log.e(sTag, createStr(msg));
            output(ERROR, sTag, msg);
        }
    }

    public static void e(boolean condition, String msg, Throwable tr) {
        if (condition) {
            Log.e(sTag, createStr(msg), tr);
            // A message with a Throwable goes to the sink's exception method instead of output, so
            // that path carries no level value.
            exception(sTag, msg, tr);
        }
    }

    private static void exception(String tag, String msg, Throwable tr) {
        if (sOutput != null) {
            sOutput.exception(tag, msg, tr);
        }
    }

    public static void i(String msg) {
        i(defaultCondition(), msg);
    }

    public static void i(boolean condition, String msg) {
        if (condition) {
            Log.i(sTag, createStr(msg));
            output(INFO, sTag, msg);
        }
    }

    /**
     * Level is one of the Log-valued constants above, so a sink can compare it with
     * android.util.Log levels.
     */
    private static void output(int level, String tag, String msg) {
        if (sOutput != null) {
            sOutput.output(level, tag, msg);
        }
    }

    /**
     * Passing null restores the defaults: BuildConfig.DEBUG for debug and verbose, always on for
     * the rest.
     */
    public static void setDefaultCondition(LogCondition condition) {
        sCondition = condition;
    }

    /**
     * @param output Logger Interface
     * @see Logger.LogOutput
     */
    public static void setOutput(LogOutput output) {
        sOutput = output;
    }

    /**
     * A null tag is stored as given and passed straight to android.util.Log.
     */
    public static void setTag(String tag) {
        sTag = tag;
    }

    public static void v(String msg) {
        // Verbose shares the debug gate, so both switch on or off together.
        v(debugCondition(), msg);
    }

    public static void v(boolean condition, String msg) {
        if (condition) {
            Log.v(sTag, createStr(msg));
            output(VERBOSE, sTag, msg);
        }
    }

    public static void w(String msg) {
        w(defaultCondition(), msg);
    }

    public static void w(boolean condition, String msg) {
        if (condition) {
            Log.w(sTag, createStr(msg));
            output(WARN, sTag, msg);
        }
    }

    /**
     * Logger Condition
     */
    public interface LogCondition {
        /**
         * conditions
         *
         * @return write condition
         */
        public boolean defaultCondition();

        /**
         * Debug condition
         *
         * @return Debug Condition
         */
        public boolean debugCondition();
    }

    /**
     * Logger Interface
     */
    public interface LogOutput {
        /**
         * Exception Event
         *
         * @param tag Logger Tag
         * @param msg Message
         * @param tr  Throwable
         */
        public void exception(String tag, String msg, Throwable tr);

        /**
         * Log output
         *
         * @param level Log Level
         * @param tag   Logger Tag
         * @param msg   Message
         */
        public void output(int level, String tag, String msg);
    }
}
