/*
 * Keeps one TLS socket to a server and multiplexes queued operations and inbound chunk streams
 * over it, reconnecting after failures until close is called. Callers enqueue Operations into a
 * doubly linked queue ordered by priority and id. nextRequest hands them out, putting a handshake
 * first on each new socket and a ping after idle time; sendNext encodes each one into a
 * WriteBuffer and writePacket frames and writes it. Inbound frames are matched to waiting
 * operations by id, handed to the listener, or routed as chunk types 6 to 10 to registered
 * ChunkSource handlers. The ReaderThread connects and sends, while the WorkerThread connects and
 * reads; once the handshake reply clears the running flag the ReaderThread ends and the
 * WorkerThread also sends, throttled by a byte window.
 */
package at.meldalin.netio.connection;

import at.meldalin.netio.common.FrameFlags;
import at.meldalin.netio.common.MessageCodec;
import at.meldalin.netio.common.SocketTransport;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.net.NetIoManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Session core that multiplexes operations onto a single TLS socket connection.
 */
public final class Connection {
    /**
     * Count of written frames that expect a reply; readPacket decrements it for each inbound frame
     * without the finished bit, and disconnect zeroes it.
     */
    public volatile int pendingCount = 0;
    public int serverPollInterval = -1;
    /**
     * Set by the handshake reply; it is the fixed payload length of chunk types 6 and 7 in
     * dispatchResponse.
     */
    public int sequence = -1;
    public int flag = 0;
    /**
     * Makes onSession fire at most once per Connection, across reconnects.
     */
    private boolean sessionReady = false;
    /**
     * Set after a handshake is reported with status 103 and cleared by disconnect, so status 101
     * only follows a reported handshake; guarded by notifyLock.
     */
    private boolean notified = false;
    private Object notifyLock = new Object();
    private Connection.ReaderThread readerThread = null;
    /**
     * Its transport holds the SocketTransport while connected and is null otherwise; the checks in
     * this class use that null to tell that the link is down.
     */
    private MessageCodec transport = new MessageCodec();
    /**
     * Reads go through this codec with a ReadBuffer that limits them to the current frame.
     */
    private MessageCodec inbound = new MessageCodec();
    /**
     * Operations encode their payload into this codec, which is backed by a WriteBuffer.
     */
    private MessageCodec outbound = new MessageCodec();
    /**
     * Source of request ids; each id is stored in an Operation's chunkSize, keys pendingRequests
     * and goes on the wire.
     */
    private int idCounter = 1;
    /**
     * Doubly linked send queue through predecessor and successor; queueSize counts its entries.
     */
    private Operation queueHead = null;
    private Operation queueTail = null;
    private int queueSize = 0;
    /**
     * Byte totals of sockets already closed; the getters add the live socket's counters to them.
     */
    private int sentBytes = 0;
    private int receivedBytes = 0;
    /**
     * Cleared after a failed connect, so connect waits until allowConnect or close.
     */
    private boolean connectAllowed = true;
    private boolean closed = false;
    private boolean running = false;
    /**
     * Maps the id of each queued or sent operation awaiting a reply to the Operation; replaced
     * wholesale on disconnect.
     */
    private Hashtable pendingRequests = new Hashtable();
    /**
     * Bytes of unanswered frames, each counted as its payload plus overhead; writePacket keeps the
     * sum within maxBufferSize.
     */
    private int inFlightBytes = 0;
    /**
     * Window size in bytes; 4096 until the handshake reply replaces it.
     */
    private int maxBufferSize = 4096;
    /**
     * Sleep in milliseconds after an idle WorkerThread pass; a negative value would make the send
     * block instead.
     */
    private int pollDelay = 250;
    /**
     * Reset for each new socket; queued operations are held back until handshakeAcked is set by
     * the reply.
     */
    private boolean handshakeSent = false;
    private boolean handshakeAcked = false;
    /**
     * Same object as this; the handshake reply synchronizes on it so its notifyAll wakes
     * nextRequest, which waits on this monitor.
     */
    private Connection owner = this;
    /**
     * Maps a request id to the ChunkSource that receives its inbound chunk frames.
     */
    private Hashtable responseHandlers = new Hashtable();
    /**
     * Uploads that get dispatch(3) when the connection drops.
     */
    private Vector closeListeners = new Vector();
    /**
     * Serializes connect attempts and the wait for allowConnect.
     */
    private Object connectLock = new Object();
    private String host;
    private int port;
    /**
     * Passed with certificateSalt to NetIoManager.verifyCertificate when the server presents its
     * chain.
     */
    private byte[] certificateHash;
    private byte[] certificateSalt;
    /**
     * These fields are sent in the handshake payload, in the order of HandshakeRequest.execute.
     */
    private String userName;
    private int clientVersion;
    private int clientFlags;
    private String sessionKey;
    private String deviceId;
    public ConnectionListener listener;
    public Connection.CloseCallback closeCallback;
    private Connection.WorkerThread loop;
    /**
     * Per-frame byte cost from the handshake reply, added to each frame in the window sums.
     */
    private int overhead;
    /**
     * Time of the last operation taken for sending; it drives the two-minute ping in nextRequest.
     */
    private long lastPollTime;

