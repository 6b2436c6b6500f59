/*
 * Reacts to connectivity broadcasts. Once the session has aged past the cutoff, it abandons the
 * connection. Otherwise, if the app's connection reports NoConnection, a network is available and
 * the session init was already sent, it starts a reconnect.
 */
package at.meldalin.quatscha.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.SessionManager;

public class ConnectivityReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// give up reconnecting once the session is older than 20 minutes
		if ( (AppConfig.sessionStartTime != 0) && (AppConfig.sessionStartTime < (System.currentTimeMillis()-(1000*60*20)))) {
			AppLog.info("netio dont try again connchangerec");
			QuatschaApp.getNetworkManager().resetNetIo();
			return;
		}
		if ( (QuatschaApp.getConnection().getStatus() == ConnectionStatusListener.ConnectionStatus.NoConnection) && QuatschaApp.getNetworkManager().isNetworkAvailable(false) && SessionManager.getInstance().isInitSent()) {
			// The reconnect runs on a new thread rather than on the thread that delivers
			// onReceive.
			Thread t = new Thread() {
				@Override
				public void run() {
					QuatschaApp.getNetworkManager().reconnect();
				}
			};
			t.start();
		}
	}

}
