// Part of the stand-in chat server (a test double for the app's real chat server, which is not part
// of this project): one client connection. Reads the app's frames (i32 length, i32 id, i32 word,
// payload; see at.meldalin.netio.connection.Connection), answers the transport operations
// (handshake 1, control 3, ack 12, ping 13, upload chunks 6-11), hands application requests to
// Requests, and writes replies (id echoed, F=0), pushes (F=1, H=0) and download chunks (F=1, H=1).
package at.meldalin.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class ClientSession implements Runnable {

    static final int FLAG_H = 0x80000000;
    static final int FLAG_F = 0x40000000;
    static final int FLAG_E = 0x20000000;

    /** Upload chunk size (handshake field 4) and download block size (field 5). */
    static final int UPLOAD_CHUNK = 16384;
    static final int DOWNLOAD_BLOCK = 16384;

    final StandInServer server;
    final int community;
    private final Socket socket;
    private final OutputStream out;

    // Connection state, filled from the client's requests.
    boolean handshakeDone;
    String systemInfo = "";
    String clientType = "";
    String language = "";
    int versionMajor;
    int versionMinor;
    String installationId;
    String regionToken = "";
    String lineToken; // the IP-detection token of the 15133 that waits for its HTTP auth, with the SIM operator
    String lineSim;
    int accountId;
    int userId;
    int currentRoom = -1;

    /** Open uploads: stream id -> upload. */
    final Map<Integer, Requests.PendingUpload> uploads = new HashMap<>();
    /** Download handlers the client cancelled with an ack (12). */
    final Set<Integer> cancelledHandlers = new HashSet<>();

    ClientSession(StandInServer server, int community, Socket socket) throws IOException {
        this.server = server;
        this.community = community;
        this.socket = socket;
        this.out = socket.getOutputStream();
    }

    boolean loggedIn() {
        return userId != 0;
    }

    @Override
    public void run() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (!socket.isClosed()) {
                int length;
                try {
                    length = in.readInt();
                } catch (EOFException e) {
                    break;
                }
                if (length < 8 || length > 8 + 65536 + 1024) {
                    throw new IOException("bad frame length " + length);
                }
                int id = in.readInt();
                int word = in.readInt();
                byte[] payload = new byte[length - 8];
                in.readFully(payload);
                handleFrame(id, word, payload);
            }
        } catch (IOException e) {
            // connection lost or closed by stop()
        } finally {
            close();
            server.chat.leave(this);
            server.sessionEnded(this);
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private void handleFrame(int id, int word, byte[] payload) throws IOException {
        boolean h = (word & FLAG_H) != 0;
        boolean e = (word & FLAG_E) != 0;
        int code = word & 0x00FFFFFF;
        Wire.In in = new Wire.In(payload);
        if (h) {
            handleTransport(id, code, e, in);
            return;
        }
        Requests.Reply reply;
        try {
            reply = Requests.handle(this, code, in);
        } catch (IOException ex) {
            reply = Requests.error(101, "Malformed request " + code + ": " + ex.getMessage());
        }
        if (e && reply != null) {
            sendFrame(id, reply.result, reply.payload);
        }
        if (reply != null && reply.after != null) {
            reply.after.run();
        }
    }

    private void handleTransport(int id, int op, boolean expectsReply, Wire.In in) throws IOException {
        switch (op) {
            case 1: { // handshake
                systemInfo = in.latin1();
                in.i32();
                in.i32();
                versionMajor = in.i32();
                versionMinor = in.i32();
                clientType = in.latin1();
                language = in.latin1();
                handshakeDone = true;
                Wire.Out o = new Wire.Out()
                        .bool(true)           // sender thread runs without flow control
                        .i32(65536 + 1024)    // flow-control budget
                        .i32(0)               // per-frame overhead
                        .i32(UPLOAD_CHUNK)
                        .i32(DOWNLOAD_BLOCK);
                String[] current = server.currentVersion; // {major.minor, where it is downloaded}, or null
                String[] v = current == null ? null : current[0].split("\\.");
                int major = v == null ? 0 : Integer.parseInt(v[0]);
                int minor = v == null || v.length < 2 ? 0 : Integer.parseInt(v[1]);
                boolean older = v != null && (versionMajor < major || versionMajor == major && versionMinor < minor);
                o.bool(older);                // update prompt for an older client
                if (older) {
                    o.i32(0).i32(0).utf8("Version " + current[0] + " is available. Update now?").latin1(current[1]).bool(false);
                }
                sendFrame(id, 2, o);
                return;
            }
            case 3: // the client dropped its pending requests; nothing is held for them here
            case 4:
            case 5:
                return;
            case 12: // stop streaming a download
                cancelledHandlers.add(in.i32());
                return;
            case 13: // keep-alive
                if (expectsReply) {
                    sendFrame(id, 2, null);
                }
                return;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11: {
                Requests.Reply r = Requests.uploadChunk(this, op, in);
                if (expectsReply) {
                    sendFrame(id, r.result, null);
                }
                if (r.after != null) {
                    r.after.run();
                }
                return;
            }
            default:
                // AuthRequest (2) and unknown ops are sent without a reply slot.
        }
    }

    /** A reply (F=0) or any frame with the given id and word. */
    synchronized void sendFrame(int id, int word, Wire.Out payload) throws IOException {
        byte[] p = payload == null ? new byte[0] : payload.toBytes();
        ByteArrayOutputStream b = new ByteArrayOutputStream(12 + p.length);
        Wire.Out head = new Wire.Out().i32(8 + p.length).i32(id).i32(word);
        byte[] hb = head.toBytes();
        b.write(hb, 0, hb.length);
        b.write(p, 0, p.length);
        out.write(b.toByteArray());
        out.flush();
    }

    /** A server push (ClientNetwork.takeRequest code). */
    void push(int code, Wire.Out payload) {
        try {
            sendFrame(0, FLAG_F | (code & 0x00FFFFFF), payload);
        } catch (IOException e) {
            close();
        }
    }

    /** Streams data to a registered download handler as chunk frames (type 9, or 6, 7..., 8). */
    void sendDownload(int handlerId, byte[] data) throws IOException {
        if (data.length <= 65536) {
            sendFrame(0, FLAG_H | FLAG_F | 9, new Wire.Out().i32(handlerId).bytes(data));
            return;
        }
        int pos = 0;
        boolean first = true;
        while (data.length - pos > DOWNLOAD_BLOCK) {
            if (cancelledHandlers.remove(handlerId)) {
                sendFrame(0, FLAG_H | FLAG_F | 10, new Wire.Out().i32(handlerId));
                return;
            }
            sendFrame(0, FLAG_H | FLAG_F | (first ? 6 : 7), new Wire.Out().i32(handlerId).raw(data, pos, DOWNLOAD_BLOCK));
            pos += DOWNLOAD_BLOCK;
            first = false;
        }
        byte[] last = new byte[data.length - pos];
        System.arraycopy(data, pos, last, 0, last.length);
        sendFrame(0, FLAG_H | FLAG_F | 8, new Wire.Out().i32(handlerId).bytes(last));
    }
}