    /**
     * Both threads start here: setRunning(true) starts a ReaderThread, then a WorkerThread starts,
     * and each connects on its own.
     */
    public Connection(
            String host,
            int port,
            String userName,
            int clientVersion,
            int clientFlags,
            String sessionKey,
            String deviceId,
            ConnectionListener listener,
            Connection.CloseCallback closeCallback,
            byte[] certificateHash,
            byte[] certificateSalt) {
        this.host = host;
        this.port = port;
        this.certificateHash = certificateHash;
        this.certificateSalt = certificateSalt;
        this.userName = userName;
        this.clientVersion = clientVersion;
        this.clientFlags = clientFlags;
        this.sessionKey = sessionKey;
        this.deviceId = deviceId;
        this.listener = listener;
        this.closeCallback = closeCallback;
        this.setRunning(true);
        this.loop = new Connection.WorkerThread();

    }

    /**
     * Order matters: closed is set before disconnect so connect returns true instead of reopening,
     * and the notify wakes a connect waiting for allowConnect so both threads can end.
     */
    public void close() {
        synchronized (this) {
            this.closed = true;
        }

        this.disconnect();
        synchronized (this.connectLock) {
            this.connectLock.notifyAll();
        }
    }


    /**
     * Returns 2 when the operation is already linked into the queue, 1 when its timeout is below
     * the current queue length, and 0 once it is queued with a fresh id; a queued operation with
     * enabled set is also registered for its reply.
     */
    public final synchronized int enqueue(Operation operation) {
        int status = 1;
        if (operation.successor == null && operation.predecessor == null && this.queueHead != operation && this.queueTail != operation) {

            // timeout acts as the longest queue the operation accepts: timeout 5 with 5 queued is
            // accepted, with 6 queued it is refused.
            if (operation.timeout >= this.queueSize) {
                operation.chunkSize = this.idCounter++;
                if (operation.enabled) {
                    this.pendingRequests.put(new Integer(operation.chunkSize), operation);
                }

                ++this.queueSize;
                if (this.queueHead == null && this.queueTail == null) {
                    this.queueHead = operation;
                    this.queueTail = operation;
                    operation.predecessor = null;
                    operation.successor = null;
                } else if (this.queueHead != null && this.queueTail != null) {
                    // Walks back from the tail past entries whose priority minus id exceeds the
                    // new one's, never past the head, and inserts after where it stops. Example:
                    // head A (priority 10, id 1), then B (10, id 2) gives A,B; C (10, id 3) has
                    // key 7 and passes B's key 8, so the order becomes A,C,B.
                    Operation cursor;
                    for (cursor = this.queueTail;
                         cursor.predecessor != null && cursor.priority - cursor.chunkSize > operation.priority - operation.chunkSize;
                         cursor = cursor.predecessor) {
                        ;
                    }

                    operation.predecessor = cursor;
                    operation.successor = cursor.successor;
                    if (cursor.successor == null) {
                        this.queueTail = operation;
                    } else {
                        cursor.successor.predecessor = operation;
                    }

                    cursor.successor = operation;
                } else {
                    this.expireRequests();
                }

                // errorCode tracks progress: 1 queued, 2 dequeued, 3 encoded, and 4 to 6 around
                // finish and complete in readPacket.
                operation.errorCode = 1;
                // Wakes nextRequest if it is waiting for work.
                this.notifyAll();
                status = 0;
            }
        } else {
            status = 2;
        }

        return status;
    }

