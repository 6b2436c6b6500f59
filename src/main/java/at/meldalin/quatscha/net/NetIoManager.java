/*
 * Owns the single netio Connection used for requests, creating it on demand for the current server
 * and tearing it down on reset. sendRequest decides for each request whether to start the
 * connection, park the request until a MessageHolder event arrives on the EventBus, or hand it to
 * the connection. Message sends are limited to five recent ones; the rest are stacked until
 * onRequestFinished frees a place. Status callbacks of the Connection go to the ClientNetwork
 * created here, and reachability is read from Android's ConnectivityManager.
 */
package at.meldalin.quatscha.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import at.meldalin.netio.connection.ChunkSource;
import at.meldalin.netio.connection.Connection;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.events.MessageHolder;
import at.meldalin.quatscha.requests.BaseRequest;
import at.meldalin.quatscha.requests.MessageSendRequest;
import at.meldalin.quatscha.entities.Server;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

public class NetIoManager {

	/**
	 * Null until startNetIo runs and again after stopNetIo, so most methods check it first.
	 */
	private Connection netIo;
	
	private ClientNetwork network;
	/**
	 * LIFO: onRequestFinished pops the most recently deferred send first.
	 */
	private Stack<MessageSendRequest> waitingRequests;
	private Server server;
	
	/**
	 * Maps each message send handed to the connection to the time it was enqueued; once five are
	 * counted, new sends are deferred.
	 */
	private ConcurrentHashMap<MessageSendRequest, Long> recentRequests;
	/**
	 * Requests parked until the next MessageHolder event. trackRequest adds while the size is at
	 * most 5, so the list holds up to six.
	 */
	private ArrayList<BaseRequest<?>> pendingEvents;

	public NetIoManager() {
		super();
		AppLog.info("Initializing NetIO Management");
		this.waitingRequests = new Stack<MessageSendRequest>();
		this.recentRequests = new ConcurrentHashMap<MessageSendRequest, Long>(5);
		this.pendingEvents = new ArrayList<BaseRequest<?>>(5);
			 
		this.network = new ClientNetwork();
		AppLog.info("NetIO Management initialized");
		// With no server of its own, getServer falls back to the SessionManager's server.
		setServer(null);
	}
	
	public NetIoManager(final Server server) {
		super();
		AppLog.info("Initializing NetIO Management with server");
		this.waitingRequests = new Stack<MessageSendRequest>();
		this.recentRequests = new ConcurrentHashMap<MessageSendRequest, Long>(5);
		this.pendingEvents = new ArrayList<BaseRequest<?>>(5);
			 
		this.network = new ClientNetwork();
		this.setServer(server);
		// server must not be null here, because getDisplayName runs before startNetIo's null check.
		AppLog.info("NetIO Management initialized with server: " +server.getDisplayName());
		// Connects right away.
		startNetIo(server);
	}
	
	/**
	 * Accepts only when the chain's first certificate matches byte for byte. Its encoded public
	 * key is compared with encodedPublicKey first, then its full encoding with certDer. A null or
	 * empty chain fails with the same message as a certificate mismatch.
	 */
	public static void verifyCertificate(X509Certificate []chain, byte [] encodedPublicKey,byte [] certDer ) throws CertificateException {
		if ((chain != null) && (chain.length > 0)) {
			byte[] encoded = chain[0].getPublicKey().getEncoded();
			if (!equalBytes(encoded, encodedPublicKey))
				throw new CertificateException(
						"Certificate not valid or trusted1.");
						byte [] certEncoded = chain[0].getEncoded();
		if (!equalBytes(certEncoded,certDer))
				throw new CertificateException(
						"Certificate not valid or trusted2.");
			
		} else
			throw new CertificateException(
					"Certificate not valid or trusted2.");
	}

	private static boolean equalBytes(final byte[] chainCert, final byte[] localCert) {
		// A null on either side or differing lengths give false; otherwise every byte must match.
		if ((chainCert != null) && (localCert != null) && (chainCert.length == localCert.length)) {
			for (int i = 0; i < chainCert.length; i++)
				if (chainCert[i] != localCert[i])
					return false;
			return true;
		}
		return false;
	}

