package at.meldalin.stubserver;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Test access for the news and activity event tests: what the server holds of a member's news and of the events. */
public final class NewsEventsData {

    private final StandInServer server;

    public NewsEventsData(StandInServer server) {
        this.server = server;
    }

    /** The member sends a request as its app would (a client that is not connected): "ok", or the server's error text. */
    public String act(int userId, int code, Object... fields) throws java.io.IOException {
        return new MessagingData(server).send(userId, code, fields);
    }

    /** The moderator's decision on a waiting upload (the moderation back office is not part of the app). */
    public boolean moderate(int contentId, boolean valid, String reason) {
        return server.content.moderate(server, contentId, valid, reason);
    }

    /** The moderation state of an upload: 0 waiting, 1 validated, -1 rejected. */
    public int moderation(int contentId) {
        synchronized (server.content) {
            return server.content.get(contentId).state;
        }
    }

    public int userId(int community, String nickname) {
        return server.state.memberByNickname(community, nickname).userId;
    }

    /** "protocol:message[ read]" of the member's news items, oldest first. */
    public List<String> news(int userId) {
        List<String> out = new ArrayList<>();
        synchronized (server.news) {
            for (News.Item it : this.<Map<Integer, News.Item>>field(server.news, "items").values()) {
                if (it.userId == userId) {
                    out.add(it.protocol + ":" + it.message + ((it.flags & 1) != 0 ? " read" : ""));
                }
            }
        }
        return out;
    }

    /** "title [organizer] nick=status ..." of every event, in creation order. */
    public List<String> events() {
        List<String> out = new ArrayList<>();
        synchronized (server.events) {
            for (Events.Event e : this.<Map<Integer, Events.Event>>field(server.events, "events").values()) {
                StringBuilder b = new StringBuilder(e.title + " [" + server.state.member(e.organizerUserId).nickname + "]");
                for (Map.Entry<Integer, Integer> p : e.participants.entrySet()) {
                    b.append(' ').append(server.state.member(p.getKey()).nickname).append('=').append(p.getValue());
                }
                out.add(b.toString());
            }
        }
        return out;
    }

    /** "title|time text|description|category option|group (1) or pair (0)" of the event with the title. */
    public String event(String title) {
        synchronized (server.events) {
            Events.Event e = this.<Map<Integer, Events.Event>>field(server.events, "events").get(eventId(title));
            return e == null ? "" : e.title + "|" + e.location + "|" + e.description + "|" + e.startTime + "|" + e.categoryId;
        }
    }

    /** The id of the event with the title (0: none). */
    public int eventId(String title) {
        synchronized (server.events) {
            for (Events.Event e : this.<Map<Integer, Events.Event>>field(server.events, "events").values()) {
                if (e.title.equals(title)) {
                    return e.id;
                }
            }
        }
        return 0;
    }

    @SuppressWarnings("unchecked")
    private <T> T field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
