package at.meldalin.quatscha.net;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.requests.BaseRequest;
import at.meldalin.quatscha.requests.InitRequest;
import at.meldalin.quatscha.requests.LoginRequest3;

/**
 * Logs the stored server user in on a connection of its own (the reply from a notification, the
 * news alarm), as the session recovery does (init, then login by nickname), and sends the request
 * once the login succeeded. Init and login read only their result here: the app's session (init
 * flag, user, background loading) is not this connection's.
 */
public final class BackgroundLogin {

	private BackgroundLogin() {
	}

	public static void send(final NetIoManager connection, final BaseRequest<?> request) {
		connection.sendRequest(new InitRequest(null, null) {
			@Override
			public void finish(MessageCodec codec) {
			}
		}, true);
		connection.sendRequest(new LoginRequest3(QuatschaApp.getLocalStore().getServerUsers(0).get(0).getNickname(), -1, -1, null, null) {
			@Override
			public void finish(MessageCodec codec) {
			}

			@Override
			public void complete() {
				if (result == 100) {
					connection.sendRequest(request, true);
				} else {
					connection.resetNetIo();
				}
			}
		}, true);
	}
}
