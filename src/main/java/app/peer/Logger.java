/*
 * Per-class logger that writes to Android's Log under the tag "[call]" followed by the class's
 * simple name. getLogger caches one instance per class in a shared map and holds the map's lock
 * while checking and filling it. Each instance fixes its threshold when it is built: WARN when the
 * site type equals "prod", otherwise VERBOSE. For example, in prod WARN (5) is not <= DEBUG (3),
 * so debug output is dropped, while error output passes because 5 <= ERROR (6).
 */
package app.peer;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Logger {

    private static final Map<Class<?>, Logger> loggers = new HashMap<>();
    private static int level = Log.ASSERT;

    public static Logger getLogger(Class<?> cls) {
        synchronized (loggers) {
            if (!loggers.containsKey(cls)) {
                loggers.put(cls, new Logger(cls.getSimpleName()));
            }

            return loggers.get(cls);
        }
    }

    private final String tag;
    private final int logLevel;

    private Logger(String tag) {
        this.logLevel = (Environment2.getSiteType().equals("prod")) ? Log.WARN : Log.VERBOSE;
        this.tag = tag;
    }

    private boolean isDebugEnabled() {
        return (logLevel <= Log.DEBUG) || (logLevel == Log.ASSERT && level <= Log.DEBUG);
    }

    private boolean isErrorEnabled() {
        return (logLevel <= Log.ERROR) || (logLevel == Log.ASSERT && level <= Log.ERROR);
    }

    private boolean isWarnEnabled() {
        return (logLevel <= Log.WARN) || (logLevel == Log.ASSERT && level <= Log.WARN);
    }

    public void debug(String message) {
        if (isDebugEnabled()) {
            Log.d("[call]" + this.tag, message);
        }
    }

    public void error(String message, Throwable error) {
        if (isErrorEnabled()) {
            Log.e("[call]" + this.tag, message, error);
            // Writes the stack trace a second time as a separate message after the entry that
            // carries the throwable.
            Log.e("[call]" + this.tag, Log.getStackTraceString(error));
        }
    }

    public void warn(String message) {
        if (isWarnEnabled()) {
            Log.w("[call]" + this.tag, message);
        }
    }

}
