package at.meldalin.quatscha.net.gcm;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * Service used for receiving GCM messages. Received messages are passed on to {@link MessageNotifier}.
 */
public class MyGcmListenerService extends GcmListenerService {

    /**
     * Called when message is received.
     *
     * @param from The sender of the message.
     * @param data The data bundle extracted from the message.
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {

        // Normal downstream message, topic messages are ignored.
        if (from == null || !from.startsWith("/topics/")) {
            // Messages with a null sender are passed on. The return value is ignored because any
            // picture download reposts the notification itself.
            MessageNotifier.processGcmMessage(getApplicationContext(), data);
        }
    }
}