	public ClientNetwork getNetwork() {
		return this.network;
	}

	public void addStatusListener(ConnectionStatusListener listener) {
		if (this.network != null)
			this.network.addListener(listener);
	}

	public Connection getNetIo() {
		return netIo;
	}
	public void clearQueues() {
		this.waitingRequests.clear();
		this.recentRequests.clear();
	}
	
	public <T> boolean sendRequest(BaseRequest<T> request) {
		return sendRequest(request, false);
	}
	
	public boolean dispatchResponse(ChunkSource tsource, int retryTimeout) {
		if (netIo != null) {			
			this.netIo.addResponseHandler(tsource, retryTimeout);
			
			return true;
		}
		return false;
	}
	
	public void onRequestFinished(MessageSendRequest mapiRequest) {
		this.recentRequests.remove(mapiRequest);
		
		// Frees one throttle place and at once reuses it for the latest deferred send, if any.
		if(!waitingRequests.isEmpty()){
			MessageSendRequest nextReq = waitingRequests.pop();
			if(nextReq != null)
				sendRequest(nextReq);
		}
		
	}
	/**
	 * Returns true only when the request reached the connection or was deferred on the stack.
	 * Checks run in order: a missing connection with a known server is started and the request
	 * parked; otherwise, unless forceSend, a valid session parks it. Only a connected netIo then
	 * takes it. In every other case nothing is stored and false is returned.
	 */
	public <T> boolean sendRequest(BaseRequest<T> request, boolean forceSend) {
		AppLog.info("SEND REQUEST "+request.getClass().getSimpleName());
	    if ( (netIo == null) && getServer() != null) {
	    	 startNetIo(getServer());
	    	 trackRequest(request);
	    	return false;
	    } else
	    if ( SessionManager.getInstance().isSessionValid()	 && !forceSend ) {
	    	AppLog.info("RESTORING SESSION ? "+request);
	    	trackRequest(request);
	    	return false;
	    } else
	    if (netIo != null && netIo.isConnected()) {
	    	
	    	if (request instanceof MessageSendRequest) {
	    		
	    		// drop entries older than two minutes when the limit is reached
	    		if(recentRequests.size() >= 5){
	    			Iterator<Map.Entry<MessageSendRequest, Long>> it = recentRequests.entrySet().iterator();
	    			while (it.hasNext()) {
						Map.Entry<MessageSendRequest, Long> next = it.next();
						if( (next.getValue()+120000) < System.currentTimeMillis()){
							it.remove();
						}
					}
	    		}
	    		
	    		// Still five after pruning, so the send waits for onRequestFinished.
	    		if(recentRequests.size() >= 5){
	    			// put into stack
	    			waitingRequests.push((MessageSendRequest)request);
	    			
	    		}else{	    			
	    			recentRequests.put((MessageSendRequest)request, System.currentTimeMillis());
	    			netIo.enqueue(request);
	    		}
	    	}else{
	    		netIo.enqueue(request);
	    	}
			return true;
		}
		return false;
	}
	
	public void reconnect() {
		// Without a known server nothing happens; an existing connection is only allowed to
		// connect again.
		if ( getServer() != null) {
		if ( netIo == null) {
			startNetIo(getServer());
		} else
			netIo.allowConnect();
		}
	}
	
	/**
	 * Unregisters on the first event. Parked requests are resent only when the event reports no
	 * failure.
	 */
	public void onEventMainThread(final MessageHolder msgContent) {
		try {
		de.greenrobot.event.EventBus.getDefault().unregister(this);
		} catch (Exception ex) {
			AppLog.error("", ex);
		}
		// The parked list is emptied on every event, so later parks register again.
		final ArrayList<BaseRequest<?>> parked = new ArrayList<BaseRequest<?>>(pendingEvents);
		pendingEvents.clear();
		// When the event reports a failure, the parked requests are discarded rather than resent.
		if ( !msgContent.failed) {
			for (final BaseRequest<?> pending: parked) {
			sendRequest(pending);
			}
		}
	}
	
