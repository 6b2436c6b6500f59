// Stand-in for Google Play services Instance ID (com.google.android.gms.iid.InstanceIDListenerService).
// Google never calls it here; a test may start the subclass and call onTokenRefresh itself.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
