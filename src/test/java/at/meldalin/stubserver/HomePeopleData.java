package at.meldalin.stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Test access to the stand-in server's people relations (friends, blocks, pokes, visits, reports). */
public final class HomePeopleData {

    private final State st;
    private int community = 1;

    public HomePeopleData(StandInServer server) {
        this.st = server.state;
    }

    /** The same for the members of another community (2: Flirt). */
    public HomePeopleData in(int community) {
        this.community = community;
        return this;
    }

    /** The nicknames in one of the member's relation sets: friends, blocked, poked, visitors. */
    public List<String> related(String nickname, String relation) {
        State.Member m = st.memberByNickname(community, nickname);
        List<String> out = new ArrayList<>();
        synchronized (st) {
            Set<Integer> set = relation.equals("friends") ? m.friends : relation.equals("blocked") ? m.blocked
                    : relation.equals("poked") ? m.poked : m.visitors;
            for (int id : set) {
                out.add(st.member(id).nickname);
            }
        }
        return out;
    }

    /** What another member did earlier: "poked" (a like) or "visitors" (viewed the profile). */
    public void relate(String nickname, String relation, String otherNickname) {
        State.Member m = st.memberByNickname(community, nickname);
        State.Member other = st.memberByNickname(community, otherNickname);
        synchronized (st) {
            (relation.equals("poked") ? m.poked : other.visitors).add(relation.equals("poked") ? other.userId : m.userId);
        }
    }

    /** The user-mode bits (0x60000) the member last saved. */
    public int mode(String nickname) {
        State.Member m = st.memberByNickname(community, nickname);
        synchronized (st) {
            return m.flags & 0x60000;
        }
    }

    /** Gives the member the moderator rights (user flag 0x800, User.isVip), as the login hands them to the app. */
    public void moderator(String nickname) {
        State.Member m = st.memberByNickname(community, nickname);
        synchronized (st) {
            m.flags |= 0x800;
        }
    }

    /** The texts of the member's inquiries and reports. */
    public List<String> reports(String nickname) {
        State.Member m = st.memberByNickname(community, nickname);
        List<String> out = new ArrayList<>();
        synchronized (st) {
            for (Object[] q : m.inquiries) {
                out.add(q[2] + ": " + q[3]);
            }
        }
        return out;
    }

    /** What each of the member's reports is about ("user Bob", "picture 5 of Bob", "message \"Hi\" of Bob", "event 1 \"Hiking\" of Bob"). */
    public List<String> reportSubjects(String nickname) {
        State.Member m = st.memberByNickname(community, nickname);
        List<String> out = new ArrayList<>();
        synchronized (st) {
            for (Object[] q : m.inquiries) {
                out.add(q.length > 4 ? (String) q[4] : "");
            }
        }
        return out;
    }

    /** The ids of the app invitations the member sent. */
    public List<String> invitations(String nickname) {
        State.Member m = st.memberByNickname(community, nickname);
        synchronized (st) {
            return new ArrayList<>(m.invitationIds);
        }
    }
}
