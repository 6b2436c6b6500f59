package at.meldalin.quatscha.net.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.ChatCommands;
import at.meldalin.quatscha.events.GcmTokenUpdatedEvent;

import de.greenrobot.event.EventBus;

/**
 * Intent Service used to register this device with Google Play services in order to receive GCM
 * messages.
 */
public class RegistrationIntentService extends IntentService {


    /**
     * Creates an IntentService with custom name.
     */
    public RegistrationIntentService() {
        // The name labels the worker thread. onHandleIntent runs there, so the blocking token call
        // below stays off the main thread.
        super("RegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            // Obtain receiver token for this app from Google Play services.

            InstanceID instanceID = InstanceID.getInstance(this);

            // Blocks on a network round trip. The token is scoped to the configured sender id.
            String token = instanceID.getToken(AppConfig.gcmSenderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            // Store the token.
            ChatCommands.saveGcmRegId(token);

            // Dispatch an event.
            EventBus.getDefault().post(new GcmTokenUpdatedEvent());

        } catch (Exception e) {
            // On failure nothing is saved or posted, so the previously stored token stays in
            // place.
            AppLog.error("Failed to complete token refresh", e);

            QuatschaApp.trackEvent("checkPlayServices", "tokenerror", "", 0);
        }
    }
}
