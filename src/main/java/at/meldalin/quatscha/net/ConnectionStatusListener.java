package at.meldalin.quatscha.net;

/**
 * Receives the connection state changes that ClientNetwork derives from the connection codes
 * (101 Terminated, 102 NoConnection, 103 Connected).
 */
public interface ConnectionStatusListener {

	public enum ConnectionStatus {
		Connected, NoConnection, Terminated
	}

	public void onStatusChanged(ConnectionStatus status);
}
