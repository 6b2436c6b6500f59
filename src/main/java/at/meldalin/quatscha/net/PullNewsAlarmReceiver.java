package at.meldalin.quatscha.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.NewsManager;

/**
 * Fired by the twice-a-day alarm set in ChatCommands.scheduleNewsAlarm. It asks the server for
 * news even if they were requested before.
 */
public class PullNewsAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AppLog.info("PULL NEWS ALARM");
		try {
			NewsManager.getInstance().fetchNews(null, null, true);
		} catch (Exception e) {
			AppLog.error("pullNews", e);
		}
	}
}