    /**
     * Priority must lie in 1..50 (else 3) and timeout must be at most 50 (else 4); otherwise the
     * enqueue result is returned.
     */
    public final int sendRequest(int requestCode, String payload, int priority, int timeout) {
        if (priority <= 50 && priority >= 1) {
            return timeout > 50 ? 4 : this.enqueue(new Connection.AuthRequest(requestCode, payload, priority, timeout));
        } else {
            return 3;
        }
    }

    /**
     * Each unfinished request without headerSent is passed to unlink until one call returns true,
     * meaning that request was not linked in the queue; after that unlink is skipped for the rest.
     * If that happened, a type 3 ControlRequest is passed to enqueue.
     */
    public final synchronized void expireRequests() {
        Enumeration requests = this.pendingRequests.elements();
        boolean expired = false;
        while (true) {
            while (true) {
                Operation request;
                do {
                    if (!requests.hasMoreElements()) {
                        if (expired) {
                            this.enqueue(new Connection.ControlRequest(3, 0));
                        }

                        return;
                    }

                    request = (Operation) requests.nextElement();
                } while (request.finished);

                if (!request.headerSent && (expired || this.unlink(request))) {
                    expired = true;
                }
            }
        }
    }

    /**
     * Integer division: 3000 bytes sent gives 2.
     */
    public final synchronized int getUploadKb() {
        return (this.sentBytes + (this.transport.transport != null ? ((SocketTransport) this.transport.transport).bytesWritten : 0)) / 1024;
    }

    public final synchronized int getDownloadKb() {
        return (this.receivedBytes + (this.transport.transport != null ? ((SocketTransport) this.transport.transport).bytesRead : 0)) / 1024;
    }

    public final synchronized int getSentBytes() {
        return this.sentBytes + (this.transport.transport != null ? ((SocketTransport) this.transport.transport).bytesWritten : 0);
    }

    public final synchronized int getReceivedBytes() {
        return this.receivedBytes + (this.transport.transport != null ? ((SocketTransport) this.transport.transport).bytesRead : 0);
    }

    public final boolean isConnected() {
        return this.transport.transport != null;
    }

    /**
     * Notifies only when no socket is open, since only then can connect be waiting on connectLock.
     */
    public final void allowConnect() {
        synchronized (this.connectLock) {
            this.connectAllowed = true;
            if (this.transport.transport == null) {
                this.connectLock.notifyAll();
            }

        }
    }

    public final synchronized void addResponseHandler(ChunkSource handler, int chunkSize) {
        this.responseHandlers.put(new Integer(chunkSize), handler);
    }

    /**
     * Removing the handler first means later chunks for this id are dropped by dispatchResponse;
     * queueAbort then queues one AckRequest carrying the id unless one is already queued.
     */
    public final synchronized void cancelRequest(int requestId) {
        ChunkSource handler
                = (ChunkSource) this.responseHandlers.remove(new Integer(requestId));
        if (handler != null) {
            handler.finish();
            this.queueAbort(requestId);
        }

    }

    /**
     * Can run from any thread and more than once. Reply tracking and the window are reset, and
     * waiters on this monitor are woken so a blocked writePacket or nextRequest rechecks; the send
     * queue itself is kept for the next connection.
     */
    public final void disconnect() {
        Enumeration uploads;
        synchronized (this) {
            // Folds the live socket's counters in before the transport is dropped, so the totals
            // keep growing across reconnects.
            this.sentBytes = this.sentBytes + (this.transport.transport != null ? ((SocketTransport) this.transport.transport).bytesWritten : 0);
            this.receivedBytes = this.receivedBytes + (this.transport.transport != null ? ((SocketTransport) this.transport.transport).bytesRead : 0);
            this.pendingRequests = new Hashtable();
            this.pendingCount = 0;
            this.inFlightBytes = 0;
            this.notifyAll();
        }

        ConnectionListener currentListener = this.listener;
        if (currentListener != null) {
            boolean wasNotified;
            synchronized (this.notifyLock) {
                wasNotified = this.notified;
                if (wasNotified) {
                    this.notified = false;
                }
            }

            // only report the disconnect once after a successful handshake
            if (wasNotified) {
                currentListener.onStatus(101);
            }
        }

        synchronized (this) {
            uploads = this.closeListeners.elements();

            // Uploads get dispatch(3) and chunk handlers get setState(3); both collections are
            // then replaced so none is told twice.
            while (uploads.hasMoreElements()) {
                ((Upload) uploads.nextElement()).dispatch(3);
            }

            this.closeListeners = new Vector();
            uploads = this.responseHandlers.elements();

            while (uploads.hasMoreElements()) {
                ((ChunkSource) uploads.nextElement()).setState(3);
            }

            this.responseHandlers = new Hashtable();

            // With no socket open this close call throws and is swallowed, which lets a second
            // disconnect finish without error.
            try {
                this.transport.transport.close();
            } catch (Exception ignored) {
                //NOP
            }

            this.transport.transport = null;
        }
    }

