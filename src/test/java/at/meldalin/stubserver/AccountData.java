package at.meldalin.stubserver;

/** Test access to the stand-in server's account data (settings, inquiries, billing) for the account tests. */
public final class AccountData {

    private final State st;

    public AccountData(StandInServer server) {
        this.st = server.state;
    }

    /** {imageMessageMode, pmFakeFilter 0/1, mobileFlags, mobileSounds, emailMessageFrequency, statsOptOut 0/1}. */
    public long[] settings(int community, String nickname) {
        State.Member m = st.memberByNickname(community, nickname);
        synchronized (st) {
            State.Settings t = m.settings;
            return new long[] { t.imageMessageMode, t.pmFakeFilter ? 1 : 0, t.mobileFlags, t.mobileSounds, t.frequencies[4],
                t.statsOptOut ? 1 : 0 };
        }
    }

    /** The account's own address confirmed, the member's notifications going to an alternative address (the stand-in answers any alternative as unconfirmed). */
    public void alternativeSelected(int community, String nickname, String alternative) {
        State.Member m = st.memberByNickname(community, nickname);
        synchronized (st) {
            st.account(m.accountId).emailValidated = true;
            m.settings.primarySelected = false;
            m.settings.altEmail = alternative;
            m.settings.altSelected = true;
        }
    }

    /** The texts of the member's support inquiries, oldest first. */
    public java.util.List<String> inquiries(int community, String nickname) {
        java.util.List<String> out = new java.util.ArrayList<>();
        State.Member m = st.memberByNickname(community, nickname);
        synchronized (st) {
            for (Object[] q : m.inquiries) {
                out.add((String) q[3]);
            }
        }
        return out;
    }

    /** The account enrolled as a beta tester (the login reply then names the beta page). */
    public void enrolBetaTester(int accountId) {
        synchronized (st) {
            st.account(accountId).betaTester = true;
        }
    }

    /** "product state response" of each purchase report (15105) of the account ("... for userId" for a gift). */
    public java.util.List<String> purchaseReports(int accountId) {
        synchronized (st) {
            return new java.util.ArrayList<>(st.account(accountId).purchaseReports);
        }
    }

    public boolean invisibleVisitor(int community, String nickname) {
        State.Member m = st.memberByNickname(community, nickname);
        synchronized (st) {
            return m.settings.invisibleVisitor;
        }
    }

    public int userId(int community, String nickname) {
        return st.memberByNickname(community, nickname).userId;
    }

    public boolean premium(int accountId) {
        synchronized (st) {
            return st.account(accountId).premium;
        }
    }
}
