package at.meldalin.stubserver;

import java.util.Map;
import java.util.TreeMap;

/** Test access to the stand-in server's profile values, search profiles and message filter. */
public final class ProfileSearchData {

    private final State st;

    public ProfileSearchData(StandInServer server) {
        this.st = server.state;
    }

    /** Sex (1 male, 2 female) and birth year of a member, as its registration left them. */
    public void person(String nickname, int sex, int birthYear) {
        State.Member m = st.memberByNickname(1, nickname);
        synchronized (st) {
            m.sex = sex;
            m.birthYear = birthYear;
        }
    }

    /** The member's stored profile values by attribute id: select words, numbers and texts as text. */
    public Map<Integer, String> values(String nickname) {
        State.Member m = st.memberByNickname(1, nickname);
        Map<Integer, String> out = new TreeMap<>();
        synchronized (st) {
            for (Map.Entry<Integer, int[]> e : m.selectValues.entrySet()) {
                out.put(e.getKey(), "0x" + Integer.toHexString(e.getValue()[0]));
            }
            for (Map.Entry<Integer, Integer> e : m.intValues.entrySet()) {
                out.put(e.getKey(), String.valueOf(e.getValue()));
            }
            out.putAll(m.textValues);
        }
        return out;
    }

    /** The member's saved search profile in words (its quote); null while none is saved. */
    public String searchProfile(String nickname) {
        State.Member m = st.memberByNickname(1, nickname);
        synchronized (st) {
            return m.searchNickname == null ? null : m.quote;
        }
    }

    /** Whether the member's settings keep out messages from members outside the search profile. */
    public boolean pmSearchFilter(String nickname) {
        State.Member m = st.memberByNickname(1, nickname);
        synchronized (st) {
            return m.settings.pmSearchFilter;
        }
    }
}
