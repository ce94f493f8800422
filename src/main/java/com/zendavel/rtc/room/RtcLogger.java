/*
 * Per-class logging over android.util.Log, with tags made of "[rtc]" and the class's simple name.
 * Each method checks a threshold first. A logger's own level wins unless it is 7, in which case
 * the global level applies, and a message passes when its priority is at or above that threshold.
 * With both levels at their starting value of 7 nothing is written, not even errors.
 */
package com.zendavel.rtc.room;

import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

class RtcLogger {

    private final static Map<Class, RtcLogger> loggers = new ConcurrentHashMap<>();

    // Levels follow android.util.Log (2 verbose, 3 debug, 5 warn, 6 error); 7 means unset
    private static int globalLevel = 7;

    private final String tag;
    // 7: no own level, the global level applies
    private int level = 7;

    /**
     * Returns the logger for the class, creating it on first use. One logger is
     * kept per class and tagged with its simple name.
     */
    public static RtcLogger getInstance(final Class sourceClass) {
        // The check outside the lock avoids synchronizing on every lookup, and the second check
        // inside stops two threads from both creating a logger for the same class.
        if (!loggers.containsKey(sourceClass)) {
            synchronized (loggers) {
                if (!loggers.containsKey(sourceClass)) {
                    loggers.put(sourceClass, new RtcLogger(sourceClass.getSimpleName()));
                }
            }
        }

        return loggers.get(sourceClass);
    }

    /**
     * Example: 3 enables debug, warn and error on every logger whose own level is 7, but not
     * verbose.
     */
    public static void setGlobalLevel(final int level) {
        globalLevel = level;
    }

    private RtcLogger(final String tag) {
        this.tag = tag;
    }

    private boolean isVerboseEnabled() {
        return level <= 2 || (level == 7 && globalLevel <= 2);
    }

    private boolean isDebugEnabled() {
        return level <= 3 || (level == 7 && globalLevel <= 3);
    }

    private boolean isWarnEnabled() {
        return level <= 5 || (level == 7 && globalLevel <= 5);
    }

    private boolean isErrorEnabled() {
        return level <= 6 || (level == 7 && globalLevel <= 6);
    }

    // Long messages are printed in chunks of 2048 characters.
    public void debug(final String msg) {
        if (isDebugEnabled()) {
            int start = 0;
            // start is advanced inside the call after substring has taken its old value, so a
            // 5000-character message prints 0-2048, 2048-4096 and 4096-5000. An empty message
            // prints nothing.
            while (start < msg.length()) {
                Log.d("[rtc]" + tag, msg.substring(start, Math.min(msg.length(), start += 2048)));
            }
        }
    }

    // The label is ignored; long messages are printed in chunks of 2048 characters.
    public void debugChunked(final String label, final String msg) {
        if (isDebugEnabled()) {
            int start = 0;
            while (start < msg.length()) {
                Log.d("[rtc]" + tag, msg.substring(start, Math.min(msg.length(), start += 2048)));
            }
        }
    }

    /**
     * The label is ignored. The throwable goes to verbose output, and its stack trace is written
     * again at warn priority.
     */
    public void verboseWithTrace(final String label, final String msg, final Throwable throwable) {
        if (isVerboseEnabled()) {
            Log.v("[rtc]" + tag, msg, throwable);
            Log.w("[rtc]" + tag, Log.getStackTraceString(throwable));
        }
    }

    /**
     * The stack trace is written twice: once attached to the message and once as text.
     */
    public void errorWithTrace(final String msg, final Throwable throwable) {
        if (isErrorEnabled()) {
            Log.e("[rtc]" + tag, msg, throwable);
            Log.e("[rtc]" + tag, Log.getStackTraceString(throwable));
        }
    }

    public void warn(final String msg) {
        if (isWarnEnabled()) {
            Log.w("[rtc]" + tag, msg);
        }
    }

    public void verbose(final String label, final String msg) {
        if (isVerboseEnabled()) {
            Log.v("[rtc]" + tag, msg);
        }
    }

    public void error(final String msg) {
        if (isErrorEnabled()) {
            Log.e("[rtc]" + tag, msg);
        }
    }

    public void traceVerbose(final String label, final String msg) {
        if (isVerboseEnabled()) {
            Log.v("[rtc]" + tag, msg);
        }
    }

    public void trace(final String label, final String msg) {
        if (isVerboseEnabled()) {
            Log.v("[rtc]" + tag, msg);
        }
    }

}
