/*
 * Receives callbacks from the netio Connection and turns its numeric status codes into a
 * ConnectionStatus that registered listeners are told about. Each callback first checks whether
 * this instance is the one QuatschaApp.getConnection returns. Only that instance drives
 * reconnection, session recreation and the creation of request objects for server pushes; any
 * other instance only relays status. Listener registration and notification share a lock on the
 * listener list. Once shouldFinish is set, status callbacks are ignored and listeners stop being
 * notified.
 */
package at.meldalin.quatscha.net;

import at.meldalin.netio.connection.Connection;
import at.meldalin.netio.connection.ConnectionListener;
import at.meldalin.netio.connection.Operation;
import at.meldalin.netio.connection.Upload;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.MessageCache;
import at.meldalin.quatscha.common.NewsManager;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.requests.BillingRequest;
import at.meldalin.quatscha.requests.GetConfigRequest;
import at.meldalin.quatscha.requests.LogoutRequest;
import at.meldalin.quatscha.requests.NotificationRequest;
import at.meldalin.quatscha.requests.PingRequest;
import at.meldalin.quatscha.requests.ResultCodeRequest;
import at.meldalin.quatscha.requests.SimpleRequest2;
import at.meldalin.quatscha.requests.UpdateStatusRequest;
import at.meldalin.quatscha.requests.UploadPushRequest;

import java.util.ArrayList;

public class ClientNetwork implements ConnectionListener {

	/**
	 * Guarded by its own monitor in add, remove and notification, so a registration from another
	 * thread waits until a notification pass ends.
	 */
	private final ArrayList<ConnectionStatusListener> listeners;
	
	/**
	 * Starts as NoConnection and changes only through setStatus.
	 */
	private ConnectionStatusListener.ConnectionStatus status;

	/**
	 * Volatile so that a flag set on one thread is seen inside the notification loop on another;
	 * it is checked before the loop and after each listener call.
	 */
	private volatile boolean shouldFinish;

	public boolean isConnected() {
		return status == ConnectionStatusListener.ConnectionStatus.Connected;
	}

	/**
	 * Updates the status and notifies the listeners on a change.
	 */
	private void setStatus(ConnectionStatusListener.ConnectionStatus status) {

		// Only a real change notifies, so two consecutive NoConnection reports reach listeners
		// once.
		if (this.status != status) {
			this.status = status;
            // The new status is stored even while finishing, so getStatus stays accurate though no
            // listener is told.
            if ( shouldFinish)
            	return;
			synchronized (listeners) {
				for (ConnectionStatusListener listener : listeners) {
					// An exception from one listener is swallowed so the remaining listeners still
					// hear of the change.
					try {
						listener.onStatusChanged(status);
					} catch (Exception ex) {}
					if ( shouldFinish)
						break;
				}
			}
		}
	}

	public ClientNetwork() {
		super();
		 listeners =  new ArrayList<ConnectionStatusListener>();
		this.status = ConnectionStatusListener.ConnectionStatus.NoConnection;
		AppLog.info("Initiating new ClientNetwork instance");
		
	}

	
    public boolean addListener(ConnectionStatusListener listener)
    {
        synchronized (listeners) {
            return listeners.add(listener);
        }
    }
     
    public boolean removeListener(ConnectionStatusListener listener)
    {
        synchronized (listeners) {
            return listeners.remove(listener);
        }
    }

    public ConnectionStatusListener.ConnectionStatus getStatus() {
        return status;
    }

    @Override
    public void onMessage(
            Upload message,
            int status) {
    }

