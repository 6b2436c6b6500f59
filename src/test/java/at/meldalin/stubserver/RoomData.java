package at.meldalin.stubserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Test access to the stand-in server's chat rooms (package-private): a second member acts through a
 * connection of its own, sending the requests the app would send; the rooms are read back.
 */
public final class RoomData {

    private final StandInServer server;

    public RoomData(StandInServer server) {
        this.server = server;
    }

    /** A member logged in on its own connection (community 1), as a second app would be. */
    public final class Member {
        final ClientSession session;
        final Socket client;

        Member(ClientSession session, Socket client) {
            this.session = session;
            this.client = client;
        }

        /** Sends a request as the app would; returns the reply's result code. */
        private int send(int code, Wire.Out request) {
            try {
                return Requests.handle(session, code, new Wire.In(request.toBytes())).result;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /** GetProfileRequest 15020: enters the room. */
        public int enter(String title) {
            return send(15020, new Wire.Out().i32(room(title).id));
        }

        /** StringIntIdRequest 15023: a line in the current room. */
        public int say(String text) {
            return send(15023, new Wire.Out().utf8(text).i32(-1));
        }

        /** StringIntIdRequest 15023 with a user id: a private message to the member. */
        public int tell(String nickname, String text) {
            return send(15023, new Wire.Out().utf8(text).i32(server.state.memberByNickname(1, nickname).userId));
        }

        /** LoginRequest 15021: a new room. */
        public int create(String title, String topic) {
            return send(15021, new Wire.Out().utf8(title).bool(false).utf8(topic).latin1("").bool(false));
        }

        /** IdListSendRequest 15190: invites members to the room. */
        public int invite(String title, String... nicknames) {
            Wire.Out o = new Wire.Out().i32(room(title).id).i32(nicknames.length);
            for (String n : nicknames) {
                o.i32(server.state.memberByNickname(1, n).userId);
            }
            return send(15190, o);
        }

        /** IntRequest 15185: deletes (owner) or leaves (invited member) the room. */
        public int delete(String title) {
            return send(15185, new Wire.Out().i32(room(title).id));
        }

        public int userId() {
            return session.userId;
        }
    }

    /** A new member with its own logged-in connection. */
    public Member connect(String email, String nickname) throws IOException {
        int account = new StandInData(server).addEmailAccount(email, "secret1", 1, nickname);
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Socket client = new Socket(listener.getInetAddress(), listener.getLocalPort());
            ClientSession s = new ClientSession(server, 1, listener.accept());
            s.accountId = account;
            s.userId = server.state.memberByNickname(1, nickname).userId;
            return new Member(s, client);
        }
    }

    private Chat.Room room(String title) {
        for (Chat.Room r : server.chat.rooms()) {
            if (r.title.equals(title)) {
                return r;
            }
        }
        throw new IllegalArgumentException("no room " + title);
    }

    public List<String> titles() {
        List<String> out = new ArrayList<>();
        for (Chat.Room r : server.chat.rooms()) {
            out.add(r.title);
        }
        return out;
    }

    public String topic(String title) {
        synchronized (server.chat) {
            return room(title).topic;
        }
    }

    public String owner(String title) {
        return server.state.member(room(title).ownerUserId).nickname;
    }

    /** Nicknames invited to the room. */
    public List<String> invited(String title) {
        List<String> out = new ArrayList<>();
        synchronized (server.chat) {
            for (int id : room(title).invited) {
                out.add(server.state.member(id).nickname);
            }
        }
        return out;
    }

    /** Nicknames present in the room. */
    public List<String> present(String title) {
        List<String> out = new ArrayList<>();
        synchronized (server.chat) {
            for (int id : room(title).present) {
                out.add(server.state.member(id).nickname);
            }
        }
        return out;
    }

    /** The room's lines as "nickname: text" (type 1) or "nickname type: text". */
    public List<String> lines(String title) {
        List<String> out = new ArrayList<>();
        synchronized (server.chat) {
            for (Chat.Line l : room(title).lines) {
                out.add(server.state.member(l.fromUserId).nickname + (l.type == 1 ? "" : " " + l.type) + ": " + l.text);
            }
        }
        return out;
    }
}
