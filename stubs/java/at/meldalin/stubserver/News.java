// Part of the stand-in chat server (a test double for the app's real chat server, which is not part
// of this project): the news feed. News items arise only from what other users do with a member's
// content (comments: protocol 1, likes: protocol 9, both with the comment/like list of newsType 5),
// and the member's sessions get push 15107 ("news available"). Encoded as FavoriteListRequest reads it.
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
        final long time = System.currentTimeMillis();
        final int protocol;
        final String title;
        final String message;
        final int contentType;
        final int contentId;
        final int total;
        final List<Object[]> entries; // {uid, nick, profImg, msg, time}
        int flags;

        Item(int id, int userId, String key, int protocol, String title, String message, int contentType, int contentId,
                int total, List<Object[]> entries) {
            this.id = id;
            this.userId = userId;
            this.key = key;
            this.protocol = protocol;
            this.title = title;
            this.message = message;
            this.contentType = contentType;
            this.contentId = contentId;
            this.total = total;
            this.entries = entries;
        }
    }

    private final Map<Integer, Item> items = new LinkedHashMap<>();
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

    /** Replaces the member's news about one piece of content (a new id, so clients fetch it again). */
    void contentActivity(StandInServer server, State st, Content.Item it, boolean comments) {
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
                total = it.likes.size();
                List<Integer> likers = new ArrayList<>(it.likes);
                for (int i = likers.size() - 1; i >= 0 && entries.size() < 5; i--) {
                    if (likers.get(i) != it.ownerUserId) {
                        entries.add(entry(st, likers.get(i), "", System.currentTimeMillis()));
                    }
                }
            }
        }
        String key = (comments ? "c:" : "l:") + it.id;
        synchronized (this) {
            for (java.util.Iterator<Item> i = items.values().iterator(); i.hasNext(); ) {
                Item n = i.next();
                if (n.userId == it.ownerUserId && n.key.equals(key)) {
                    i.remove();
                }
            }
            if (entries.isEmpty()) {
                return;
            }
            Object[] newest = entries.get(0);
            String title = comments ? "New comment" : "New like";
            String message = comments ? newest[1] + ": " + newest[3] : newest[1] + " likes your picture";
            Item n = new Item(nextId++, it.ownerUserId, key, comments ? 1 : 9, title, message, newsContentType(it), it.id, total, entries);
            items.put(n.id, n);
        }
        for (ClientSession s : server.sessions()) {
            if (s.userId == it.ownerUserId) {
                s.push(15107, null);
            }
        }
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
            o.i32(5).i32(it.entries.size()).i32(it.total).i32(it.entries.size());
            for (Object[] e : it.entries) {
                o.i32((Integer) e[0]).utf8chunk((String) e[1]).i32((Integer) e[2]).utf8chunk((String) e[3]).i64((Long) e[4]);
            }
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
                it.flags |= 2;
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
