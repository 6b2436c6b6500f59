// Part of the stand-in chat server (a test double for the app's real chat server, which is not part
// of this project): the news feed. News items arise only from what other members do: comments on a
// member's content (protocol 1, the comment list of newsType 5), likes (11) and favourites (12) of it
// (the member list of newsType 9), profile visits (20, newsType 9 with age and region), being added as
// a friend (14, the member of newsType 8), the moderator's decisions on uploads (2, newsType 1) and activity events (newsType 12, each opening the events
// tab it names: 29 an invitation (Invitations), 28 a member's interest in or acceptance of an own
// event (Mine), 27 the organizer accepted (Joined), 30 an event was called off (All)). The member's sessions get push 15107 ("news available"). Encoded as
// FavoriteListRequest reads it; flag 1 marks an item read (as the client's store keeps it).
package at.meldalin.stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class News {

    static final class Item {
        final int id;
        final int userId;
        final String key;
        final long time = now();
        final int protocol;
        final String title;
        final String message;
        final int contentType;
        final int contentId;
        final int newsType;
        final byte[] params; // the newsType's block: its parameter count, then its fields
        int flags;

        Item(int id, int userId, String key, int protocol, String title, String message, int contentType, int contentId,
                int newsType, byte[] params) {
            this.id = id;
            this.userId = userId;
            this.key = key;
            this.protocol = protocol;
            this.title = title;
            this.message = message;
            this.contentType = contentType;
            this.contentId = contentId;
            this.newsType = newsType;
            this.params = params;
        }
    }

    private static long lastTime;

    /** The current time, later than every earlier item's (the app orders news by time). */
    private static synchronized long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private final Map<Integer, Item> items = new LinkedHashMap<>();
    private final Map<Integer, Set<Integer>> visitors = new LinkedHashMap<>(); // member -> visitors, oldest first
    private final Map<Integer, List<Content.Item>> decided = new LinkedHashMap<>(); // member -> moderated uploads in the unread news
    private int nextId = 1;

    /** The news content type of an item (1 live image, 2 live video, 3 profile image, 4 profile video). */
    private static int newsContentType(Content.Item it) {
        switch (it.type) {
            case 0: return 3;
            case 2: return 4;
            case 3: return 2;
            default: return 1;
        }
    }

    /** Replaces the member's news about comments on (or, comments false, likes of) one piece of content. */
    void contentActivity(StandInServer server, State st, Content.Item it, boolean comments) {
        contentActivity(server, st, it, comments ? 1 : 11);
    }

    /**
     * Replaces the member's news about one piece of content (a new id, so clients fetch it again):
     * protocol 1 comments, 11 likes, 12 favourites.
     */
    void contentActivity(StandInServer server, State st, Content.Item it, int protocol) {
        boolean comments = protocol == 1;
        if (it == null) {
            return;
        }
        List<Object[]> entries = new ArrayList<>();
        int total;
        synchronized (server.content) {
            if (comments) {
                total = it.comments.size();
                for (int i = it.comments.size() - 1; i >= 0 && entries.size() < 5; i--) {
                    Content.Comment c = it.comments.get(i);
                    if (c.authorUserId != it.ownerUserId) {
                        entries.add(entry(st, c.authorUserId, c.text, c.time));
                    }
                }
            } else {
                Set<Integer> marks = protocol == 11 ? it.likes : it.favourites;
                total = marks.size();
                List<Integer> likers = new ArrayList<>(marks);
                for (int i = likers.size() - 1; i >= 0 && entries.size() < 5; i--) {
                    if (likers.get(i) != it.ownerUserId) {
                        entries.add(entry(st, likers.get(i), "", System.currentTimeMillis()));
                    }
                }
            }
        }
        String key = protocol + ":" + it.id;
        if (entries.isEmpty()) {
            replace(server, st, it.ownerUserId, key, null);
            return;
        }
        Object[] newest = entries.get(0);
        Wire.Out p = new Wire.Out().i32(entries.size());
        if (comments) {
            p.i32(total).i32(entries.size());
            for (Object[] e : entries) {
                p.i32((Integer) e[0]).utf8chunk((String) e[1]).i32((Integer) e[2]).utf8chunk((String) e[3]).i64((Long) e[4]);
            }
        } else {
            people(p, st, total, entries, false);
        }
        String title = comments ? "New comment" : protocol == 11 ? "New like" : "New favourite";
        String message = comments ? newest[1] + ": " + newest[3]
                : newest[1] + (protocol == 11 ? " likes your picture" : " added your picture to the favourites");
        replace(server, st, it.ownerUserId, key, new Item(0, it.ownerUserId, key, protocol, title, message, newsContentType(it), it.id,
                comments ? 5 : 9, p.toBytes()));
    }

    /** The member list of newsType 9 (each value after a dropped int); with age and region for visits (protocol 20). */
    private static void people(Wire.Out p, State st, int total, List<Object[]> entries, boolean visits) {
        p.i32(1).i32(total).i32(1).i32(entries.size());
        for (Object[] e : entries) {
            State.Member m = st.member((Integer) e[0]);
            p.i32(1).i32((Integer) e[0]).i32(1).i32((Integer) e[2]).i32(1).i32(m == null ? 0 : m.sex).i32(2).utf8chunk((String) e[1])
                    .i32(1).i32(m == null ? 0 : m.flags);
            if (visits) {
                p.i32(1).i32(m == null ? -1 : m.age()).i32(1).i32(m == null ? -1 : m.regionId);
            }
        }
    }

    /** One member of newsType 8 or 12 (each value after a dropped int). */
    private static void member(Wire.Out p, State.Member m) {
        p.i32(1).i32(m.profileImage).i32(1).i32(m.sex).i32(2).utf8chunk(m.nickname).i32(1).i32(m.flags);
    }

    /**
     * Replaces the member's item under the key by the new one under a new id, so clients fetch it
     * again (null: only removes it), then tells the member's sessions and offline devices.
     */
    private void replace(StandInServer server, State st, int userId, String key, Item n) {
        synchronized (this) {
            for (java.util.Iterator<Item> i = items.values().iterator(); i.hasNext(); ) {
                Item old = i.next();
                if (old.userId == userId && old.key.equals(key)) {
                    i.remove();
                }
            }
            if (n == null) {
                return;
            }
            n = new Item(nextId++, n.userId, n.key, n.protocol, n.title, n.message, n.contentType, n.contentId, n.newsType, n.params);
            items.put(n.id, n);
            Push.notice(server, st, "N", st.member(userId), n.message);
        }
        for (ClientSession s : server.sessions()) {
            if (s.userId == userId) {
                s.push(15107, null);
            }
        }
    }

    /** A visit of the member's profile: one item with the recent visitors, newest first (protocol 20). */
    void visit(StandInServer server, State st, int visitorId, int ownerId) {
        List<Object[]> entries = new ArrayList<>();
        int total;
        synchronized (this) {
            Set<Integer> seen = visitors.computeIfAbsent(ownerId, k -> new LinkedHashSet<>());
            seen.remove(visitorId);
            seen.add(visitorId);
            total = seen.size();
            List<Integer> all = new ArrayList<>(seen);
            for (int i = all.size() - 1; i >= 0 && entries.size() < 6; i--) {
                entries.add(entry(st, all.get(i), "", System.currentTimeMillis()));
            }
        }
        Wire.Out p = new Wire.Out().i32(entries.size());
        people(p, st, total, entries, true);
        replace(server, st, ownerId, "visits", new Item(0, ownerId, "visits", 20, "New visitors",
                entries.get(0)[1] + " visited your profile", 0, 0, 9, p.toBytes()));
    }

    /**
     * The moderator validated or rejected an upload of the member (protocol 2, the content list of newsType 1): one
     * item lists the decisions since the member read the last such item (status 2 validated, 3 rejected, with the reason).
     */
    void validation(StandInServer server, State st, Content.Item it) {
        List<Content.Item> list;
        synchronized (this) {
            boolean unread = false;
            for (Item n : items.values()) {
                unread |= n.userId == it.ownerUserId && n.key.equals("validation") && (n.flags & 1) == 0;
            }
            list = unread ? decided.get(it.ownerUserId) : null;
            if (list == null) {
                list = new ArrayList<>();
                decided.put(it.ownerUserId, list);
            }
            list.add(it);
            list = new ArrayList<>(list);
        }
        Wire.Out p = new Wire.Out().i32(list.size());
        int valid = 0;
        synchronized (server.content) {
            for (Content.Item c : list) {
                p.i32(c.type == 2 || c.type == 3 ? 2 : 1).i32(c.id).i32(c.state == 1 ? 2 : 3).i32(c.published ? 1 : 0).utf8chunk(c.reason);
                valid += c.state == 1 ? 1 : 0;
            }
        }
        replace(server, st, it.ownerUserId, "validation", new Item(0, it.ownerUserId, "validation", 2, "Your uploads were checked",
                valid + " approved, " + (list.size() - valid) + " not approved", 0, 0, 1, p.toBytes()));
    }

    /** The member was added as a friend by another (protocol 14). */
    void friend(StandInServer server, State st, int fromId, int toId) {
        State.Member m = st.member(fromId);
        Wire.Out p = new Wire.Out().i32(5).i32(1).i32(fromId);
        member(p, m);
        replace(server, st, toId, "friend:" + fromId, new Item(0, toId, "friend:" + fromId, 14, "New friend",
                m.nickname + " added you as a friend", 0, 0, 8, p.toBytes()));
    }

    /** News about an activity event for a member (protocols 27-30), naming the member who acted. */
    void event(StandInServer server, State st, int toId, int protocol, Events.Event e, int actorId, String message) {
        State.Member m = st.member(actorId);
        Wire.Out p = new Wire.Out().i32(7).i32(1).i32(e.id).i32(1).i32(e.categoryId).i32(1).i32(actorId);
        member(p, m);
        String key = "event:" + e.id + ":" + protocol + ":" + actorId;
        replace(server, st, toId, key, new Item(0, toId, key, protocol, e.title, message, 0, 0, 12, p.toBytes()));
    }

    private static Object[] entry(State st, int userId, String text, long time) {
        State.Member m = st.member(userId);
        return new Object[] { userId, m == null ? "" : m.nickname, m == null ? 0 : m.profileImage, text, time };
    }

    /** FavoriteListRequest 15108: items the client lacks, flags of those it has, ids that are gone. */
    synchronized Requests.Reply sync(ClientSession s, Wire.In in) throws IOException {
        int n = in.i32();
        Set<Integer> known = new LinkedHashSet<>();
        for (int i = 0; i < n; i++) {
            known.add(in.i32());
        }
        List<Item> mine = new ArrayList<>();
        for (Item it : items.values()) {
            if (it.userId == s.userId) {
                mine.add(it);
            }
        }
        Wire.Out o = new Wire.Out();
        int fresh = 0;
        for (Item it : mine) {
            if (!known.contains(it.id)) {
                fresh++;
            }
        }
        o.i32(fresh);
        for (Item it : mine) {
            if (known.contains(it.id)) {
                continue;
            }
            o.i32(it.id).i32(it.flags).i64(it.time).i32(it.protocol).utf8(it.title).utf8(it.message).i32(it.contentType);
            if (it.contentType != 0) {
                o.i32(it.contentId);
            }
            o.i32(it.newsType).raw(it.params, 0, it.params.length);
        }
        List<Item> kept = new ArrayList<>();
        for (Item it : mine) {
            if (known.contains(it.id)) {
                kept.add(it);
            }
        }
        o.i32(kept.size());
        for (Item it : kept) {
            o.i32(it.id).i32(it.flags);
        }
        List<Integer> gone = new ArrayList<>();
        for (int id : known) {
            Item it = items.get(id);
            if (it == null || it.userId != s.userId) {
                gone.add(id);
            }
        }
        o.i32(gone.size());
        for (int id : gone) {
            o.i32(id);
        }
        return Requests.ok(o);
    }

    /** SetRequest 15109: action 1 marks read, 2 deletes; answers the ids that were handled. */
    synchronized Requests.Reply update(ClientSession s, Wire.In in) throws IOException {
        int n = in.i32();
        List<Integer> done = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            int action = in.i32();
            int id = in.i32();
            Item it = items.get(id);
            if (it == null || it.userId != s.userId) {
                continue;
            }
            if (action == 2) {
                items.remove(id);
            } else if (action == 1) {
                it.flags |= 1;
            }
            done.add(id);
        }
        Wire.Out o = new Wire.Out().i32(done.size());
        for (int id : done) {
            o.i32(id);
        }
        return Requests.ok(o);
    }
}
