/*
 * Handles the delete intent that MessageNotifier attaches to its private-message summary: when
 * type "T" is "PM", it asks the local store to delete the notifications saved for server "S".
 */
package at.meldalin.quatscha.net.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import at.meldalin.quatscha.QuatschaApp;

public class DeleteNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        int serverId = intent.getIntExtra("S", -1);
        String type = intent.getStringExtra("T");

        switch (type) {
            case "PM":

                QuatschaApp.getLocalStore().deleteNotifications(serverId);

                break;
        }
    }
}
