package at.meldalin.stubserver;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

/** Test access for the background tests: the push tokens the server holds; a member's like (as its app sends it). */
public final class BackgroundData {

    private final StandInServer server;

    public BackgroundData(StandInServer server) {
        this.server = server;
    }

    public List<String> pushTokens(int community, String nickname) {
        return server.state.pushTokens(server.state.memberByNickname(community, nickname).accountId);
    }

    /** Runs the action while the server is busy (its state locked): requests that arrive meanwhile wait. */
    public void whileBusy(Runnable action) {
        synchronized (server.state) {
            action.run();
        }
    }

    /** Upload streams the server opened for the member and that are still waiting for their bytes. */
    public int openUploads(int community, String nickname) {
        int n = 0;
        for (ClientSession s : server.sessions()) {
            if (s.userId == server.state.memberByNickname(community, nickname).userId) {
                n += s.uploads.size();
            }
        }
        return n;
    }

    /** BooleanSettingRequest 15178 from a member who is not connected, with what the server does after its reply. */
    public int like(int community, String nickname, int contentId) throws IOException {
        State.Member m = server.state.memberByNickname(community, nickname);
        try (ServerSocket ss = new ServerSocket(0); Socket c = new Socket("localhost", ss.getLocalPort()); Socket peer = ss.accept()) {
            ClientSession s = new ClientSession(server, m.community, c);
            s.accountId = m.accountId;
            s.userId = m.userId;
            Requests.Reply r = Requests.handle(s, 15178, new Wire.In(new Wire.Out().i32(contentId).bool(true).toBytes()));
            if (r.after != null) {
                r.after.run();
            }
            return r.result;
        }
    }
}
