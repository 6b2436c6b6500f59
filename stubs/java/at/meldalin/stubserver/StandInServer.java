// The stand-in chat server: a test double for the app's real chat server, which is not part of this
// project. It listens with TLS on this machine, one port per community (the res/xml server entries
// point at localhost and these ports), presents the certificate whose public key and DER the app
// pins (AppConfig.publicKeyParts / certificateDer, keyposition 0; key store stubs/keys/), serves the
// entries' IP-detection URL over HTTP, and speaks the app's protocol (ClientSession, Requests) from
// state it builds up from the requests it receives (State). Nothing is canned: it starts empty.
//
// Run on this machine (from /work/main, after the classes are compiled, see stubs/README.md):
//   java -cp <classes> at.meldalin.stubserver.StandInServer [firstTlsPort [httpPort [currentVersion downloadUrl]]]
// In tests: StandInServer server = new StandInServer().start(); ... server.stop();
package at.meldalin.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public final class StandInServer {

    public static final String VERSION = "stand-in chat server 1";
    /** TLS port of community 1 (res/xml entries applicationId 1); community n listens on DEFAULT_PORT + n - 1. */
    public static final int DEFAULT_PORT = 4433;
    /** HTTP port of the IP-detection URL (http://localhost:4480/ip). */
    public static final int DEFAULT_HTTP_PORT = 4480;
    /** Community ids: the applicationId values of the entries in res/xml/chats_nd.xml. */
    public static final int[] COMMUNITIES = { 1, 2 };
    /** Their names (the Name of those entries), which the login reply hands to the fake-check texts. */
    static final String[] COMMUNITY_NAMES = { "Quatscha", "Flirt" };
    /** Plain pages on the HTTP port: the help screens' addresses from the init and login replies, the VIP page, the blog and the beta page. */
    static final String[] PAGES = { "imprint", "privacy", "help", "api", "vip", "blog", "beta" };

    static final int MAX_NICKNAME_LENGTH = 30;
    static final int MAX_MESSAGE_LENGTH = 500;
    static final int CONTENT_PAGE_LIMIT = 10;

    static final String KEYSTORE_PASSWORD = "standin";

    final State state = new State();
    final Chat chat = new Chat();
    final Content content = new Content();
    final News news = new News();
    final Events events = new Events();

    private final int firstPort;
    private final int httpPort;
    private final Map<Integer, Integer> ports = new LinkedHashMap<>();
    private final List<ServerSocket> listeners = new ArrayList<>();
    private final List<ClientSession> sessions = new CopyOnWriteArrayList<>();
    private HttpServer http;
    /** The current app version ("major.minor") and where it is downloaded; older clients get the update prompt. Null: none. */
    volatile String[] currentVersion;
    private int nextStreamId = 1;
    private volatile boolean running;

    /** On the default ports (the ones the res/xml entries name). */
    public StandInServer() {
        this(DEFAULT_PORT, DEFAULT_HTTP_PORT);
    }

    /** Community n listens on firstPort + n - 1; the IP detection on httpPort. */
    public StandInServer(int firstPort, int httpPort) {
        this.firstPort = firstPort;
        this.httpPort = httpPort;
    }

    public synchronized StandInServer start() throws IOException {
        if (running) {
            return this;
        }
        SSLContext tls;
        try {
            tls = tlsContext();
        } catch (GeneralSecurityException e) {
            throw new IOException("TLS set-up failed", e);
        }
        running = true;
        try {
            for (final int community : COMMUNITIES) {
                int port = firstPort + community - 1;
                final SSLServerSocket ss = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket();
                ss.setReuseAddress(true);
                ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
                listeners.add(ss);
                ports.put(community, ss.getLocalPort());
                Thread t = new Thread("standin-accept-" + community) {
                    @Override
                    public void run() {
                        acceptLoop(ss, community);
                    }
                };
                t.setDaemon(true);
                t.start();
            }
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
            http.createContext("/ip", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    String token = state.newIpToken(exchange.getRemoteAddress().getAddress().getHostAddress());
                    byte[] body = token.getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream os = exchange.getResponseBody()) {
                        os.write(body);
                    }
                }
            });
            for (final String page : PAGES) {
                http.createContext("/" + page, new HttpHandler() {
                    @Override
                    public void handle(HttpExchange exchange) throws IOException {
                        byte[] body = ("<html><body><h1>" + VERSION + ": " + page + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
                        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                        exchange.sendResponseHeaders(200, body.length);
                        try (OutputStream os = exchange.getResponseBody()) {
                            os.write(body);
                        }
                    }
                });
            }
            http.createContext("/msisdn", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    // HTTP auth (DeviceInfoRequest type 4): called over the mobile line the token was detected on,
                    // as a carrier names the line's number; the waiting connection gets the identification (15134).
                    String q = exchange.getRequestURI().getQuery();
                    String token = q == null ? "" : q.substring(q.indexOf('=') + 1);
                    String address = state.addressForToken(token);
                    boolean sameLine = address != null && address.equals(exchange.getRemoteAddress().getAddress().getHostAddress());
                    exchange.sendResponseHeaders(sameLine ? 200 : 403, -1);
                    exchange.close();
                    for (ClientSession s : sessions) {
                        if (sameLine && token.equals(s.lineToken)) {
                            s.lineToken = null;
                            s.push(15134, Requests.lineIdentified(s, state, address + "/" + s.lineSim));
                        }
                    }
                }
            });
            http.createContext("/content/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    // the stored bytes of a video link (VideoLinkRequest 15081)
                    Content.Item it = null;
                    try {
                        it = content.get(Integer.parseInt(exchange.getRequestURI().getPath().substring("/content/".length())));
                    } catch (NumberFormatException ignored) {
                    }
                    if (it == null) {
                        exchange.sendResponseHeaders(404, -1);
                        exchange.close();
                        return;
                    }
                    exchange.getResponseHeaders().set("Content-Type", it.mimeType == null ? "application/octet-stream" : it.mimeType);
                    exchange.sendResponseHeaders(200, it.data.length);
                    try (OutputStream os = exchange.getResponseBody()) {
                        os.write(it.data);
                    }
                }
            });
            http.start();
        } catch (IOException e) {
            stop();
            throw e;
        }
        return this;
    }

    public synchronized void stop() {
        running = false;
        for (ServerSocket ss : listeners) {
            try {
                ss.close();
            } catch (IOException ignored) {
            }
        }
        listeners.clear();
        for (ClientSession s : sessions) {
            s.close();
        }
        sessions.clear();
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    /** The app's current version ("major.minor") and its download URL: a client with an older version is offered the update at its handshake. */
    public StandInServer currentVersion(String version, String downloadUrl) {
        currentVersion = new String[] { version, downloadUrl };
        return this;
    }

    public boolean isRunning() {
        return running;
    }

    /** The TLS port a community listens on (after start). */
    public synchronized int getPort(int community) {
        Integer p = ports.get(community);
        return p == null ? -1 : p;
    }

    public int getHttpPort() {
        return http == null ? -1 : http.getAddress().getPort();
    }

    /** The address of a path on this machine's HTTP port (one of the PAGES, the HTTP auth). */
    String pageUrl(String page) {
        return "http://localhost:" + getHttpPort() + "/" + page;
    }

    /** Number of open client connections. */
    public int connectionCount() {
        return sessions.size();
    }

    private void acceptLoop(ServerSocket ss, int community) {
        while (running && !ss.isClosed()) {
            try {
                Socket socket = ss.accept();
                socket.setKeepAlive(true);
                ClientSession s = new ClientSession(this, community, socket);
                sessions.add(s);
                Thread t = new Thread(s, "standin-client-" + community);
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    List<ClientSession> sessions() {
        return sessions;
    }

    void sessionEnded(ClientSession s) {
        sessions.remove(s);
    }

    /** A nickname logged in on a new connection: earlier connections of the same nickname are told to log out (push 15183). */
    void loggedIn(ClientSession s) {
        for (ClientSession other : sessions) {
            if (other != s && other.userId == s.userId && other.community == s.community) {
                other.userId = 0;
                other.push(15183, null);
            }
        }
    }

    boolean isOnline(int userId) {
        for (ClientSession s : sessions) {
            if (s.userId == userId) {
                return true;
            }
        }
        return false;
    }

    /**
     * The fake-check decision of the back office (outside the app) on a member: verified (0) or failed (3, with the
     * reason). Pushed as 15193 (GetConfigRequest: i32 status, u8str reason) to the member's open connections.
     */
    void decideFakeCheck(int userId, boolean verified, String reason) {
        State.Member m = state.member(userId);
        int status;
        String why;
        synchronized (state) {
            m.fakeCheck = status = verified ? 0 : 3;
            m.fakeCheckReason = why = verified || reason == null ? "" : reason;
        }
        for (ClientSession s : sessions) {
            if (s.userId == userId) {
                s.push(15193, new Wire.Out().i32(status).utf8(why));
            }
        }
    }

    synchronized int nextStreamId() {
        return nextStreamId++;
    }

    /**
     * Stores an uploaded picture, a profile image or video (type 0 or 2) in the profile album; one uploaded as the
     * profile picture (ContentUploadRequest target 1) becomes the owner's profile image.
     */
    int storeContent(int ownerUserId, int community, String mimeType, byte[] data, int type, boolean profilePicture) {
        Content.Item it = content.store(ownerUserId, community, mimeType, data, type, type == 0 || type == 2 ? Content.PROFILE_ALBUM : 0, "");
        if (profilePicture) {
            State.Member m = state.member(ownerUserId);
            if (m != null) {
                synchronized (state) {
                    m.profileImage = it.id;
                }
            }
        }
        return it.id;
    }

    private static SSLContext tlsContext() throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile())) {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** stubs/keys/standin-server.p12, found from the working directory (or -Dstandin.keystore=...). */
    static File keyStoreFile() throws IOException {
        String p = System.getProperty("standin.keystore");
        if (p != null) {
            return new File(p);
        }
        File dir = new File(".").getAbsoluteFile();
        while (dir != null) {
            File f = new File(dir, "stubs/keys/standin-server.p12");
            if (f.isFile()) {
                return f;
            }
            f = new File(dir, "main/stubs/keys/standin-server.p12");
            if (f.isFile()) {
                return f;
            }
            dir = dir.getParentFile();
        }
        throw new IOException("stubs/keys/standin-server.p12 not found (run from the project directory or set -Dstandin.keystore)");
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_HTTP_PORT;
        final StandInServer server = new StandInServer(port, httpPort).start();
        if (args.length > 3) {
            server.currentVersion(args[2], args[3]);
        }
        StringBuilder b = new StringBuilder(VERSION).append(": ");
        for (int c : COMMUNITIES) {
            b.append("community ").append(c).append(" on TLS port ").append(server.getPort(c)).append(", ");
        }
        b.append("IP detection on http://localhost:").append(server.getHttpPort()).append("/ip");
        System.out.println(b);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                server.stop();
            }
        });
        Thread.currentThread().join();
    }
}
