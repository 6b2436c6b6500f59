/*
 * Installs itself once as the default uncaught-exception handler for the process and remembers the
 * handler it replaced. On a crash it sends the stack trace as a fatal exception hit through the
 * app's analytics tracker, when one exists. It then passes the exception on to the previous
 * handler.
 */
package at.meldalin.quatscha.util;

import android.content.Context;
import android.util.Log;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.AppLog;

/**
 * Catches uncaught exceptions.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler previousHandler;

    public void install(Context context)
    {
        // This guard makes repeated installs harmless. Without it, a second call would record this
        // handler as its own predecessor and recurse on every crash.
        if(previousHandler == null) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            // become the default handler, keeping the previous one
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        com.google.android.gms.analytics.Tracker tracker = QuatschaApp.getTracker();
        if (tracker != null) {
            AppLog.info("SEND EXCEPTION!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            tracker.send(new com.google.android.gms.analytics.HitBuilders.ExceptionBuilder()
                    .setDescription(Log.getStackTraceString(ex))
                    .setFatal(true)
                    .build());
        }

        previousHandler.uncaughtException(thread, ex);
    }
}
