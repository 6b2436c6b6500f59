/*
 * Wraps android.util.Log so that debug, info and warn write only once AppConfig.isInitialized is
 * set, while error always logs. Every call gets its tag from callerTag, which reads the current
 * thread's stack. error also prints the stack trace and, when QuatschaApp supplies a tracker,
 * sends that trace as a non-fatal exception hit.
 */
package at.meldalin.quatscha.common;

import android.util.Log;

import at.meldalin.quatscha.QuatschaApp;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public final class AppLog {

    public static void debug(String msg) {
        if (AppConfig.isInitialized) {
            Log.d(callerTag(), msg);
        }
    }

    public static void info(String msg) {
        if (AppConfig.isInitialized) {
            Log.i(callerTag(), msg);
        }
    }

    public static void warn(String msg) {
        if (AppConfig.isInitialized) {
            Log.w(callerTag(), msg);
        }
    }

    /**
     * exc must be non-null, since its stack trace is printed and, when a tracker exists, sent as
     * the hit description.
     */
    public static void error(String msg, Throwable exc) {
        Log.e(callerTag(), msg);
        exc.printStackTrace();
        Tracker tracker = QuatschaApp.getTracker();
        if (tracker != null) {
            tracker.send((new HitBuilders.ExceptionBuilder())
                    .setDescription(Log.getStackTraceString(exc))
                    .setFatal(false)
                    .build());
        }
    }

    private static String callerTag() {
        String tag;
        if (AppConfig.isInitialized) {
            // The fixed index 4 depends on the exact call depth of a public logging method calling
            // callerTag. Calling callerTag from any other depth tags the line with the wrong
            // frame.
            final StackTraceElement trace = Thread.currentThread().getStackTrace()[4];
            tag = trace.getClassName() + ", " + trace.getMethodName() + "()";
        } else {
            // Before initialization a fixed tag is used. Only error reaches this branch, because
            // the other methods return early.
            tag = "at.meldalin.quatscha";
        }
        return tag;
    }
}