    public final synchronized void addCloseListener(Upload upload) {
        this.closeListeners.addElement(upload);
    }

    public final synchronized void removeCloseListener(Upload upload) {
        this.closeListeners.removeElement(upload);
    }

    /**
     * Called at the start of each thread's run method.
     */
    public final void notifyCloseCallback() {
        if (this.closeCallback != null) {
            this.closeCallback.onEvent();
        }

    }

    /**
     * Removes the id from pendingRequests and, if the operation is linked, unlinks it and returns
     * false; returns true when it was not in the queue. A half-linked operation or a queue with
     * only one end set raises NullPointerException.
     */
    private final synchronized boolean unlink(Operation op) {
        boolean found = true;
        if (!((op.predecessor != null || op == this.queueHead) ^ (op.successor != null || op == this.queueTail))
                && !((this.queueHead == null) ^ (this.queueTail == null))
                && (this.queueHead != this.queueTail || this.queueHead != op || op.predecessor == null)) {
            this.pendingRequests.remove(new Integer(op.chunkSize));
            if (op.predecessor != null || this.queueHead == op) {
                if (op.predecessor == null) {
                    this.queueHead = op.successor;
                } else {
                    op.predecessor.successor = op.successor;
                }

                if (op.successor == null) {
                    this.queueTail = op.predecessor;
                } else {
                    op.successor.predecessor = op.predecessor;
                }

                --this.queueSize;
                found = false;
            }


            return found;
        } else {
            throw new NullPointerException();
        }
    }

    /**
     * Scans the queue for an AckRequest with the same id and queues a new one only if none is
     * found, so repeated cancels send one ack.
     */
    private final synchronized void queueAbort(int chunkSize) {
        Operation cursor = this.queueHead;

        while (true) {
            while (true) {
                if (cursor == null) {
                    this.enqueue(new Connection.AckRequest(chunkSize));
                    return;
                }

                if (cursor instanceof Connection.AckRequest) {
                    Connection.AckRequest ack = (Connection.AckRequest) cursor;
                    if (ack.value == chunkSize) {
                        return;
                    }
                }

                cursor = cursor.successor;
            }
        }
    }

    /**
     * Returns null once the socket is gone, or when flag is false and nothing is due; with flag
     * true it waits on this monitor until enqueue, disconnect or the ping deadline wakes it.
     */
    private final synchronized Operation nextRequest(boolean flag) {
        Operation op = null;

        while (this.transport.transport != null) {
            // On a fresh socket the handshake goes first, outside the queue; it is registered for
            // its reply but never linked.
            if (!this.handshakeSent) {
                op = new Connection.HandshakeRequest();
                op.chunkSize = this.idCounter++;
                this.pendingRequests.put(new Integer(op.chunkSize), op);
            } else {
                long waitTime;
                // Queued operations wait until the handshake reply has been processed.
                if (this.queueSize != 0 && this.handshakeAcked) {
                    op = this.queueHead;
                    this.queueHead = op.successor;
                    op.successor = null;
                    if (this.queueHead == null) {
                        this.queueTail = null;
                    } else {
                        this.queueHead.predecessor = null;
                    }

                    --this.queueSize;
                    // Operations that expect no reply leave pendingRequests here.
                    if (!op.enabled) {
                        this.pendingRequests.remove(new Integer(op.chunkSize));
                    }

                    op.errorCode = 2;
                } else {
                    // send a keep-alive ping once nothing was sent for two minutes
                    waitTime = this.lastPollTime + 120000L - System.currentTimeMillis();
                    if (waitTime > 0L) {
                        if (!flag) {
                            return op;
                        }

                        // Example: a last send 100 s ago gives waitTime 20000 ms; waiting 20010 ms
                        // makes the recheck find the deadline passed, so the ping is built.
                        waitTime += 10L;

                        try {
                            this.wait(waitTime);
                        } catch (InterruptedException e) {
                        }
                        continue;
                    }

                    op = new Connection.PingRequest();
                    op.chunkSize = this.idCounter++;
                    this.pendingRequests.put(new Integer(op.chunkSize), op);
                }
            }

            // Each operation returned here, handshake and ping included, restarts the idle timer.
            this.lastPollTime = System.currentTimeMillis();
            break;
        }

        return op;
    }

