package at.meldalin.stubserver;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Test access for the messaging tests: a second member acts through the server's own request
 * handling (as its app would send them), and what the server holds of private messages and groups.
 */
public final class MessagingData {

    private final StandInServer server;

    public MessagingData(StandInServer server) {
        this.server = server;
    }

    /** Sends a request as the member (a client that is not connected) and lets the server follow it up: "ok", or the server's error text. */
    public String send(int userId, int code, Object... fields) throws IOException {
        State.Member m = server.state.member(userId);
        try (ServerSocket ss = new ServerSocket(0); Socket c = new Socket("localhost", ss.getLocalPort()); Socket peer = ss.accept()) {
            ClientSession s = new ClientSession(server, m.community, c);
            s.accountId = m.accountId;
            s.userId = userId;
            Wire.Out o = new Wire.Out();
            for (Object f : fields) {
                if (f instanceof Integer) {
                    o.i32((Integer) f);
                } else if (f instanceof Boolean) {
                    o.bool((Boolean) f);
                } else {
                    o.utf8((String) f);
                }
            }
            Requests.Reply r = Requests.handle(s, code, new Wire.In(o.toBytes()));
            if (r.after != null) {
                r.after.run(); // what the server does once it has replied (news, pushes)
            }
            return r.result == 100 ? "ok" : new Wire.In(r.payload.toBytes()).utf8();
        }
    }

    /** The member's private message to another (StringIntIdRequest 15023, as its app sends it). */
    public String sayPrivate(int fromUserId, int toUserId, String text) throws IOException {
        return send(fromUserId, 15023, text, toUserId);
    }

    public int userId(int community, String nickname) {
        return server.state.memberByNickname(community, nickname).userId;
    }

    /** "from>to: text [read]" of every private message the server holds. */
    public List<String> privateMessages() {
        List<String> out = new ArrayList<>();
        synchronized (server.chat) {
            for (Chat.Line l : this.<List<Chat.Line>>field(server.chat, "privateLines")) {
                out.add(server.state.member(l.fromUserId).nickname + ">" + server.state.member(l.toUserId).nickname + ": " + l.text
                        + (l.read ? " [read]" : ""));
            }
        }
        return out;
    }

    /** "name [members] lines" of every group the server holds: "Anna, Bert, Cora [Anna, Bert, Cora] Anna: Hi all". */
    public List<String> groups() {
        List<String> out = new ArrayList<>();
        synchronized (server.chat) {
            for (Chat.Group g : this.<java.util.Map<Integer, Chat.Group>>field(server.chat, "groups").values()) {
                List<String> members = new ArrayList<>();
                for (int id : g.members) {
                    members.add(server.state.member(id).nickname);
                }
                StringBuilder b = new StringBuilder(g.name + " " + members);
                for (Chat.Line l : g.lines) {
                    b.append(" ").append(server.state.member(l.fromUserId).nickname).append(": ").append(l.text);
                }
                out.add(b.toString());
            }
        }
        return out;
    }

    /** The id of the group the server holds under the name. */
    public int groupId(String name) {
        synchronized (server.chat) {
            for (Chat.Group g : this.<java.util.Map<Integer, Chat.Group>>field(server.chat, "groups").values()) {
                if (g.name.equals(name)) {
                    return g.id;
                }
            }
        }
        return 0;
    }

    /** Nicknames of the members who turned the group's notifications off. */
    public List<String> mutedIn(int groupId) {
        List<String> out = new ArrayList<>();
        synchronized (server.chat) {
            for (int id : this.<java.util.Map<Integer, Chat.Group>>field(server.chat, "groups").get(groupId).muted) {
                out.add(server.state.member(id).nickname);
            }
        }
        return out;
    }

    /** The id of the newest private message from one member to another (0: none). */
    public int lastLineId(int fromUserId, int toUserId) {
        int id = 0;
        synchronized (server.chat) {
            for (Chat.Line l : this.<List<Chat.Line>>field(server.chat, "privateLines")) {
                if (l.fromUserId == fromUserId && l.toUserId == toUserId) {
                    id = l.id;
                }
            }
        }
        return id;
    }

    /** The bytes the server stored for a picture. */
    public byte[] picture(int contentId) {
        return server.content.data(contentId);
    }

    /** The member's unread private messages and group lines, as the server counts them. */
    public int unread(int userId) {
        return server.chat.unread(userId);
    }

    @SuppressWarnings("unchecked")
    private <T> T field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
