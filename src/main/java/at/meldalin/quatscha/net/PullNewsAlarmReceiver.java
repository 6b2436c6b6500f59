package at.meldalin.quatscha.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.NewsManager;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.entities.NewsItem;
import at.meldalin.quatscha.entities.Server;
import at.meldalin.quatscha.net.gcm.MessageNotifier;
import at.meldalin.quatscha.requests.FavoriteListRequest;
import at.meldalin.quatscha.response.NewsListResponse;

/**
 * Fired by the twice-a-day alarm set in ChatCommands.scheduleNewsAlarm. It asks the server for
 * news even if they were requested before: on the app's connection while it is up, otherwise on a
 * connection of its own that logs the member in, stores the new news as the app does, shows them
 * as a news notification and closes.
 */
public class PullNewsAlarmReceiver extends BroadcastReceiver implements ResponseListener {

	private NetIoManager connection;
	private Context context;
	private Server server;

	@Override
	public void onReceive(Context context, Intent intent) {
		AppLog.info("PULL NEWS ALARM");
		try {
			server = SessionManager.getInstance().getServer();
			if (QuatschaApp.getConnection().isConnected() || server == null) {
				NewsManager.getInstance().fetchNews(null, null, true);
				return;
			}
			this.context = context.getApplicationContext();
			connection = new NetIoManager();
			connection.addStatusListener(new ConnectionStatusListener() {
				@Override
				public void onStatusChanged(ConnectionStatus status) {
					if (status == ConnectionStatus.Connected) {
						BackgroundLogin.send(connection, new FavoriteListRequest(
								QuatschaApp.getLocalStore().getAllNewsIds(server.getServerId(), 0), PullNewsAlarmReceiver.this, null));
					} else {
						connection.resetNetIo();
					}
				}
			});
			connection.setServer(server);
			connection.startNetIo(server);
		} catch (Exception e) {
			AppLog.error("pullNews", e);
		}
	}

	@Override
	public void onResponse(ResponseEvent response) {
		if (!response.isError()) {
			NewsListResponse news = (NewsListResponse) response.getData();
			QuatschaApp.getLocalStore().insertNewsItems(server.getServerId(), news.newsItems);
			for (NewsItem item : news.newsItems) {
				MessageNotifier.showNewsNotification(context, server.getApplicationId(), item.message);
			}
		}
		connection.resetNetIo();
	}
}
