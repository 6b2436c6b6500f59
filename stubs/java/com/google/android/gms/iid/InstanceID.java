// Stand-in for Google Play services Instance ID (com.google.android.gms.iid.InstanceID). Nothing is
// sent to Google: the instance id is a random value made once per install and kept in the app's
// preferences, and a token is derived from it, the sender id and the scope. Pushes for the tokens
// reach the app through the push stand-in (com.google.android.gms.gcm.StandInPush).
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static InstanceID instance;
    private final Context context;
    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("standin.iid", Context.MODE_PRIVATE);
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new InstanceID(context);
        }
        return instance;
    }

    /** True if the token is one this install holds (the push stand-in delivers only those). */
    public boolean hasToken(String token) {
        for (java.util.Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            if (e.getKey().startsWith("token|") && e.getValue().equals(token)) {
                return true;
            }
        }
        return false;
    }

    public String getId() {
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
            prefs.edit().putString("id", id).commit();
        }
        return id;
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.length() == 0 || scope == null) {
            throw new IOException("INVALID_PARAMETERS");
        }
        String key = "token|" + authorizedEntity + "|" + scope;
        String token = prefs.getString(key, null);
        if (token == null) {
            token = getId() + ":" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, token).commit();
        }
        com.google.android.gms.gcm.StandInPush.attach(context);
        return token;
    }

    public void deleteToken(String authorizedEntity, String scope) throws IOException {
        prefs.edit().remove("token|" + authorizedEntity + "|" + scope).commit();
    }

    public void deleteInstanceID() throws IOException {
        prefs.edit().clear().commit();
    }
}
