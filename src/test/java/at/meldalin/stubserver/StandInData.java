package at.meldalin.stubserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Test access to what the stand-in server holds (its State is package-private): reads accounts,
 * installations and members, and sets up an account as an earlier registration would have left it.
 */
public final class StandInData {

    private final State st;

    public StandInData(StandInServer server) {
        this.st = server.state;
    }

    /** An account with e-mail and password and one nickname in the community, as after a registration. */
    public int addEmailAccount(String email, String password, int community, String nickname) {
        return addEmailAccount(email, password, community, nickname, true);
    }

    /** As above; without profile the nickname has no sex and no birth date yet (the login then asks for them). */
    public int addEmailAccount(String email, String password, int community, String nickname, boolean profile) {
        State.Account a = st.newAccount();
        synchronized (st) {
            a.email = email;
            a.password = password;
            if (profile) {
                a.sex = 2;
                a.birthYear = 1990;
                a.birthMonth = 4;
                a.birthDay = 3;
            }
        }
        st.newMember(community, a, nickname);
        return a.id;
    }

    /** An account known by an external id (kind 1 Google, 2 Facebook) with one nickname. */
    public int addExternalAccount(int kind, String externalId, int community, String nickname) {
        State.Account a = st.newAccount();
        synchronized (st) {
            a.externalIds.put(kind + ":" + externalId, "");
            a.sex = 1;
            a.birthYear = 1985;
        }
        st.newMember(community, a, nickname);
        return a.id;
    }

    /** The account id the installation belongs to (0: none). */
    public int accountOfInstallation(String installationId) {
        return st.install(installationId).accountId;
    }

    public int accountByEmail(String email) {
        State.Account a = st.accountByEmail(email);
        return a == null ? 0 : a.id;
    }

    public int accountByExternalId(int kind, String externalId) {
        State.Account a = st.accountByExternalId(kind + ":" + externalId);
        return a == null ? 0 : a.id;
    }

    /** The provider token stored for the external id. */
    public String externalToken(int kind, String externalId) {
        State.Account a = st.accountByExternalId(kind + ":" + externalId);
        synchronized (st) {
            return a == null ? null : a.externalIds.get(kind + ":" + externalId);
        }
    }

    public String password(int accountId) {
        synchronized (st) {
            return st.account(accountId).password;
        }
    }

    public boolean newsletter(int accountId) {
        synchronized (st) {
            return st.account(accountId).newsletter;
        }
    }

    public List<String> passwordResets(int accountId) {
        synchronized (st) {
            return new ArrayList<>(st.account(accountId).passwordResets);
        }
    }

    public List<String> validationAddresses(int accountId) {
        synchronized (st) {
            return new ArrayList<>(st.account(accountId).validationAddresses);
        }
    }

    public List<String> nicknames(int accountId, int community) {
        List<String> out = new ArrayList<>();
        for (State.Member m : st.membersOf(accountId, community)) {
            out.add(m.nickname);
        }
        return out;
    }

    /** {sex, birthYear, birthMonth, birthDay, regionId, orientation} of the member. */
    public int[] profile(int community, String nickname) {
        State.Member m = st.memberByNickname(community, nickname);
        synchronized (st) {
            return new int[] { m.sex, m.birthYear, m.birthMonth, m.birthDay, m.regionId, m.orientation };
        }
    }

    /** The user type bits (0x18000) the member chose (0: none). */
    public int userType(int community, String nickname) {
        State.Member m = st.memberByNickname(community, nickname);
        synchronized (st) {
            return m.flags & 0x18000;
        }
    }

    public int logins(int community, String nickname) {
        State.Member m = st.memberByNickname(community, nickname);
        synchronized (st) {
            return m.logins;
        }
    }
}
