package at.meldalin.quatscha.net.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Service used to receive callbacks when GCM receiver token is renewed.
 */
public class MyInstanceIDListenerService extends InstanceIDListenerService {

    /**
     * Called when internal GCM receiver token has been updated.
     * <p>
     * As the old token is no longer valid, a new one must be requested.
     */
    @Override
    public void onTokenRefresh() {
        // Fetch new token.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        // RegistrationIntentService fetches and stores the new token off the main thread, then
        // posts GcmTokenUpdatedEvent.
        startService(intent);
    }
}
