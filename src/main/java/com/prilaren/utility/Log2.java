/*
 * Filters messages by priority, prefixes them with their caller and hands them to
 * android.util.Log, and holds the dump switch and mode that name the wave files callers write. All
 * settings are static volatile fields, so a change made on one thread applies to the next call on
 * any other; nothing locks two settings together.
 */
package com.prilaren.utility;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Log front end over android.util.Log with the tag "CVSD". Messages below the level are dropped,
 * the others are prefixed with the calling class, method and line (CallerTrace). A message is
 * formatted with String.format only when arguments are given.
 * setDumpEnabled turns on the debug dumps: callers then write their wave data to getDumpFileName().
 */
public final class Log2 {

    private static final String TAG = "CVSD";

    /**
     * Android priorities rise from VERBOSE to ERROR, so with INFO here debug calls are dropped
     * while info, warn and error pass.
     */
    private static volatile int level = Log.INFO;
    private static volatile boolean dumpEnabled = false;
    private static volatile String mode = "Dump";

    private Log2() {}

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    public static int getLevel() {
        return level;
    }

    public static void setDumpEnabled(boolean enable) {
        dumpEnabled = enable;
    }

    public static boolean isDumpEnabled() {
        return dumpEnabled;
    }

    /**
     * The mode names the next dump file, e.g. "Train" or "Recog".
     */
    public static void setMode(String newMode) {
        mode = newMode;
    }

    /**
     * The mode and the current time, e.g. "Recog_20240131_142501.wav".
     */
    public static String getDumpFileName() {
        // A new SimpleDateFormat is made per call because one shared instance of that class is not
        // thread-safe.
        return mode + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".wav";
    }

    public static void debug(String format, Object... args) {
        print(Log.DEBUG, format, null, args);
    }

    public static void debug(String msg, Throwable tr, Object... args) {
        print(Log.DEBUG, msg, tr, args);
    }

    public static void info(String format, Object... args) {
        print(Log.INFO, format, null, args);
    }

    public static void info(String msg, Throwable tr, Object... args) {
        print(Log.INFO, msg, tr, args);
    }

    public static void warn(String format, Object... args) {
        print(Log.WARN, format, null, args);
    }

    public static void warn(String msg, Throwable tr, Object... args) {
        print(Log.WARN, msg, tr, args);
    }

    public static void error(String format, Object... args) {
        print(Log.ERROR, format, null, args);
    }

    public static void error(String msg, Throwable tr, Object... args) {
        print(Log.ERROR, msg, tr, args);
    }

    /**
     * Called straight from each public method, so the caller sits at the same depth above
     * CallerTrace.capture every time.
     */
    private static void print(int priority, String format, Throwable tr, Object[] args) {
        // Checked first so a dropped message costs neither the stack capture nor the formatting;
        // with level INFO (4), a debug call (3) returns here.
        if (priority < level) {
            return;
        }
        CallerTrace trace = CallerTrace.capture();
        String msg = format;
        if (args != null && args.length > 0) {
            try {
                msg = String.format(format, args);
            } catch (IllegalFormatException e) {
                // A bad pattern still logs: "n=%d" with the argument "x" becomes "n=%d [x]".
                msg = format + " " + Arrays.toString(args);
            }
        }
        // A negative depth skips the caller prefix and the message goes out bare.
        if (trace.depth >= 0) {
            StackTraceElement caller = trace.stackTrace[trace.depth];
            String className = caller.getClassName();
            // Only the simple name is kept: "a.b.PcmPlayer" gives "PcmPlayer", and a name with no
            // dot stays whole because lastIndexOf returns -1.
            msg = "[" + className.substring(className.lastIndexOf('.') + 1) + "." + caller.getMethodName()
                    + ":" + caller.getLineNumber() + "] " + msg;
        }
        if (tr != null) {
            msg = msg + "\n" + Log.getStackTraceString(tr);
        }
        Log.println(priority, TAG, msg);
    }
}
