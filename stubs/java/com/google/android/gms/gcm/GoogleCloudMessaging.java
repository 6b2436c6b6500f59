// Stand-in for Google Play services GCM (com.google.android.gms.gcm.GoogleCloudMessaging); only the
// scope constant the app uses.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
