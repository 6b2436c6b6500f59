// Stand-in for the push delivery of Google Play services (GCM): on a real device Google's service
// receives downstream messages for this app's tokens and hands them to the app's GcmListenerService
// (intent action com.google.android.c2dm.intent.RECEIVE, the data as extras plus "from"). Here the
// stand-in chat server in the same JVM hands its pushes (sender id, token, data) to this class,
// which delivers those addressed to one of this device's tokens (made by the InstanceID stand-in)
// in the same way. It decides nothing about the content.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.iid.InstanceID;

import java.util.Map;

import at.meldalin.stubserver.Push;

public final class StandInPush implements Push.Service {

    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static final StandInPush INSTANCE = new StandInPush();

    private volatile Context context;

    private StandInPush() {
    }

    /** Called when this device gets a token: from now on pushes for its tokens reach the context's app. */
    public static void attach(Context context) {
        INSTANCE.context = context.getApplicationContext();
        Push.register(INSTANCE);
    }

    @Override
    public void deliver(String from, String token, Map<String, String> data) {
        final Context c = context;
        if (c == null || !InstanceID.getInstance(c).hasToken(token)) {
            return;
        }
        final Intent intent = new Intent(ACTION_RECEIVE);
        intent.setPackage(c.getPackageName());
        for (Map.Entry<String, String> e : data.entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        intent.putExtra("from", from);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                c.startService(intent);
            }
        });
    }
}