	public final void startNetIo(final Server server)
	{
		if (server == null)
			return;
		
		// A previous connection is reset first, which also clears both send queues.
		if (netIo != null)
		     resetNetIo();
		
		// The SessionManager receives the server only when this manager has none of its own.
		if (hasNoServer())
			SessionManager.getInstance().setServer(server);
        Thread.dumpStack();
		AppLog.info("START NETIO "+server+" "+server.getAddress()+" "+server.getPort());
		
		// The pinned key and certificate are chosen by server.rank. this.network is the listener,
		// so its onStatus sees each state change of the new connection.
		netIo = new Connection(server.getAddress(),server.getPort(),
				AppConfig.systemInfo,
				AppConfig.versionMajor,AppConfig.versionMinor,
				AppConfig.clientType, AppConfig.getLanguage(), this.network,null,AppConfig.publicKeyParts[server.rank],AppConfig.certificateDer[server.rank]);
	}
	public boolean isConnected() {
		return netIo != null && netIo.isConnected();
	}

	public void resetNetIo() {
		// Both queues are cleared before the connection is stopped; a failure while stopping is
		// only logged.
		this.clearQueues();
		try{
		stopNetIo();
		} catch (Exception ex) {
			AppLog.error("",ex);
		}
	}
	public boolean isNetworkAvailable(final boolean noRoaming) {
		return checkNetworkReachable(QuatschaApp.getAppContext(), noRoaming);
	}
	public Server getServer() {
		return server!=null? server : SessionManager.getInstance().getServer();
	}
	public void setServer(final Server server) {
		this.server = server;
		
	}
	private void trackRequest(final BaseRequest<?> request) {
		// Registration happens only when the first request is parked, and onEventMainThread
		// unregisters on the next event.
		if ( pendingEvents.size() == 0 ) {
			 try {
			 if ( !de.greenrobot.event.EventBus.getDefault().isRegistered(this))
				 de.greenrobot.event.EventBus.getDefault().register(this);
			 } catch (Exception ex) {
				 AppLog.error("", ex);
			 }
		 }
		if ( pendingEvents.size()  <= 5)
		 this.pendingEvents.add(request);
		 
	}
	private void stopNetIo()
	{
        this.clearQueues();
		if ( netIo != null ) {
		AppLog.info("STOP NETIO "+netIo);
		
		// Only a connected connection is closed; an unconnected one is simply dropped.
		if (netIo != null && netIo.isConnected())
			netIo.close();
		AppLog.info("STOPPED NETIO "+netIo);
		}
		netIo = null;
	}
	private boolean checkNetworkReachable(final Context ctx, final boolean isNoRoamingAllowed) {
		try {
			
			ConnectivityManager connManager = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo nAI = connManager.getActiveNetworkInfo();
			// Without an active network the answer is false, and no further networks are checked.
			if (nAI == null) {
				AppLog.info("Network not reachable!");
				return false;
			}
			NetworkInfo[] networks = connManager.getAllNetworkInfo();
			if (networks != null) {
				// The first connected or connecting network decides. If roaming is disallowed and
				// that network roams, the result is false even when a later network would qualify.
				for (final NetworkInfo n : networks) {
					if (n != null && n.isConnectedOrConnecting()) {
						final NetworkInfo.State networkState = n.getState();
						if (isNoRoamingAllowed && n.isRoaming())
							return false;
						if (NetworkInfo.State.CONNECTED == networkState
								|| NetworkInfo.State.CONNECTING == networkState)
							return true;
					}
				}
			}
		} catch (final Exception e) {
			// Any exception during the lookup yields false.
			AppLog.error("NetReach " + e.toString(), e);
		}

		return false;
	}

	
	private boolean hasNoServer() {
		 return server == null;
	}

}
