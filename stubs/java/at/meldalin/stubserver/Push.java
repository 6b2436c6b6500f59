// Part of the stand-in chat server (a test double for the app's real chat server, which is not part
// of this project): push hand-off. When the server has something for a member who is not connected
// (a private message, a group message, news, a room invitation), it hands the push data to the push
// services registered here, addressed to the device tokens the member's installations sent in
// LoginRequest3 / ClientInfoRequest. A push service in the same JVM (the app's push stand-in,
// com.google.android.gms.gcm) registers itself; the server knows nothing about Android.
package at.meldalin.stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Push {

    /** The sender id the server hands out in the login reply; pushes come "from" it. */
    public static final String SENDER_ID = "standin-chat-server";

    /** A push service: delivers the data to the device the token belongs to (if it knows the token). */
    public interface Service {
        void deliver(String from, String token, Map<String, String> data);
    }

    private static final List<Service> services = new CopyOnWriteArrayList<>();

    private Push() {
    }

    public static void register(Service service) {
        if (!services.contains(service)) {
            services.add(service);
        }
    }

    public static void unregister(Service service) {
        services.remove(service);
    }

    /** The device tokens of the member's account (one per installation that sent one). */
    static List<String> tokens(State st, State.Member m) {
        return st.pushTokens(m.accountId);
    }

    /** True when a connection is logged in as the member. */
    static boolean connected(StandInServer server, State.Member m) {
        for (ClientSession s : server.sessions()) {
            if (s.userId == m.userId) {
                return true;
            }
        }
        return false;
    }

    /** Data every push carries: type, community (S), receiver (RID) and its customer (RCUST, the community). */
    static Map<String, String> data(String type, State.Member to) {
        Map<String, String> d = new LinkedHashMap<>();
        d.put("T", type);
        d.put("S", String.valueOf(to.community));
        d.put("RID", String.valueOf(to.userId));
        d.put("RCUST", String.valueOf(to.community));
        return d;
    }

    /** Hands the push to each token of the member, unless the member is connected. */
    static void toOffline(StandInServer server, State st, State.Member to, Map<String, String> data) {
        if (to == null || connected(server, to)) {
            return;
        }
        for (String token : new ArrayList<>(tokens(st, to))) {
            for (Service s : services) {
                s.deliver(SENDER_ID, token, data);
            }
        }
    }

    /** A private message from one member to another. */
    static void privateMessage(StandInServer server, State st, State.Member from, State.Member to, String text) {
        Map<String, String> d = data("PM", to);
        d.put("M", text);
        d.put("SN", from.nickname);
        d.put("SID", String.valueOf(from.userId));
        d.put("SPID", String.valueOf(from.profileImage));
        d.put("SS", String.valueOf(from.sex));
        toOffline(server, st, to, d);
    }

    /** A group line for a member of the group. */
    static void groupMessage(StandInServer server, State st, State.Member from, State.Member to, int groupId, String groupName, String text) {
        Map<String, String> d = data("GM", to);
        d.put("GID", String.valueOf(groupId));
        d.put("GN", groupName == null ? "" : groupName);
        d.put("GMSG", text);
        d.put("SN", from.nickname);
        d.put("SID", String.valueOf(from.userId));
        toOffline(server, st, to, d);
    }

    /** A news item (N) or another message for the member (M, e.g. a room invitation). */
    static void notice(StandInServer server, State st, String type, State.Member to, String text) {
        Map<String, String> d = data(type, to);
        d.put("M", text);
        toOffline(server, st, to, d);
    }
}
