// Part of the stand-in chat server (a test double for the app's real chat server, which is not part
// of this project): activity events (meet-ups) that members create, and who is invited, interested
// or taking part. Encoded as ActivityEvent(codec, false) and the activity requests read them.
// Participant status: 1 interested, 2 invited, 3 taking part (accepted), 4 declined, 0 none; the
// organizer sees status 5 (the card offers invite and edit).
// List types (ActivityListRequest, the tabs All, Joined, Invitations, Mine): 0 all visible events,
// 1 events the member is interested in or takes part in, 2 invitations, 3 own events (led by the
// most own events a member may have open, which the app checks before it creates one).
// The client's fields carry: startTime the category option, categoryId 0 a pair / 1 a group event,
// location the time text, rating/votes the age range, capacity the city (-2 any), createdAt the
// number of interested members, price the days until the event expires, endTime 1 expired.
// What happens to an event becomes news (News.event): the invitee's invitation (29), the
// organizer's news of interest and acceptance (28), the participant's news of being accepted (27),
// the participants' news of a deleted event (30).
package at.meldalin.stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Events {

    static final int INTERESTED = 1;
    static final int INVITED = 2;
    static final int ACCEPTED = 3;
    static final int DECLINED = 4;

    static final class Event {
        final int id;
        final int community;
        final int organizerUserId;
        final int createdAt = (int) (System.currentTimeMillis() / 1000);
        String title;
        String description;
        String location;
        int visibilityFlags;
        int categoryId;
        int maxParticipants;
        int startTime;
        int endTime;
        int minAge;
        int maxAge;
        boolean closed;
        final Map<Integer, Integer> participants = new LinkedHashMap<>();

        Event(int id, int community, int organizerUserId) {
            this.id = id;
            this.community = community;
            this.organizerUserId = organizerUserId;
        }

        int accepted() {
            int n = 0;
            for (int st : participants.values()) {
                if (st == ACCEPTED) {
                    n++;
                }
            }
            return n;
        }
    }

    static final int MAX_OWN = 3;
    static final int DAYS = 7;

    private final Map<Integer, Event> events = new LinkedHashMap<>();
    private int nextId = 1;

    private static void writeUser(Wire.Out o, State.Member m, int userId) {
        o.i32(userId).i32(m == null ? 0 : m.profileImage).utf8chunk(m == null ? "" : m.nickname).i16(m == null ? 0 : m.age())
                .i8(m == null ? 0 : m.sex).i32(m == null ? -1 : m.regionId).i32(m == null ? 0 : m.flags);
    }

    /** The viewer's status for the event: organizer 5, a participant's own status, else 0. */
    private static int statusFor(Event e, int viewer) {
        if (e.organizerUserId == viewer) {
            return 5;
        }
        Integer st = e.participants.get(viewer);
        return st == null ? 0 : st;
    }

    private void writeEvent(Wire.Out o, State st, Event e, int viewer) {
        int interested = 0;
        for (int st2 : e.participants.values()) {
            if (st2 == INTERESTED || st2 == ACCEPTED) {
                interested++;
            }
        }
        int daysLeft = Math.max(1, DAYS - (int) ((System.currentTimeMillis() / 1000 - e.createdAt) / 86400));
        o.i32(e.id).utf8(e.title).utf8(e.description).utf8(e.location).i32(e.startTime).i32(-2)
                .i32(e.categoryId).i32(e.maxParticipants).i32(0).i32(e.minAge).i32(e.maxAge).i32(e.visibilityFlags)
                .i32(e.closed ? 1 : 0).i32(statusFor(e, viewer)).i32(interested).i32(daysLeft).bool(e.closed);
        writeUser(o, st.member(e.organizerUserId), e.organizerUserId);
        Map<Integer, Integer> shown = shown(e, viewer);
        o.i32(shown.size());
        for (Map.Entry<Integer, Integer> p : shown.entrySet()) {
            writeUser(o, st.member(p.getKey()), p.getKey());
            o.i32(p.getValue());
        }
        o.i32(e.accepted()).bool(false);
    }

    /** The participants the viewer sees, with their status: the organizer all, others those taking part and themselves. */
    private static Map<Integer, Integer> shown(Event e, int viewer) {
        Map<Integer, Integer> shown = new LinkedHashMap<>();
        for (Map.Entry<Integer, Integer> p : e.participants.entrySet()) {
            if (e.organizerUserId == viewer || p.getValue() == ACCEPTED || p.getKey() == viewer) {
                shown.put(p.getKey(), p.getValue());
            }
        }
        return shown;
    }

    /** The participants of an event the session's member sees (UserSearchListRequest modes 20, 21). */
    synchronized Map<Integer, Integer> participants(ClientSession s, int eventId) {
        Event e = events.get(eventId);
        return e == null || e.community != s.community || !visibleTo(e, s.userId) ? new LinkedHashMap<Integer, Integer>() : shown(e, s.userId);
    }

    private boolean visibleTo(Event e, int viewer) {
        return (e.visibilityFlags & 4) == 0 || e.organizerUserId == viewer || e.participants.containsKey(viewer);
    }

    /** The categories members choose for their events: {option id, label, description} (the app has icons for these ids). */
    static final String[][] CATEGORIES = { { "1", "Private chats", "Chatting in private." }, { "2", "Friendships", "Meeting new friends." },
            { "3", "Coffee", "Meeting for a coffee." }, { "4", "Real dates", "A date in person." },
            { "5", "Relationship", "Looking for a partner." }, { "7", "Sports", "Doing sports together." },
            { "8", "Leisure", "Spending free time together." } };

    /** GetAlbumsRequest 15206: the event categories (option id, label, text, sort order). */
    static Requests.Reply categories() {
        Wire.Out o = new Wire.Out().i32(CATEGORIES.length);
        for (String[] c : CATEGORIES) {
            o.i32(Integer.parseInt(c[0])).utf8(c[1]).utf8(c[2]).i32(0);
        }
        return Requests.ok(o);
    }

    /** ActivityListRequest 15199. */
    synchronized Requests.Reply list(ClientSession s, State st, Wire.In in) throws IOException {
        int type = in.i32();
        in.i32(); // offset
        int limit = in.i32();
        in.i32();
        List<Event> found = new ArrayList<>();
        for (Event e : events.values()) {
            if (e.community != s.community || !visibleTo(e, s.userId)) {
                continue;
            }
            int my = statusFor(e, s.userId);
            boolean take = type == 0 ? !e.closed
                    : type == 1 ? e.organizerUserId != s.userId && (my == INTERESTED || my == ACCEPTED)
                    : type == 2 ? my == INVITED
                    : type == 3 && e.organizerUserId == s.userId;
            if (take) {
                found.add(e);
            }
        }
        if (limit > 0 && found.size() > limit) {
            found = found.subList(0, limit);
        }
        Wire.Out o = new Wire.Out();
        if (type == 3) {
            o.i32(MAX_OWN);
        }
        o.i32(found.size());
        for (Event e : found) {
            writeEvent(o, st, e, s.userId);
        }
        return Requests.ok(o);
    }

    /** ActivityEventSaveRequest 15198: a new event; answers it. */
    synchronized Requests.Reply create(ClientSession s, State st, Wire.In in) throws IOException {
        Event e = new Event(nextId, s.community, s.userId);
        e.title = in.utf8().trim();
        e.description = in.utf8();
        e.location = in.utf8();
        e.visibilityFlags = in.i32();
        e.categoryId = in.i32();
        e.maxParticipants = in.i32();
        e.startTime = in.i32();
        e.endTime = in.i32();
        e.minAge = in.i32();
        e.maxAge = in.i32();
        in.i32();
        if (e.title.isEmpty()) {
            return Requests.error(101, "Please enter a title.");
        }
        if (e.endTime != 0 && e.endTime < e.startTime) {
            return Requests.error(101, "The event ends before it starts.");
        }
        nextId++;
        events.put(e.id, e);
        Wire.Out o = new Wire.Out();
        writeEvent(o, st, e, s.userId);
        return Requests.ok(o);
    }

    /** ActivityEventUpdateRequest 15207. */
    synchronized Requests.Reply update(ClientSession s, Wire.In in) throws IOException {
        Event e = events.get(in.i32());
        String title = in.utf8().trim();
        String description = in.utf8();
        String location = in.utf8();
        int category = in.i32();
        int start = in.i32();
        int end = in.i32();
        int minAge = in.i32();
        int maxAge = in.i32();
        in.i32();
        if (e == null || e.organizerUserId != s.userId) {
            return Requests.error(101, "This event does not exist.");
        }
        if (!title.isEmpty()) {
            e.title = title;
        }
        e.description = description;
        e.location = location;
        e.categoryId = category;
        e.startTime = start;
        e.endTime = end;
        e.minAge = minAge;
        e.maxAge = maxAge;
        return Requests.ok(null);
    }

    /** ActivityEventIntRequest 15204: the organizer deletes the event. */
    synchronized Requests.Reply delete(ClientSession s, Wire.In in) throws IOException {
        Event e = events.get(in.i32());
        in.bool();
        if (e == null || e.organizerUserId != s.userId) {
            return Requests.error(101, "This event does not exist.");
        }
        events.remove(e.id);
        for (Map.Entry<Integer, Integer> p : e.participants.entrySet()) {
            if (p.getValue() != DECLINED) {
                s.server.news.event(s.server, s.server.state, p.getKey(), 30, e, s.userId, "The activity \"" + e.title + "\" was called off.");
            }
        }
        return Requests.ok(null);
    }

    /** ArrayRequest 15202: the organizer invites members. */
    synchronized Requests.Reply invite(ClientSession s, State st, Wire.In in) throws IOException {
        Event e = events.get(in.i32());
        int n = in.i32();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            ids.add(in.i32());
        }
        if (e == null || e.organizerUserId != s.userId) {
            return Requests.error(101, "This event does not exist.");
        }
        for (int id : ids) {
            State.Member m = st.member(id);
            if (m != null && m.community == s.community && id != s.userId && !e.participants.containsKey(id)) {
                e.participants.put(id, INVITED);
                s.server.news.event(s.server, st, id, 29, e, s.userId, st.member(s.userId).nickname + " invites you to \"" + e.title + "\".");
            }
        }
        return Requests.ok(null);
    }

    /** TupleRequest 15201: the organizer accepts (1), declines (2) or cancels the invitation of (3) a participant. */
    synchronized Requests.Reply manage(ClientSession s, Wire.In in) throws IOException {
        Event e = events.get(in.i32());
        int participant = in.i32();
        int action = in.i32();
        in.utf8();
        if (e == null || e.organizerUserId != s.userId || !e.participants.containsKey(participant)) {
            return Requests.error(101, "This participant does not exist.");
        }
        if (action == 1) {
            if (e.maxParticipants > 0 && e.accepted() >= e.maxParticipants) {
                return Requests.error(101, "The event is full.");
            }
            e.participants.put(participant, ACCEPTED);
            s.server.news.event(s.server, s.server.state, participant, 27, e, s.userId, "You take part in \"" + e.title + "\".");
        } else if (action == 2) {
            e.participants.put(participant, DECLINED);
        } else if (action == 3) {
            e.participants.remove(participant);
        } else {
            return Requests.error(101, "Unknown action " + action);
        }
        return Requests.ok(null);
    }

    /** CountRequest 15200: a member shows interest (an invited member thereby accepts); answers the member's new status. */
    synchronized Requests.Reply interest(ClientSession s, Wire.In in) throws IOException {
        Event e = events.get(in.i32());
        if (e == null || e.community != s.community || e.closed || !visibleTo(e, s.userId)) {
            return Requests.error(101, "This event does not exist.");
        }
        if (e.organizerUserId == s.userId) {
            return Requests.error(101, "This is your own event.");
        }
        Integer my = e.participants.get(s.userId);
        String nick = s.server.state.member(s.userId).nickname;
        if (my != null && my == INVITED) {
            e.participants.put(s.userId, ACCEPTED);
            s.server.news.event(s.server, s.server.state, e.organizerUserId, 28, e, s.userId, nick + " takes part in \"" + e.title + "\".");
        } else if (my == null || my == 0) {
            e.participants.put(s.userId, INTERESTED);
            s.server.news.event(s.server, s.server.state, e.organizerUserId, 28, e, s.userId, nick + " is interested in \"" + e.title + "\".");
        }
        return Requests.ok(new Wire.Out().i32(statusFor(e, s.userId)));
    }

    /** CounterRequest 15205: a member withdraws; answers the member's new status. */
    synchronized Requests.Reply withdraw(ClientSession s, Wire.In in) throws IOException {
        Event e = events.get(in.i32());
        if (e == null || e.community != s.community) {
            return Requests.error(101, "This event does not exist.");
        }
        e.participants.remove(s.userId);
        return Requests.ok(new Wire.Out().i32(statusFor(e, s.userId)));
    }

    /** ActivityRequest 15208: the organizer extends (re-opens) the event. */
    synchronized Requests.Reply extend(ClientSession s, Wire.In in) throws IOException {
        Event e = events.get(in.i32());
        if (e == null || e.organizerUserId != s.userId) {
            return Requests.error(101, "This event does not exist.");
        }
        e.closed = false;
        return Requests.ok(null);
    }

    /** IdStringRequest 15203: a report, kept with the reporter's other reports (State.Member.inquiries) with the event it is about. */
    Requests.Reply report(ClientSession s, Wire.In in) throws IOException {
        Event e;
        String about;
        synchronized (this) {
            e = events.get(in.i32());
            about = e == null ? "" : "event " + e.id + " \"" + e.title + "\"";
        }
        String notes = in.utf8().trim();
        if (e == null || e.community != s.community) {
            return Requests.error(101, "This event does not exist.");
        }
        synchronized (s.server.state) {
            s.server.state.member(s.userId).inquiries.add(new Object[] { System.currentTimeMillis(), 0, "Report", notes,
                    about + " of " + s.server.state.member(e.organizerUserId).nickname });
        }
        return Requests.ok(null);
    }
}
