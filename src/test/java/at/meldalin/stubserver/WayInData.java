package at.meldalin.stubserver;

import java.util.ArrayList;
import java.util.List;

/** Test access to the stand-in server's sessions (package-private) for the way-in tests. */
public final class WayInData {

    private final StandInServer server;

    public WayInData(StandInServer server) {
        this.server = server;
    }

    /** A further nickname of the account in the community. */
    public void addNickname(int accountId, int community, String nickname) {
        server.state.newMember(community, server.state.account(accountId), nickname);
    }

    /** The nickname is deleted on the server (as from another device). */
    public void dropNickname(int community, String nickname) {
        server.state.deleteMember(server.state.memberByNickname(community, nickname));
    }

    /** Nicknames logged in on the open connections of the community. */
    public List<String> loggedIn(int community) {
        List<String> out = new ArrayList<>();
        for (ClientSession s : server.sessions()) {
            State.Member m = s.userId == 0 || s.community != community ? null : server.state.member(s.userId);
            if (m != null) {
                out.add(m.nickname);
            }
        }
        return out;
    }

    /** The server drops every client connection (as after a network loss). */
    public void dropConnections() {
        for (ClientSession s : server.sessions()) {
            s.close();
        }
    }

    /** The link of a validation mail sent to the address is opened: false when no mail went to it. */
    public boolean openValidationLink(int accountId, String address) {
        synchronized (server.state) {
            State.Account a = server.state.account(accountId);
            if (!a.validationAddresses.contains(address)) {
                return false;
            }
            a.email = address;
            a.emailValidated = true;
            a.confirmationRequired = false;
            return true;
        }
    }

    /** The server logs the nickname out of its connections (push 15183). */
    public void pushLogout(int community, String nickname) {
        for (ClientSession s : server.sessions()) {
            State.Member m = server.state.member(s.userId);
            if (m != null && s.community == community && m.nickname.equals(nickname)) {
                s.userId = 0;
                s.push(15183, null);
            }
        }
    }
}