    /**
     * Returns true only when the Connection is closed, and false once a socket is available,
     * opened here or by the other thread. A failed attempt reports status 102, clears
     * connectAllowed and waits for allowConnect or close before retrying.
     */
    private final boolean connect() {
        synchronized (this.connectLock) {
            while (true) {
                synchronized (this) {
                    if (this.closed) {
                        return true;
                    }

                    if (this.transport.transport != null) {
                        return false;
                    }
                }

                while (!this.connectAllowed) {
                    if (this.closed) {
                        return true;
                    }
                    try {
                        this.connectLock.wait();
                    } catch (InterruptedException e) {
                    }
                }

                try {
                    AppLog.info("start socket connection");
                    final SSLContext sslcontext = SSLContext.getInstance("TLS");

                    // No key managers are supplied; the server chain is handed to
                    // NetIoManager.verifyCertificate with the stored hash and salt.
                    sslcontext.init(null,
                            new TrustManager[]{new X509TrustManager() {
                                @Override
                                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                                    AppLog.info("checkClientTrusted " + certs.length + " " + authType);
                                }

                                @Override
                                public void checkServerTrusted(X509Certificate[] certs, String authType)
                                        throws CertificateException {
                                    AppLog.info("checkServerTrusted " + certs.length + " " + authType);

                                    NetIoManager.verifyCertificate(certs, Connection.this.certificateHash, Connection.this.certificateSalt);
                                }

                                @Override
                                public X509Certificate[] getAcceptedIssuers() {
                                    return new X509Certificate[0];
                                }
                            }}, null);

                    SSLSocketFactory factory = sslcontext.getSocketFactory();
                    SSLSocket socket = (SSLSocket) factory.createSocket(this.host, this.port);

                    socket.setKeepAlive(true);
                    InputStream inputStream = socket.getInputStream();
                    OutputStream outputStream = socket.getOutputStream();
                    // Installs the socket only if no other connect got there first; the handshake
                    // flags are reset so nextRequest starts with a handshake on it.
                    synchronized (this) {
                        if (this.transport.transport == null) {
                            this.transport.transport = new SocketTransport(socket, inputStream, outputStream);
                            this.handshakeSent = false;
                            this.handshakeAcked = false;
                            this.notifyAll();
                            return false;
                        }
                    }

                    // another connection was established meanwhile
                    socket.close();
                } catch (Exception e) {
                    this.connectAllowed = false;
                    ConnectionListener currentListener = this.listener;
                    if (currentListener != null) {
                        currentListener.onStatus(102);
                    }

                    continue;
                }

                return false;
            }
        }
    }

    /**
     * The handler id comes first. Types 8 and 9 carry a block read by readBytes and end the stream
     * after prepare; types 6 and 7 carry exactly sequence bytes and keep it open; type 10 has no
     * data and releases the handler. Frames for unknown ids are read and dropped.
     */
    private final void dispatchResponse(MessageCodec in, int requestId, int chunkType, boolean enabled) throws IOException {
        int chunkSize = in.readInt();
        byte[] data = null;
        if (chunkType == 8 || chunkType == 9) {
            data = in.readBytes();
        } else if (chunkType == 6 || chunkType == 7) {
            data = new byte[this.sequence];
            in.readFully(data, 0, data.length);
        }

        synchronized (this) {
            ChunkSource source = (ChunkSource) this.responseHandlers.get(new Integer(chunkSize));
            if (source != null) {
                if (chunkType == 10) {
                    source.release();
                    this.responseHandlers.remove(new Integer(chunkSize));
                } else if (chunkType != 8 && chunkType != 9) {
                    source.read(data, 0, data.length);
                } else {
                    source.read(data, 0, data.length);
                    source.prepare();
                    this.responseHandlers.remove(new Integer(chunkSize));
                }
            }

        }
    }

    /**
     * Other types are ignored; their payload is skipped when readPacket closes the ReadBuffer.
     */
    private final void handleMessage(MessageCodec in, int requestId, int messageType, boolean enabled) throws IOException {
        switch (messageType) {
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                this.dispatchResponse(in, requestId, messageType, enabled);
                return;
            default:
        }
    }

    /**
     * Handles at most one frame. With wait false it returns false at once when no socket bytes are
     * available; otherwise it blocks for a frame and returns true after handling it.
     */
    private final boolean readPacket(boolean wait) throws IOException {
        synchronized (this.inbound) {

            if (((SocketTransport) this.transport.transport).input.available() > 0 || wait) {

                // The ReadBuffer is created once and reused; each frame's length header is read
                // here before anything else.
                if (this.inbound.transport == null) {
                    this.inbound.transport = new ReadBuffer(this, this.transport);
                } else {
                    ((ReadBuffer) this.inbound.transport).readHeader(this.transport);
                }

                this.inbound.reset();

                int chunkSize;
                int combinedStatus;
                try {
                    chunkSize = this.inbound.readInt();
                    combinedStatus = this.inbound.readInt();
                    // Status word layout: bit 31 headerSent, bit 30 finished, bit 29 enabled, and
                    // the low 24 bits the type or result. Example: 0xC0000008 is a finished chunk
                    // frame of type 8, and 0x00000002 is a reply with result 2.
                    boolean headerSent = (-2147483648 & combinedStatus) != 0;
                    boolean finished = (1073741824 & combinedStatus) != 0;
                    boolean enabled = (536870912 & combinedStatus) != 0;
                    combinedStatus &= 16777215;
                    Operation op = null;
                    // A finished frame without headerSent comes from the server unasked: the
                    // listener supplies an Operation for its type, or null to drop it.
                    if (finished) {
                        if (headerSent) {
                            this.handleMessage(this.inbound, chunkSize, combinedStatus, enabled);
                        } else {
                            synchronized (this) {
                                if (this.listener != null) {
                                    op = this.listener.takeRequest(combinedStatus);
                                }
                            }
                        }
                    } else {
                        // Any other frame answers one of our requests: its id finds the waiting
                        // operation, whose bytes leave the window, and blocked writers are woken.
                        synchronized (this) {
                            --this.pendingCount;
                            if (chunkSize != 0) {
                                op = (Operation) this.pendingRequests.remove(new Integer(chunkSize));
                            }

                            if (op != null) {
                                this.inFlightBytes -= op.flags + this.overhead;
                                this.notifyAll();
                            }
                        }
                    }

                    if (op != null) {
                        op.headerSent = headerSent;
                        op.finished = finished;
                        op.enabled = enabled;
                        op.chunkSize = chunkSize;
                        op.result = combinedStatus;
                        // finish parses the payload from inbound, so it has to run before the
                        // ReadBuffer is closed below.
                        op.errorCode = 4;
                        op.finish(this.inbound);
                        op.errorCode = 5;
                        op.complete();
                        op.errorCode = 6;
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
                // Skips any unread payload so the next frame starts on its header, even after a
                // parse error.
                this.inbound.transport.close();

                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * The window applies only when running is false: with wait true it blocks until buffered bytes
     * plus inFlightBytes plus overhead fit maxBufferSize, else it returns false and keeps the
     * frame in current. The inFlightBytes != 0 test lets an oversized frame go when nothing is in
     * flight. Example: window 4096, overhead 40, 3000 in flight and a 1200-byte frame give 4240,
     * so it waits.
     */
    private final boolean writePacket(boolean wait) throws IOException {
        Operation op = ((WriteBuffer) this.outbound.transport).current;
        if (wait && !this.running) {
            synchronized (this) {
                while (((WriteBuffer) this.outbound.transport).length + this.inFlightBytes + this.overhead > this.maxBufferSize && this.inFlightBytes != 0) {
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        } else if (!this.running && ((WriteBuffer) this.outbound.transport).length + this.inFlightBytes + this.overhead > this.maxBufferSize && this.inFlightBytes != 0) {
            return false;
        }

        ((WriteBuffer) this.outbound.transport).writeFrame(
                this.transport,
                op.chunkSize,
                FrameFlags.combine(op.state, op.headerSent, op.finished, op.enabled));
        // Stored so readPacket can subtract the same amount when the reply arrives.
        op.flags = ((WriteBuffer) this.outbound.transport).length;
        if (op.enabled) {
            synchronized (this) {
                ++this.pendingCount;
                this.inFlightBytes += op.flags + this.overhead;
            }
        }

        // Clears the buffer and current, so the next sendNext fetches a new operation.
        this.outbound.transport.close();
        return true;
    }

    /**
     * A frame held back by the window is retried before a new operation is taken, and an operation
     * whose encoding throws is dropped in favour of the next one. An IOException disconnects
     * before it is rethrown, so the calling thread's loop reconnects.
     */
    private final boolean sendNext(boolean wait) throws IOException {
        try {
            while (true) {
                synchronized (this.outbound) {
                    if (this.outbound.transport == null) {
                        this.outbound.transport = new WriteBuffer();
                        this.outbound.reset();
                    } else if (((WriteBuffer) this.outbound.transport).current != null) {
                        return this.writePacket(wait);
                    }
                }

                Operation next = this.nextRequest(wait);
                if (next == null) {
                    return false;
                }

                ConnectionListener currentListener = this.listener;
                if (currentListener != null) {
                    currentListener.onProgress(this.queueSize);
                }

                synchronized (this.outbound) {
                    try {
                        next.begin();
                        next.execute(this.outbound);
                        next.errorCode = 3;
                        next.reset();
                    } catch (Exception e) {
                        continue;
                    }

                    ((WriteBuffer) this.outbound.transport).current = next;
                    return this.writePacket(wait);
                }
            }
        } catch (IOException e) {
            this.disconnect();
            throw e;
        }
    }

    /**
     * Starts a new ReaderThread only on a false-to-true change; switching to false lets the
     * running ReaderThread leave its loop, after which the WorkerThread also sends.
     */
    private final synchronized void setRunning(boolean running) {
        boolean start = !this.running && running;
        this.running = running;
        if (start) {
            this.readerThread = new Connection.ReaderThread();
        }

    }

    /**
     * Queued by sendRequest: the payload is the code and a Latin-1 string, enabled is false so no
     * reply is tracked, and a result other than 2 drops the connection.
     */
    final class AuthRequest extends Operation {
        private String text;
        private int code;

        public AuthRequest(int code, String text, int priority, int timeout) {
            this.priority = priority;
            this.timeout = timeout;
            this.text = text;
            this.code = code;
            this.state = 2;
            this.headerSent = true;
            this.enabled = false;
        }

        @Override
        public final void execute(MessageCodec commBuffer) throws IOException {
            commBuffer.writeInt(this.code);
            commBuffer.writeLatin1String(this.text);
        }

        @Override
        public final void finish(MessageCodec com) {
            if (this.result != 2) {
                Connection.this.disconnect();
            }

        }
    }

    /**
     * First frame on each socket: sends the login fields and applies the server's settings from
     * the reply.
     */
    final class HandshakeRequest extends Operation {
        public HandshakeRequest() {
            this.state = 1;
            this.headerSent = true;
        }

        @Override
        public final void execute(MessageCodec commBuffer) throws IOException {
            commBuffer.writeLatin1String(Connection.this.userName);
            commBuffer.writeInt(0);
            commBuffer.writeInt(0);
            commBuffer.writeInt(Connection.this.clientVersion);
            commBuffer.writeInt(Connection.this.clientFlags);
            commBuffer.writeLatin1String(Connection.this.sessionKey);
            commBuffer.writeLatin1String(Connection.this.deviceId);
            // Marking it here keeps nextRequest from building another handshake for this socket.
            Connection.this.handshakeSent = true;
        }

        @Override
        public final void finish(MessageCodec com) throws IOException {
            if (this.result != 2) {
                Connection.this.disconnect();
            } else {
                // Reply fields are read in wire order; the first one decides whether a separate
                // thread keeps sending.
                Connection.this.setRunning(com.readBoolean());
                Connection.this.maxBufferSize = com.readInt();
                Connection.this.overhead = com.readInt();
                Connection.this.serverPollInterval = com.readInt();
                Connection.this.sequence = com.readInt();
                if (com.readBoolean()) {
                    int sessionId = com.readInt();
                    int sessionVersion = com.readInt();
                    String username = com.readUtf8String();
                    String seminaralias = com.readLatin1String();
                    boolean demoSession = com.readBoolean();
                    ConnectionListener sessionListener = Connection.this.listener;
                    if (!Connection.this.sessionReady && sessionListener != null) {
                        sessionListener.onSession(sessionId, sessionVersion, username, seminaralias, demoSession);
                        Connection.this.sessionReady = true;
                    }
                }

                // handshakeAcked releases the queue in nextRequest, and notifyAll wakes it if it
                // waits.
                synchronized (Connection.this.owner) {
                    Connection.this.handshakeAcked = true;
                    Connection.this.owner.notifyAll();
                }

                ConnectionListener statusListener = Connection.this.owner.listener;
                if (statusListener != null) {
                    statusListener.onStatus(103);
                    synchronized (Connection.this.notifyLock) {
                        Connection.this.notified = true;
                    }
                }
            }

        }
    }

    /**
     * Built by nextRequest after 120 s without a send; its payload is the fixed int 10101.
     */
    final class PingRequest extends Operation {
        public PingRequest() {
            this.state = 13;
            this.headerSent = true;
        }

        @Override
        public final void execute(MessageCodec commBuffer) throws IOException {
            commBuffer.writeInt(10101);
        }


    }

    /**
     * Starts its own thread on construction and, while running, connects and sends with blocking
     * waits; it clears readerThread on exit so the WorkerThread takes over sending.
     */
    final class ReaderThread implements Runnable {
        public ReaderThread() {
            new Thread(this).start();

        }

        @Override
        public final void run() {
            Connection.this.notifyCloseCallback();

            while (Connection.this.running) {
                try {

                    if (Connection.this.connect()) {
                        break;
                    }

                    Connection.this.sendNext(true); // wait for next
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }

            Connection.this.readerThread = null;
        }
    }

    /**
     * Connects and reads until close, and also sends when no ReaderThread exists.
     */
    final class WorkerThread implements Runnable {
        Thread thread = new Thread(this);

        public WorkerThread() {
            this.thread.start();

        }

        @Override
        public final void run() {
            Connection.this.notifyCloseCallback();
            while (true) {
                try {
                    if (!Connection.this.connect()) {
                        do {
                            // While the ReaderThread sends, this thread only blocks on reads;
                            // continue jumps to the loop test, which reconnects if the socket was
                            // lost.
                            if (Connection.this.readerThread != null) {
                                Connection.this.readPacket(true);
                                continue;
                            }

                            boolean notLongerReading = Connection.this.readPacket(false);
                            // Without a ReaderThread, a non-blocking read is followed by a send
                            // that blocks only if nothing was read, nothing is in flight and
                            // pollDelay is negative; with the default 250 it never blocks, and an
                            // idle pass sleeps 250 ms.
                            boolean writeIssued = Connection.this.sendNext(!notLongerReading && Connection.this.inFlightBytes == 0 && Connection.this.pollDelay < 0);
                            int pollDelay = Connection.this.pollDelay;
                            if (!notLongerReading && !writeIssued && pollDelay > 0) {
                                Thread.sleep(pollDelay);
                            }
                        } while (!Connection.this.connect());

                    }

                    // connect returned true, so the Connection is closed.
                    return;
                } catch (InterruptedException e) {
                } catch (Exception e) {

                    e.printStackTrace();

                }
            }

        }
    }

    /**
     * Queued by queueAbort with the id of a cancelled request; its timeout of 90 lets it join a
     * queue of up to 90 entries.
     */
    static final class AckRequest extends Operation {
        private int value;

        public AckRequest(int value) {
            this.priority = 90;
            this.timeout = 90;
            this.state = 12;
            this.headerSent = true;
            this.enabled = false;
            this.value = value;
        }

        @Override
        public final void execute(MessageCodec commBuffer) throws IOException {
            commBuffer.writeInt(this.value);
        }
    }

    /**
     * Type 3 sends no payload, types 4 and 5 send value, and any other type throws while encoding,
     * so sendNext drops it.
     */
    static final class ControlRequest extends Operation {
        private int value;

        public ControlRequest(int state, int value) {
            this.priority = 100;
            this.timeout = 100;
            this.state = state;
            this.value = value;
            this.priority = 30;
            this.headerSent = true;
            this.enabled = false;
        }

        @Override
        public final void execute(MessageCodec commBuffer) throws IOException {
            if (this.state != 3) {
                if (this.state != 5 && this.state != 4) {
                    throw new IOException("unexpected reqtype");
                }

                commBuffer.writeInt(this.value);
            }

        }
    }

    /**
     * Invoked through notifyCloseCallback as each of the two threads starts.
     */
    public interface CloseCallback {
        void onEvent();
    }
}
