/*
 * Sends the text typed into a notification's inline reply as a private message. It reads the reply
 * under the RemoteInput key that MessageNotifier registers, finds the server for "S", and opens a
 * new NetIoManager. Once its status becomes Connected, BackgroundLogin sends a StringIntIdRequest
 * addressed to "RID", with this receiver as the listener. onResponse and any status other than
 * Connected reset the connection and clear the field.
 */
package at.meldalin.quatscha.net.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;

import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.ServerHelper;
import at.meldalin.quatscha.entities.Server;
import at.meldalin.quatscha.net.BackgroundLogin;
import at.meldalin.quatscha.net.ConnectionStatusListener;
import at.meldalin.quatscha.net.NetIoManager;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.net.ResponseListener;
import at.meldalin.quatscha.requests.StringIntIdRequest;

/**
 * Implements ResponseListener so the reply request reports back to this same instance, which owns
 * the connection.
 */
public class PrivateMessageReplyReceiver extends BroadcastReceiver implements ResponseListener {

    private NetIoManager connection;

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);

        final int serverId = intent.getIntExtra("S", -1);
        // -1 is the default for a missing extra; the check below sends nothing in that case.
        final int receiverId = intent.getIntExtra("RID", -1);

        AppLog.info("PRIVATEMESSAGEREPLY CALLED " + serverId + " " + receiverId + " " + remoteInput + " " + intent.getAction());

        Server server = null;
        try {
            // A lookup that throws leaves server null, so nothing is sent.
            server = ServerHelper.findServerByAppId(serverId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (server != null && receiverId != -1) {

            // Reads the typed text under "a.c.vr", the key MessageNotifier registers for the reply
            // action.
            final CharSequence message = remoteInput.getCharSequence("a.c.vr");

            AppLog.info("PRIVATEMESSAGEREPLY CALLED " + message);

            if (message != null) {

                // The connection is kept in a field so the listener and onResponse can reset and
                // drop it. Sending waits until the status reaches Connected; the listener is added
                // before the connection starts, so it cannot miss that status.
                connection = new NetIoManager();
                connection.addStatusListener(new ConnectionStatusListener() {
                    @Override
                    public void onStatusChanged(ConnectionStatus connectionStatus) {

                        if (connectionStatus == ConnectionStatus.Connected) {

                            AppLog.info("PRIVATEMESSAGEREPLY Connnnnnnnnnnnnnnnected");

                            // Send message, once the stored server user is logged in on this connection only
                            BackgroundLogin.send(connection, new StringIntIdRequest(message.toString(), receiverId, PrivateMessageReplyReceiver.this, 0));
                        } else {
                            AppLog.info("NOOOOOOOOOOOOOOOOT Connnnnnnnnnnnnnnnected");

                            // Any status other than Connected, including one reported before the
                            // connection is up, ends this attempt; no retry follows.
                            connection.resetNetIo();
                            connection = null;
                        }
                    }
                });
                connection.setServer(server);
                connection.startNetIo(server);

            }
        }
    }

    @Override
    public void onResponse(ResponseEvent response) {
        if (!response.isError()) {
        }

        // Runs for both error and success responses, so one reply uses one connection.
        connection.resetNetIo();
        connection = null;
    }
}
