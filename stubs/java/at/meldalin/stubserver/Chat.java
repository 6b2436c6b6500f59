// Part of the stand-in chat server (a test double for the app's real chat server, which is not part
// of this project): chat rooms and private messages, kept per community and built only from what
// clients send (rooms they create, lines they write). Replies follow the client's request classes:
// RoomInfo.read / readStatus, ChatEntry(MessageCodec), UserRecord.readBasic, EntryPage*Request,
// and new lines are announced with push 15110 (UpdateStatusRequest, type 1).
package at.meldalin.stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Chat {

    static final int HISTORY = 200;

    static final class Room {
        final int id;
        final int community;
        final int ownerUserId;
        String title;
        String topic;
        String password;
        boolean hidden;
        final Set<Integer> present = new LinkedHashSet<>();
        final Set<Integer> invited = new LinkedHashSet<>();
        final List<Line> lines = new ArrayList<>();
        final Map<Integer, Long> gagged = new LinkedHashMap<>(); // muted members (moderator /gag) -> until

        Room(int id, int community, int ownerUserId, String title) {
            this.id = id;
            this.community = community;
            this.ownerUserId = ownerUserId;
            this.title = title;
        }
    }

    /** A room line (type 1 text and emotes, 20 system) or a private message (type 2). */
    static final class Line {
        final int id;
        final int type;
        final int fromUserId;
        final int toUserId;
        final String text;
        final long time = nextTime();
        boolean read;

        Line(int id, int type, int fromUserId, int toUserId, String text) {
            this.id = id;
            this.type = type;
            this.fromUserId = fromUserId;
            this.toUserId = toUserId;
            this.text = text;
        }
    }

    private static long lastTime;

    /** Line times never repeat: clients ask for lines newer than the newest time they hold. */
    static synchronized long nextTime() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    /** The text of the member's private message or room line sent at the time ("" if none). */
    synchronized String lineText(int fromUserId, long time) {
        List<Line> all = new ArrayList<>(privateLines);
        for (Room r : rooms.values()) {
            all.addAll(r.lines);
        }
        for (Line l : all) {
            if (l.fromUserId == fromUserId && l.time == time) {
                return l.text;
            }
        }
        return "";
    }

    /** A group conversation (ids apart from room and user ids). */
    static final class Group {
        final int id;
        final int community;
        final int creatorUserId;
        String name;
        final Set<Integer> members = new LinkedHashSet<>();
        final Set<Integer> muted = new LinkedHashSet<>();
        final Map<Integer, Integer> lastRead = new LinkedHashMap<>();
        final List<Line> lines = new ArrayList<>();

        Group(int id, int community, int creatorUserId) {
            this.id = id;
            this.community = community;
            this.creatorUserId = creatorUserId;
        }

        int unread(int userId) {
            Integer r = lastRead.get(userId);
            int n = 0;
            for (Line l : lines) {
                if (l.fromUserId != userId && (r == null || l.id > r)) {
                    n++;
                }
            }
            return n;
        }
    }

    private final Map<Integer, Group> groups = new LinkedHashMap<>();
    private int nextGroupId = 900001;
    private final Map<Integer, Room> rooms = new LinkedHashMap<>();
    private final List<Line> privateLines = new ArrayList<>();
    private final Map<Integer, Long> silenced = new LinkedHashMap<>(); // members a moderator silenced (/quiet) -> until
    private int nextRoomId = 1;
    private int nextLineId = 1;

    // ------------------------------------------------------------------ encoders

    /**
     * S.RoomInfo as one viewer sees it (RoomInfo.read and its users): description = the room's topic,
     * rank = people present, maxUsers = the viewer's friends present, flags 0x02 (private: the viewer's
     * own room) and 0x20 (the viewer is invited); capacity, topic, minLevel and sex carry the owner's
     * user id, nickname, profile picture and sex (ChatRoomOptionsFragment's owner block).
     */
    private static void writeRoomInfo(Wire.Out o, State st, Room r, int viewer) {
        State.Member owner = st.member(r.ownerUserId);
        State.Member me = st.member(viewer);
        int friends = 0;
        for (int id : r.present) {
            if (me != null && me.friends.contains(id)) {
                friends++;
            }
        }
        int flags = (r.ownerUserId == viewer ? 0x02 : 0) | (r.invited.contains(viewer) ? 0x20 : 0);
        o.i32(r.id).utf8chunk(r.title).utf8(r.topic == null ? "" : r.topic).i32(r.present.size()).i32(friends).i32(0).i32(flags)
                .i32(r.ownerUserId).utf8chunk(owner == null ? "" : owner.nickname).i32(owner == null ? 0 : owner.profileImage)
                .i32(owner == null ? 0 : owner.sex);
        o.i32(0); // no profile teasers
        writeRoomUsers(o, st, r, viewer);
    }

    private static void writeRoomUsers(Wire.Out o, State st, Room r, int viewer) {
        List<State.Member> list = new ArrayList<>();
        for (int id : r.present) {
            State.Member m = st.member(id);
            if (m != null) {
                list.add(m);
            }
        }
        o.i32(list.size());
        for (State.Member m : list) {
            o.i32(m.userId).i32(m.profileImage).i32(st.flagsFor(m, viewer)).i32(m.sex);
        }
        o.i32(0); // no extra users
    }

    private static void writeEntry(Wire.Out o, State st, Line l) {
        State.Member from = st.member(l.fromUserId);
        o.i32(l.id).i32(l.type).i32(l.fromUserId).utf8chunk(from == null ? "" : from.nickname);
        // Private (2) and group (26) lines carry the sender's picture id (ChatMessageAdapter shows it).
        if (l.type == 2) {
            o.i32(from == null ? 0 : from.profileImage).i32(l.toUserId);
        } else if (l.type == 26) {
            o.i32(from == null ? 0 : from.profileImage);
        }
        o.utf8(l.text).i32(from == null ? 0 : from.color).i64(l.time);
        if (l.type == 2) {
            o.bool(l.read);
        }
        o.i32(from == null ? 0 : from.sex);
    }

    // ------------------------------------------------------------------ rooms

    synchronized Requests.Reply createRoom(ClientSession s, State st, Wire.In in) throws IOException {
        String title = in.utf8().trim();
        boolean hidden = in.bool();
        String topic = in.utf8();
        String password = in.latin1();
        in.bool();
        if (title.isEmpty()) {
            return Requests.error(101, "Please enter a room name.");
        }
        for (Room r : rooms.values()) {
            if (r.community == s.community && r.title.equalsIgnoreCase(title)) {
                return Requests.error(101, "A room named " + title + " already exists.");
            }
        }
        Room r = new Room(nextRoomId++, s.community, s.userId, title);
        r.topic = topic;
        r.password = password;
        r.hidden = hidden;
        rooms.put(r.id, r);
        enter(s, r);
        Wire.Out o = new Wire.Out();
        writeRoomInfo(o, st, r, s.userId);
        return Requests.ok(o);
    }

    synchronized Requests.Reply enterRoom(ClientSession s, State st, Wire.In in) throws IOException {
        Room r = rooms.get(in.i32());
        if (r == null || r.community != s.community) {
            return Requests.error(101, "This room does not exist.");
        }
        enter(s, r);
        Wire.Out o = new Wire.Out();
        writeRoomInfo(o, st, r, s.userId);
        return Requests.ok(o);
    }

    private void enter(ClientSession s, Room r) {
        leave(s);
        r.present.add(s.userId);
        s.currentRoom = r.id;
    }

    synchronized void leave(ClientSession s) {
        Room r = rooms.get(s.currentRoom);
        if (r != null) {
            r.present.remove(s.userId);
        }
        s.currentRoom = -1;
    }

    synchronized List<Room> rooms() {
        return new ArrayList<>(rooms.values());
    }

    synchronized Requests.Reply roomList(ClientSession s, State st) {
        List<Room> list = new ArrayList<>();
        for (Room r : rooms.values()) {
            if (r.community == s.community && (!r.hidden || r.ownerUserId == s.userId || r.invited.contains(s.userId))) {
                list.add(r);
            }
        }
        Wire.Out o = new Wire.Out().i32(list.size());
        for (Room r : list) {
            writeRoomInfo(o, st, r, s.userId);
        }
        return Requests.ok(o);
    }

    synchronized Requests.Reply roomStatus(ClientSession s, State st, Wire.In in) throws IOException {
        Room r = rooms.get(in.i32());
        boolean expanded = in.bool();
        if (r == null || r.community != s.community) {
            return Requests.error(101, "This room does not exist.");
        }
        Wire.Out o = new Wire.Out().i32(r.present.size()).i32(0).i32(0).bool(expanded);
        if (expanded) {
            writeRoomUsers(o, st, r, s.userId);
        }
        return Requests.ok(o.i32(r.hidden ? 1 : 0));
    }

    synchronized Requests.Reply deleteRoom(ClientSession s, Wire.In in) throws IOException {
        Room r = rooms.get(in.i32());
        if (r == null || r.community != s.community) {
            return Requests.error(101, "This room does not exist.");
        }
        if (r.ownerUserId != s.userId && r.invited.remove(s.userId)) {
            r.present.remove(s.userId); // an invited member leaves the room
            if (s.currentRoom == r.id) {
                s.currentRoom = -1;
            }
            return Requests.ok(null);
        }
        if (r.ownerUserId != s.userId) {
            return Requests.error(101, "Only the owner can delete this room.");
        }
        rooms.remove(r.id);
        for (ClientSession other : s.server.sessions()) {
            if (other.currentRoom == r.id) {
                other.currentRoom = -1;
            }
        }
        return Requests.ok(null);
    }

    /** IdListSendRequest 15190: the owner (or someone present) invites members; each gets push 15197 type 3. */
    Requests.Reply invite(ClientSession s, State st, Wire.In in) throws IOException {
        int roomId = in.i32();
        int n = in.i32();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            ids.add(in.i32());
        }
        if (ids.isEmpty()) {
            return Requests.error(101, "Please choose whom to invite.");
        }
        Room r;
        List<Integer> added = new ArrayList<>();
        synchronized (this) {
            r = rooms.get(roomId);
            if (r == null || r.community != s.community) {
                return Requests.error(101, "This room does not exist.");
            }
            if (r.ownerUserId != s.userId && !r.present.contains(s.userId)) {
                return Requests.error(101, "You are not in this room.");
            }
            for (int id : ids) {
                State.Member m = st.member(id);
                if (m != null && m.community == s.community && id != r.ownerUserId && r.invited.add(id)) {
                    added.add(id);
                }
            }
        }
        String text = st.member(s.userId).nickname + " invites you to the room " + r.title + ".";
        for (ClientSession other : s.server.sessions()) {
            if (added.contains(other.userId) && other.community == s.community) {
                other.push(15197, new Wire.Out().i32(3).utf8(text).i32(r.id));
            }
        }
        for (int id : added) { // an invitee who is not connected gets it as a push (M)
            Push.notice(s.server, st, "M", st.member(id), text);
        }
        return Requests.ok(null);
    }

    /** StringIntIdRequest 15023: a line for a room (-1 = the current one) or a private message (a user id). */
    Requests.Reply say(ClientSession s, State st, Wire.In in) throws IOException {
        String text = in.utf8();
        int target = in.i32();
        if (text.trim().isEmpty()) {
            return Requests.error(101, "Empty message");
        }
        if (text.length() > StandInServer.MAX_MESSAGE_LENGTH) {
            return Requests.error(101, "The message is too long.");
        }
        if (text.startsWith("/") && target == -1 && !isEmote(text) && !text.startsWith("/settopic ") && !text.startsWith("/me ")) {
            return command(s, st, text);
        }
        synchronized (this) {
            if (until(silenced, s.userId)) {
                return Requests.error(101, "You have been silenced by a moderator.");
            }
        }
        Group g;
        synchronized (this) {
            g = groups.get(target);
        }
        if (g != null) {
            return groupLine(s, g, text);
        }
        State.Member to = target > 0 ? st.member(target) : null;
        if (to != null) {
            if (to.community != s.community) {
                return Requests.error(101, "This user does not exist.");
            }
            synchronized (st) {
                if (to.blocked.contains(s.userId)) {
                    return Requests.error(101, to.nickname + " does not accept your messages.");
                }
                if (to.settings.pmSearchFilter && to.searchNickname != null
                        && !st.member(s.userId).fitsSearchOf(to, st.profiles)) {
                    return Requests.error(101, to.nickname + " only accepts messages from members who fit the search profile.");
                }
            }
            Line l;
            synchronized (this) {
                l = new Line(nextLineId++, 2, s.userId, to.userId, text);
                privateLines.add(l);
            }
            for (ClientSession other : s.server.sessions()) {
                if (other.userId == to.userId || other.userId == s.userId) { // the sender's app too: it shows the line from this push
                    other.push(15110, new Wire.Out().i32(1).i64(l.time).i32(-1).i32(other.userId == to.userId ? s.userId : to.userId));
                }
            }
            Push.privateMessage(s.server, st, st.member(s.userId), to, text);
            return Requests.ok(new Wire.Out().i32(s.currentRoom));
        }
        Line l;
        Room r;
        synchronized (this) {
            r = rooms.get(target == -1 ? s.currentRoom : target);
            if (r == null || r.community != s.community) {
                return Requests.error(101, "You are not in a chat room.");
            }
            if (!r.present.contains(s.userId)) {
                enter(s, r);
            }
            if (until(r.gagged, s.userId)) {
                return Requests.error(101, "You have been muted in this room.");
            }
            if (text.startsWith("/settopic ") && r.ownerUserId == s.userId) {
                r.topic = text.substring(10).trim();
                l = new Line(nextLineId++, 20, s.userId, -1, text.substring(10).trim());
            } else if (text.startsWith("/") && !isEmote(text) && !text.startsWith("/me ")) {
                return Requests.error(101, "Unknown command " + text.split(" ")[0]);
            } else {
                l = new Line(nextLineId++, lineType(text), s.userId, -1, isEmote(text) ? text.substring(text.indexOf(' ') + 1) : text);
            }
            r.lines.add(l);
            while (r.lines.size() > HISTORY) {
                r.lines.remove(0);
            }
        }
        for (ClientSession other : s.server.sessions()) {
            if (other.currentRoom == r.id) { // the writer's app too: it shows its line once the server has it
                other.push(15110, new Wire.Out().i32(1).i64(l.time).i32(r.id).i32(s.userId));
            }
        }
        return Requests.ok(new Wire.Out().i32(r.id));
    }

    /** Slash commands sent outside a room: friends, blocking, colour, kicking from an owned room. */
    private Requests.Reply command(ClientSession s, State st, String text) {
        String[] w = text.trim().split("\\s+");
        String cmd = w[0].substring(1).toLowerCase(java.util.Locale.ROOT);
        State.Member me = st.member(s.userId);
        if (cmd.equals("col")) {
            String v = text.trim().length() > 4 ? text.trim().substring(4).trim() : "";
            try {
                // ColorPickerDialog sends six hex digits (rrggbb); a leading '#' is taken too
                int c = Integer.parseInt(v.startsWith("#") ? v.substring(1) : v, 16);
                if (c < 0 || c > 0xffffff) {
                    throw new NumberFormatException(v);
                }
                synchronized (st) {
                    me.color = c;
                    me.level = 0xff000000 | c; // the colour the login hands back as User.level
                }
                return Requests.ok(new Wire.Out().i32(s.currentRoom));
            } catch (NumberFormatException e) {
                return Requests.error(101, "Unknown colour " + v);
            }
        }
        if (w.length < 2) {
            return Requests.error(101, "Unknown command " + w[0]);
        }
        boolean moderator = (me.flags & 0x1800) != 0; // the rights User.isVip / isAdmin read from the login's flags
        if (!moderator && (cmd.equals("gag") || cmd.equals("quiet") || cmd.equals("unquiet") || cmd.equals("hidelive"))) {
            return Requests.error(101, "Only moderators can do this.");
        }
        if (cmd.equals("hidelive")) { // a pending or rejected upload leaves the public lists
            Content.Item it = w[1].matches("\\d+") ? s.server.content.get(Integer.parseInt(w[1])) : null;
            if (it == null || it.community != s.community) {
                return Requests.error(101, "This picture does not exist.");
            }
            synchronized (s.server.content) {
                it.published = false;
            }
            return Requests.ok(new Wire.Out().i32(s.currentRoom));
        }
        State.Member other = st.memberByNickname(s.community, w[1]);
        if (other == null || other.userId == s.userId) {
            return Requests.error(101, "Unknown nickname " + w[1]);
        }
        if (cmd.equals("k")) {
            // Lock order everywhere: Chat before State.
            Room r;
            List<Integer> from = new ArrayList<>();
            synchronized (this) {
                r = rooms.get(s.currentRoom);
                if (!moderator && (r == null || r.ownerUserId != s.userId)) {
                    return Requests.error(101, "Only the room owner can do this.");
                }
                for (Room x : rooms.values()) { // a moderator removes the member from every room of the community
                    if ((moderator ? x.community == s.community : x == r) && x.present.remove(other.userId)) {
                        from.add(x.id);
                    }
                }
                if (moderator && from.isEmpty()) {
                    return Requests.error(101, other.nickname + " is not in a chat room.");
                }
            }
            for (ClientSession o : s.server.sessions()) {
                if (o.userId == other.userId && from.contains(o.currentRoom)) {
                    o.currentRoom = -1;
                    o.push(15110, new Wire.Out().i32(2).i64(System.currentTimeMillis()).i32(-1));
                }
            }
            return Requests.ok(new Wire.Out().i32(s.currentRoom));
        }
        if (cmd.equals("gag") || cmd.equals("quiet") || cmd.equals("unquiet")) {
            // /gag nickname minutes [reason] (0 minutes: ungag) in the rooms the member is in; /quiet nickname minutes
            // [reason] silences the member everywhere (rooms and messages); /unquiet nickname ends it
            long minutes = 0;
            if (!cmd.equals("unquiet")) {
                try {
                    minutes = Long.parseLong(w.length > 2 ? w[2] : "");
                } catch (NumberFormatException e) {
                    return Requests.error(101, "Please enter the minutes.");
                }
            }
            long until = System.currentTimeMillis() + minutes * 60000L;
            synchronized (this) {
                if (!cmd.equals("gag")) {
                    if (minutes > 0) {
                        silenced.put(other.userId, until);
                    } else {
                        silenced.remove(other.userId);
                    }
                    return Requests.ok(new Wire.Out().i32(s.currentRoom));
                }
                boolean in = false;
                for (Room x : rooms.values()) {
                    if (minutes <= 0) {
                        x.gagged.remove(other.userId);
                    } else if (x.community == s.community && x.present.contains(other.userId)) {
                        x.gagged.put(other.userId, until);
                        in = true;
                    }
                }
                if (minutes > 0 && !in) {
                    return Requests.error(101, other.nickname + " is not in a chat room.");
                }
            }
            return Requests.ok(new Wire.Out().i32(s.currentRoom));
        }
        boolean newFriend = false;
        synchronized (st) {
            switch (cmd) {
                case "fron": newFriend = me.friends.add(other.userId); break;
                case "froff": me.friends.remove(other.userId); break;
                case "blon": me.blocked.add(other.userId); me.friends.remove(other.userId); break;
                case "bloff": me.blocked.remove(other.userId); break;
                default:
                    return Requests.error(101, "Unknown command " + w[0]);
            }
        }
        if (newFriend) {
            s.server.news.friend(s.server, st, me.userId, other.userId);
        }
        return Requests.ok(new Wire.Out().i32(s.currentRoom));
    }

    /** Whether the member's mute or silence (member -> until) still lasts. */
    private static boolean until(Map<Integer, Long> map, int userId) {
        Long end = map.get(userId);
        return end != null && end > System.currentTimeMillis();
    }

    /** Emote commands of the client's ChatMessageType tags, with their ChatEntry wire types. */
    private static final String[][] EMOTES = { { "scream", "3" }, { "yodel", "4" }, { "whine", "5" }, { "think", "6" },
            { "mimble", "7" }, { "exult", "8" }, { "sing", "9" }, { "yawn", "10" }, { "laugh", "11" }, { "grin", "22" },
            { "ask", "23" }, { "blubber", "24" } };

    private static boolean isEmote(String text) {
        return lineType(text) != 1;
    }

    private static int lineType(String text) {
        if (!text.startsWith("/") || text.indexOf(' ') < 0) {
            return 1;
        }
        String cmd = text.substring(1, text.indexOf(' '));
        for (String[] e : EMOTES) {
            if (e[0].equalsIgnoreCase(cmd)) {
                return Integer.parseInt(e[1]);
            }
        }
        return 1;
    }

    /** EntryPageRequest 15106 / EntryPageSyncRequest 15025: room lines newer than a time, or private lines (thread -1). */
    synchronized Requests.Reply roomLines(ClientSession s, State st, Wire.In in, boolean withReloadFlag) throws IOException {
        int thread = in.i32();
        long since = in.i64();
        int max = in.i32();
        int sender = in.i32();
        in.bool();
        List<Line> found = new ArrayList<>();
        if (thread == -1) {
            for (Line l : privateLines) {
                if (l.time > since && l.toUserId == s.userId && (sender <= 0 || l.fromUserId == sender)) {
                    found.add(l);
                }
            }
        } else {
            Room r = rooms.get(thread);
            if (r == null || r.community != s.community) {
                return Requests.error(101, "This room does not exist.");
            }
            for (Line l : r.lines) {
                // 15106: lines newer than the newest cached; 15025 (MessageCache.requestNewer, the list's
                // "load more" at its top): lines older than the oldest cached one
                if (withReloadFlag || since <= 0 ? l.time > since : l.time < since) {
                    found.add(l);
                }
            }
        }
        if (max > 0 && found.size() > max) {
            found = found.subList(found.size() - max, found.size());
        }
        Wire.Out o = new Wire.Out().i32(unreadTotal(s.userId));
        if (withReloadFlag) {
            o.bool(false);
        }
        o.i32(found.size());
        for (Line l : found) {
            writeEntry(o, st, l);
        }
        if (withReloadFlag && thread == -1 && sender > 0) {
            o.i32(unreadFrom(s.userId, sender)).i32(unreadTotal(s.userId));
        }
        return Requests.ok(o);
    }

    // ------------------------------------------------------------------ private conversations

    private int unreadTotal(int userId) {
        int n = 0;
        for (Group g : groups.values()) {
            if (g.members.contains(userId)) {
                n += g.unread(userId);
            }
        }
        for (Line l : privateLines) {
            if (l.toUserId == userId && !l.read) {
                n++;
            }
        }
        return n;
    }

    private int unreadFrom(int userId, int partner) {
        int n = 0;
        for (Line l : privateLines) {
            if (l.toUserId == userId && l.fromUserId == partner && !l.read) {
                n++;
            }
        }
        return n;
    }

    private static boolean between(Line l, int a, int b) {
        return (l.fromUserId == a && l.toUserId == b) || (l.fromUserId == b && l.toUserId == a);
    }

    /** EntryPageTailRequest 15120: one private conversation, newest, older or newer than an anchor message. */
    synchronized Requests.Reply conversation(ClientSession s, State st, Wire.In in) throws IOException {
        int partner = in.i32();
        int anchor = in.i32();
        int max = in.i32();
        boolean older = in.bool();
        List<Line> found = new ArrayList<>();
        for (Line l : privateLines) {
            if (between(l, s.userId, partner) && (anchor <= 0 || (older ? l.id < anchor : l.id > anchor))) {
                found.add(l);
            }
        }
        if (max > 0 && found.size() > max) {
            found = older || anchor <= 0 ? found.subList(found.size() - max, found.size()) : found.subList(0, max);
        }
        Wire.Out o = new Wire.Out().i32(found.size());
        for (Line l : found) {
            writeEntry(o, st, l);
        }
        return Requests.ok(o.i32(unreadFrom(s.userId, partner)).i32(unreadTotal(s.userId)));
    }

    /** IntListWithIdRequest 15121: marks messages from a partner read. */
    Requests.Reply markRead(ClientSession s, Wire.In in) throws IOException {
        int partner = in.i32();
        int n = in.i32();
        Set<Integer> ids = new LinkedHashSet<>();
        for (int i = 0; i < n; i++) {
            ids.add(in.i32());
        }
        List<Line> read = new ArrayList<>();
        Wire.Out o;
        synchronized (this) {
            for (Line l : privateLines) {
                if (l.toUserId == s.userId && l.fromUserId == partner && ids.contains(l.id) && !l.read) {
                    l.read = true;
                    read.add(l);
                }
            }
            o = new Wire.Out().i32(unreadFrom(s.userId, partner)).i32(unreadTotal(s.userId));
        }
        receipts(s, read);
        return Requests.ok(o);
    }

    /** Read receipts: the writer's connections get push 15110 type 3 (the reader, the message id) per line now read. */
    private static void receipts(ClientSession s, List<Line> read) {
        for (Line l : read) {
            for (ClientSession other : s.server.sessions()) {
                if (other.userId == l.fromUserId) {
                    other.push(15110, new Wire.Out().i32(3).i64(System.currentTimeMillis()).i32(s.userId).i32(l.id));
                }
            }
        }
    }

    /** FlagRequest 15148: the writer's typing flag goes to the partner's connections as push 15110 type 6 (MessageCache). */
    Requests.Reply typing(ClientSession s, Wire.In in) throws IOException {
        int partner = in.i32();
        boolean typing = in.bool();
        for (ClientSession other : s.server.sessions()) {
            if (other.userId == partner) {
                other.push(15110, new Wire.Out().i32(6).i64(System.currentTimeMillis()).i32(s.userId).bool(typing));
            }
        }
        return Requests.ok(null);
    }

    /** IntListQueryRequest 15142 (mark conversations read) and BlockedIdsRequest 15141 (delete them). */
    Requests.Reply conversationsAction(ClientSession s, Wire.In in, boolean delete) throws IOException {
        int n = in.i32();
        Set<Integer> partners = new LinkedHashSet<>();
        for (int i = 0; i < n; i++) {
            partners.add(in.i32());
        }
        List<Line> read = new ArrayList<>();
        Wire.Out o;
        synchronized (this) {
        for (java.util.Iterator<Line> it = privateLines.iterator(); it.hasNext(); ) {
            Line l = it.next();
            boolean mine = (l.toUserId == s.userId && partners.contains(l.fromUserId))
                    || (l.fromUserId == s.userId && partners.contains(l.toUserId));
            if (!mine) {
                continue;
            }
            if (delete) {
                it.remove();
            } else if (l.toUserId == s.userId && !l.read) {
                l.read = true;
                read.add(l);
            }
        }
        o = new Wire.Out().i32(unreadTotal(s.userId));
        }
        receipts(s, read);
        return Requests.ok(o);
    }

    /** The partners of a user's private conversations, newest first. */
    private List<Integer> partners(int userId) {
        List<Integer> list = new ArrayList<>();
        for (int i = privateLines.size() - 1; i >= 0; i--) {
            Line l = privateLines.get(i);
            int p = l.fromUserId == userId ? l.toUserId : l.toUserId == userId ? l.fromUserId : 0;
            if (p != 0 && !list.contains(p)) {
                list.add(p);
            }
        }
        return list;
    }

    /** The partners of a user's private conversations (UserSearchListRequest mode 13 candidates). */
    synchronized List<Integer> partnersOf(int userId) {
        return partners(userId);
    }

    /** The members present in a room of the community, in the order they came (UserSearchListRequest mode 9). */
    synchronized List<Integer> presentIn(int community, int roomId) {
        Room r = rooms.get(roomId);
        return r == null || r.community != community ? new ArrayList<Integer>() : new ArrayList<>(r.present);
    }

    /** The members of a group of the session's member (UserSearchListRequest mode 10). */
    synchronized List<Integer> membersOf(ClientSession s, int groupId) {
        Group g = memberGroup(s, groupId);
        return g == null ? new ArrayList<Integer>() : new ArrayList<>(g.members);
    }

    private void writeRecordBasic(Wire.Out o, State st, int userId, int partner) {
        State.Member m = st.member(partner);
        int flags = m == null ? 0 : st.flagsFor(m, userId);
        Line last = null;
        for (Line l : privateLines) {
            if (between(l, userId, partner)) {
                last = l;
            }
        }
        // UserRecord.readBasic: the conversation id (the partner), then the partner's picture id.
        o.i32(partner).i32(m == null ? 0 : m.profileImage).utf8chunk(m == null ? "" : m.nickname).i32(flags).i32(m == null ? 0 : m.sex)
                .i32(unreadFrom(userId, partner)).utf8(last == null ? "" : last.text).i64(last == null ? 0 : last.time);
    }

    /**
     * UserRecordListRequest 15152: list 0 = all conversations, 1 friends, 2 groups, 3 filtered: with "only from my contacts"
     * (settings block mode 1) the private conversations of partners who are no friends and got no line from the member.
     */
    synchronized Requests.Reply conversationList(ClientSession s, State st, Wire.In in) throws IOException {
        int limit = in.i32();
        int list = in.i32();
        List<Integer> partners = new ArrayList<>();
        State.Member me = st.member(s.userId);
        if (list == 0 || list == 3) {
            synchronized (st) {
                for (int p : partners(s.userId)) {
                    boolean filtered = me.settings.blockMode == 1 && !me.friends.contains(p) && !wrote(s.userId, p);
                    if (filtered == (list == 3)) {
                        partners.add(p);
                    }
                }
            }
        } else if (list == 1) {
            synchronized (st) {
                for (int p : partners(s.userId)) {
                    if (me.friends.contains(p)) {
                        partners.add(p);
                    }
                }
                for (int f : me.friends) {
                    if (!partners.contains(f) && st.member(f) != null) {
                        partners.add(f);
                    }
                }
            }
        }
        // Records: a private conversation (detail 0, a partner id) or a group (detail 1, a group id).
        List<long[]> records = new ArrayList<>(); // {detail, id, last activity}
        for (int p : partners) {
            records.add(new long[] { 0, p, lastPrivate(s.userId, p) });
        }
        if (list == 0 || list == 2) {
            for (Group g : groups.values()) {
                if (g.community == s.community && g.members.contains(s.userId)) {
                    records.add(new long[] { 1, g.id, g.lines.isEmpty() ? 0 : g.lines.get(g.lines.size() - 1).time });
                }
            }
            if (list == 2) {
                for (java.util.Iterator<long[]> i = records.iterator(); i.hasNext(); ) {
                    if (i.next()[0] == 0) {
                        i.remove();
                    }
                }
            }
            java.util.Collections.sort(records, (x, y) -> Long.compare(y[2], x[2]));
        }
        if (limit > 0 && records.size() > limit) {
            records = records.subList(0, limit);
        }
        Wire.Out o = new Wire.Out().i32(records.size());
        for (long[] r : records) {
            o.i32((int) r[0]);
            if (r[0] == 0) {
                writeRecordBasic(o, st, s.userId, (int) r[1]);
            } else {
                writeGroupRecord(o, st, groups.get((int) r[1]), s.userId);
            }
        }
        return Requests.ok(o.i32(unreadTotal(s.userId)));
    }

    /** EntityArrayLegacyRequest 15147: the conversation record of one partner. */
    synchronized Requests.Reply conversationRecord(ClientSession s, State st, Wire.In in) throws IOException {
        int partner = in.i32();
        State.Member m = st.member(partner);
        if (m == null || m.community != s.community) {
            return Requests.ok(new Wire.Out().i32(0).i32(unreadTotal(s.userId)));
        }
        Wire.Out o = new Wire.Out().i32(1);
        writeRecordBasic(o, st, s.userId, partner);
        return Requests.ok(o.i32(unreadTotal(s.userId)));
    }

    synchronized int unread(int userId) {
        return unreadTotal(userId);
    }

    private boolean wrote(int from, int to) {
        for (Line l : privateLines) {
            if (l.fromUserId == from && l.toUserId == to) {
                return true;
            }
        }
        return false;
    }

    private long lastPrivate(int userId, int partner) {
        long t = 0;
        for (Line l : privateLines) {
            if (between(l, userId, partner)) {
                t = l.time;
            }
        }
        return t;
    }

    // ------------------------------------------------------------------ groups

    /** S.UserRecordDetailed of a group for one member. */
    private void writeGroupRecord(Wire.Out o, State st, Group g, int viewer) {
        Line last = g.lines.isEmpty() ? null : g.lines.get(g.lines.size() - 1);
        StringBuilder names = new StringBuilder();
        for (int id : g.members) {
            State.Member m = st.member(id);
            if (m != null) {
                names.append(names.length() == 0 ? "" : ", ").append(m.nickname);
            }
        }
        // UserRecord.readDetailed: the group id, the group picture id (no group pictures here), ...
        o.i32(g.id).i32(0).utf8chunk(g.name).i32(g.muted.contains(viewer) ? 0 : 2)
                .i32(g.unread(viewer)).utf8(last == null ? "" : last.text).i64(last == null ? 0 : last.time)
                .i32(g.members.size()).utf8(names.toString()).i32(unreadTotal(viewer));
    }

    private Group memberGroup(ClientSession s, int id) {
        Group g = groups.get(id);
        return g != null && g.community == s.community && g.members.contains(s.userId) ? g : null;
    }

    /** GetProfilesRequest 15150: a new group of the sender and the given members. */
    synchronized Requests.Reply createGroup(ClientSession s, State st, Wire.In in) throws IOException {
        int n = in.i32();
        Group g = new Group(nextGroupId, s.community, s.userId);
        g.members.add(s.userId);
        for (int i = 0; i < n; i++) {
            State.Member m = st.member(in.i32());
            if (m != null && m.community == s.community) {
                g.members.add(m.userId);
            }
        }
        if (g.members.size() < 2) {
            return Requests.error(101, "Please choose the members of the group.");
        }
        StringBuilder name = new StringBuilder();
        for (int id : g.members) {
            String nick = st.member(id).nickname;
            if (name.length() + nick.length() + 2 > StandInServer.MAX_NICKNAME_LENGTH) {
                break;
            }
            name.append(name.length() == 0 ? "" : ", ").append(nick);
        }
        g.name = name.toString();
        nextGroupId++;
        groups.put(g.id, g);
        Wire.Out o = new Wire.Out();
        writeGroupRecord(o, st, g, s.userId);
        return Requests.ok(o);
    }

    private Requests.Reply groupLine(ClientSession s, Group g, String text) {
        Line l;
        List<Integer> others = new ArrayList<>();
        synchronized (this) {
            if (!g.members.contains(s.userId) || g.community != s.community) {
                return Requests.error(101, "You are not a member of this group.");
            }
            l = new Line(nextLineId++, 26, s.userId, g.id, text);
            g.lines.add(l);
            g.lastRead.put(s.userId, l.id);
            for (int id : g.members) {
                if (id != s.userId && !g.muted.contains(id)) {
                    others.add(id);
                }
            }
        }
        for (ClientSession other : s.server.sessions()) {
            if (others.contains(other.userId) || other.userId == s.userId) { // the sender's app too
                other.push(15110, new Wire.Out().i32(7).i64(l.time).i32(g.id).i32(l.id));
            }
        }
        for (int id : others) {
            Push.groupMessage(s.server, s.server.state, s.server.state.member(s.userId), s.server.state.member(id), g.id, g.name, text);
        }
        return Requests.ok(new Wire.Out().i32(s.currentRoom));
    }

    /** A group system line (type 27) of what a member did, announced to the members' connections (push 15110 type 7). */
    private void groupSystemLine(ClientSession s, Group g, String text) {
        Line l = new Line(nextLineId++, 27, s.userId, g.id, text);
        g.lines.add(l);
        if (g.members.contains(s.userId)) {
            g.lastRead.put(s.userId, l.id);
        }
        for (ClientSession other : s.server.sessions()) {
            if (g.members.contains(other.userId)) {
                other.push(15110, new Wire.Out().i32(7).i64(l.time).i32(g.id).i32(l.id));
            }
        }
    }

    /** StringIntRequest 15151: a line for a group (group id, then the text). */
    Requests.Reply groupSay(ClientSession s, Wire.In in) throws IOException {
        int id = in.i32();
        String text = in.utf8();
        Group g;
        synchronized (this) {
            g = groups.get(id);
        }
        if (g == null) {
            return Requests.error(101, "You are not a member of this group.");
        }
        if (text.trim().isEmpty()) {
            return Requests.error(101, "Empty message");
        }
        if (text.length() > StandInServer.MAX_MESSAGE_LENGTH) {
            return Requests.error(101, "The message is too long.");
        }
        return groupLine(s, g, text);
    }

    /** PagedEntityRequest 15154: a page of group lines (newest, older or newer than an anchor). */
    synchronized Requests.Reply groupLines(ClientSession s, State st, Wire.In in) throws IOException {
        Group g = memberGroup(s, in.i32());
        int anchor = in.i32();
        int max = in.i32();
        boolean older = in.bool();
        if (g == null) {
            return Requests.error(101, "You are not a member of this group.");
        }
        List<Line> found = new ArrayList<>();
        for (Line l : g.lines) {
            if (anchor <= 0 || (older ? l.id < anchor : l.id > anchor)) {
                found.add(l);
            }
        }
        if (max > 0 && found.size() > max) {
            found = older || anchor <= 0 ? found.subList(found.size() - max, found.size()) : found.subList(0, max);
        }
        Wire.Out o = new Wire.Out().i32(found.size()).bool(false);
        for (Line l : found) {
            writeEntry(o, st, l);
        }
        return Requests.ok(o.i32(g.unread(s.userId)).i32(unreadTotal(s.userId)));
    }

    /** IntArrayListRequest 15155 (add members) and IntAndIntArrayRequest 15156 (remove members, creator only). */
    synchronized Requests.Reply groupMembers(ClientSession s, State st, Wire.In in, boolean add) throws IOException {
        Group g = memberGroup(s, in.i32());
        int n = in.i32();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            ids.add(in.i32());
        }
        if (g == null) {
            return Requests.error(101, "You are not a member of this group.");
        }
        if (!add && g.creatorUserId != s.userId) {
            return Requests.error(101, "Only the creator of the group can do this.");
        }
        for (int id : ids) {
            State.Member m = st.member(id);
            if (m == null || m.community != s.community || id == g.creatorUserId) {
                continue;
            }
            if (add) {
                if (g.members.add(id)) {
                    groupSystemLine(s, g, st.member(s.userId).nickname + " invited " + m.nickname + ".");
                }
            } else {
                g.members.remove(id);
            }
        }
        return Requests.ok(null);
    }

    /** FavoriteIdsRequest 15157 (leave groups) and IntListRequest 15158 (mark groups read). */
    synchronized Requests.Reply groupsAction(ClientSession s, Wire.In in, boolean leave) throws IOException {
        int n = in.i32();
        for (int i = 0; i < n; i++) {
            Group g = memberGroup(s, in.i32());
            if (g == null) {
                continue;
            }
            if (leave) {
                g.members.remove(s.userId);
                if (g.members.isEmpty()) {
                    groups.remove(g.id);
                } else {
                    groupSystemLine(s, g, s.server.state.member(s.userId).nickname + " left the group.");
                }
            } else if (!g.lines.isEmpty()) {
                g.lastRead.put(s.userId, g.lines.get(g.lines.size() - 1).id);
            }
        }
        return Requests.ok(new Wire.Out().i32(unreadTotal(s.userId)));
    }

    /** ConfigRequest 15159: changes a group parameter (the name). */
    synchronized Requests.Reply groupParameter(ClientSession s, Wire.In in) throws IOException {
        Group g = memberGroup(s, in.i32());
        in.i32();
        String value = in.utf8().trim();
        if (g == null) {
            return Requests.error(101, "You are not a member of this group.");
        }
        if (value.isEmpty() || value.length() > StandInServer.MAX_NICKNAME_LENGTH) {
            return Requests.error(101, "Please enter a name of 1 to " + StandInServer.MAX_NICKNAME_LENGTH + " characters.");
        }
        g.name = value;
        return Requests.ok(null);
    }

    /** IntBooleanRequest 15160: group notifications on or off for the sender. */
    synchronized Requests.Reply groupNotifications(ClientSession s, Wire.In in) throws IOException {
        Group g = memberGroup(s, in.i32());
        boolean on = in.bool();
        if (g == null) {
            return Requests.error(101, "You are not a member of this group.");
        }
        if (on) {
            g.muted.remove(s.userId);
        } else {
            g.muted.add(s.userId);
        }
        return Requests.ok(null);
    }

    /** EntityArrayRequest 15153: the record of one group. */
    synchronized Requests.Reply groupRecord(ClientSession s, State st, Wire.In in) throws IOException {
        Group g = memberGroup(s, in.i32());
        Wire.Out o = new Wire.Out();
        if (g == null) {
            return Requests.ok(o.i32(0).i32(unreadTotal(s.userId)));
        }
        o.i32(1);
        writeGroupRecord(o, st, g, s.userId);
        return Requests.ok(o.i32(unreadTotal(s.userId)));
    }
}