    @Override
    public void onStatus( int status) {
        if (shouldFinish) {
        	AppLog.info("shouldFinish");
        	return;
        }
        // A connection of its own (the reply from a notification, the news alarm) tells only its
        // listeners; the app's connection and session stay as they are.
        if (this != QuatschaApp.getConnection()) {
            // Code 103 maps to Connected and 101 to Terminated; every other code, including 102,
            // maps to NoConnection.
            setStatus(status == 103 ? ConnectionStatusListener.ConnectionStatus.Connected : status == 101
                    ? ConnectionStatusListener.ConnectionStatus.Terminated : ConnectionStatusListener.ConnectionStatus.NoConnection);
            return;
        }
     AppLog.info("ClientNetwork "+status+" "+QuatschaApp.getNetworkManager().isNetworkAvailable(false));
    // Can be null after a reset, so each branch below checks it before use.
    final Connection netIo =    QuatschaApp.getNetworkManager().getNetIo();
        try {
            switch (status) {
                // A sessionStartTime of 0 means no start was recorded, and the age check is
                // skipped. Example: 20 minutes is 1,200,000 ms, and a session started 25 minutes
                // ago satisfies start < now - 1,200,000. The connection and its queues are then
                // reset and the status is left unchanged.
                case 101: 
                	// give up reconnecting once the session is older than 20 minutes
                	if ( (AppConfig.sessionStartTime != 0) && (AppConfig.sessionStartTime < (System.currentTimeMillis()-(1000*60*20)))) {
                		AppLog.info("netio dont try again");
                		
                		QuatschaApp.getNetworkManager().resetNetIo();
                		
                		break;
                	}
                    // Listeners learn of the termination only while the session is still young.
                    setStatus(ConnectionStatusListener.ConnectionStatus.Terminated);
                    break;
                case 102:
                    // The status is set before the age check, so listeners hear NoConnection even
                    // when reconnection is then abandoned.
                    setStatus(ConnectionStatusListener.ConnectionStatus.NoConnection);
                	if ( (AppConfig.sessionStartTime != 0) && (AppConfig.sessionStartTime < (System.currentTimeMillis()-(1000*60*20)))) {
                		AppLog.info("netio dont try again");
                		QuatschaApp.getNetworkManager().resetNetIo();
                		break;
                	}
                    // Without a usable network, the connection's requests are expired and the
                    // connection is discarded; a later sendRequest or reconnect can build a new
                    // one.
                    if (!QuatschaApp.getNetworkManager().isNetworkAvailable(false)) {
                    	if ( netIo != null) {
                    	netIo.expireRequests();
                    	QuatschaApp.getNetworkManager().resetNetIo();
                    	}
                    } else {

                                // With a network, the existing connection is allowed to connect
                                // again, and the two-second sleep then holds the thread that
                                // delivered this callback.
                                if ( netIo != null)
                                    netIo.allowConnect();
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException ex) {
                            }
                    }
                    break;
                case 103: {
                	try {
                        // Requests still held by the connection are expired before listeners hear
                        // Connected and before the session is recreated.
                        if ( netIo != null) {
                            netIo.expireRequests();
                        }
                   
                       setStatus(ConnectionStatusListener.ConnectionStatus.Connected);
                    
                       SessionManager.getInstance().recreateSession();
                } catch (Exception ex) {
                AppLog.error("statusChanged",ex);     	
                }
                  
                    break;
                }
                default:
                    break;
            }
        } catch (Exception ex) {
            AppLog.error("statusChanged",ex);
        }
    }

    @Override
    public void onProgress(int request) {
    	
    }
    @Override
    public Operation takeRequest(int type) {
            Operation op;
        // Only the app's own connection turns push types into request objects.
        if (this != QuatschaApp.getConnection()) {
            return null; // the server's pushes on a connection of its own are not the app's
        }

        // Each known type code yields a new request object on every call, and an unknown code
        // yields null.
        switch (type) {
        case 15103:
            op = new ResultCodeRequest(SessionManager.getInstance(),null);
            break;
        case 15107:
            op = new PingRequest(NewsManager.getInstance(),null);
            break;
        case 15110:
            op = new UpdateStatusRequest(MessageCache.getInstance(),null);
            break;
        case 15127:
        		op = new UploadPushRequest();
             break;
        case 15134:
            op = new SimpleRequest2(SessionManager.getInstance(),null);
            break;
        case 15183: 
            op = new LogoutRequest(null,null); 
            break;
        case 15193:
            op = new GetConfigRequest(null,null);
            break;
        case 15195:
            op = new BillingRequest(SessionManager.getInstance(),null);
            break;
        case 15197:
            op = new NotificationRequest(null,null);
            break;
        default:
            return null;
        }
        return op;

    }
    @Override
    public void onSession(int key,
                          int sid,
                          String serverResponse,
                          String serverVersion,
                          boolean completedHandshake) {
       // Marks the app as logged in and copies the handshake values into the AppConfig globals.
       AppConfig.isLoggedIn = true;
       AppConfig.isOfflineMode = completedHandshake;
       AppConfig.lastSyncTime = serverResponse;
       AppConfig.lastError = serverVersion;
    }
}
