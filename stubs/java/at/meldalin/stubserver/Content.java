// Part of the stand-in chat server (a test double for the app's real chat server, which is not part
// of this project): user content (uploaded pictures), albums, likes, favourites and comments, built
// only from what clients upload and do. Replies follow UGCContent.readFrom / readPartial,
// UGCAlbum.readFrom, UGCComment.readFrom and the UGC*Request classes.
package at.meldalin.stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Content {

    /** The special album of profile pictures (uploads of the profile types 0 and 2). */
    static final int PROFILE_ALBUM = -2;
    static final String PROFILE_ALBUM_NAME = "Profile pictures";
    /** UGCContentType values the client accepts. */
    static final int[] TYPES = { 0, 1, 2, 3, 4, 111 };

    static final class Item {
        final int id;
        final int ownerUserId;
        final int community;
        final String mimeType;
        final byte[] data;
        final long createdAt = System.currentTimeMillis();
        int type;
        int albumId;
        String caption = "";
        String description = "";
        int rotation;
        int width; // UGCContent.width: 1 bars the picture as profile picture; the stand-in bars none
        int height; // UGCContent.height, the age rating (1 general, 2 adult); 0: the stand-in rates none
        boolean published = true;
        int state; // moderation (UGCContent state): 0 waiting, 1 validated, -1 rejected
        String reason = ""; // why the moderator rejected it
        final Set<Integer> likes = new LinkedHashSet<>();
        final Set<Integer> favourites = new LinkedHashSet<>();
        final Set<Integer> viewers = new LinkedHashSet<>();
        final List<Comment> comments = new ArrayList<>();

        Item(int id, int ownerUserId, int community, String mimeType, byte[] data) {
            this.id = id;
            this.ownerUserId = ownerUserId;
            this.community = community;
            this.mimeType = mimeType;
            this.data = data;
        }
    }

    static final class Comment {
        final int id;
        final int authorUserId;
        final String text;
        final long time = System.currentTimeMillis();

        Comment(int id, int authorUserId, String text) {
            this.id = id;
            this.authorUserId = authorUserId;
            this.text = text;
        }
    }

    static final class Album {
        final int id;
        final int ownerUserId;
        String title;
        int accessMode;

        Album(int id, int ownerUserId, String title, int accessMode) {
            this.id = id;
            this.ownerUserId = ownerUserId;
            this.title = title;
            this.accessMode = accessMode;
        }
    }

    private final Map<Integer, Item> items = new LinkedHashMap<>();
    private final Map<Integer, Album> albums = new LinkedHashMap<>();
    private int nextItemId = 1;
    private int nextAlbumId = 1;
    private int nextCommentId = 1;

    // ------------------------------------------------------------------ storage

    synchronized Item store(int ownerUserId, int community, String mimeType, byte[] data, int type, int albumId, String caption) {
        Item it = new Item(nextItemId++, ownerUserId, community, mimeType, data);
        boolean valid = false;
        for (int t : TYPES) {
            valid |= t == type;
        }
        it.type = valid ? type : (albumId == PROFILE_ALBUM ? 0 : 1);
        it.albumId = albumId;
        it.caption = caption == null ? "" : caption;
        items.put(it.id, it);
        return it;
    }

    synchronized Item get(int id) {
        return items.get(id);
    }

    /** A new album of the owner (as ChangeNameRequest 15170 makes one). */
    synchronized Album addAlbum(int owner, String title, int accessMode) {
        Album a = new Album(nextAlbumId++, owner, title, accessMode);
        albums.put(a.id, a);
        return a;
    }

    synchronized List<Album> albumsOf(int owner) {
        List<Album> list = new ArrayList<>();
        for (Album a : albums.values()) {
            if (a.ownerUserId == owner) {
                list.add(a);
            }
        }
        return list;
    }

    synchronized List<Item> all() {
        return new ArrayList<>(items.values());
    }

    synchronized byte[] data(int id) {
        Item it = items.get(id);
        return it == null ? null : it.data;
    }

    /**
     * The moderator's decision on a waiting item (the community's moderation back office, outside the app): validated,
     * or rejected for the reason; the owner then gets the news of it. False: no such item, or decided already.
     */
    boolean moderate(StandInServer server, int id, boolean valid, String reason) {
        Item it;
        synchronized (this) {
            it = items.get(id);
            if (it == null || it.state != 0) {
                return false;
            }
            it.state = valid ? 1 : -1;
            it.reason = valid || reason == null ? "" : reason;
        }
        server.news.validation(server, server.state, it);
        return true;
    }

    // ------------------------------------------------------------------ encoders

    private void writeItem(Wire.Out o, State st, Item it, int viewer, int index) {
        State.Member owner = st.member(it.ownerUserId);
        o.i32(it.id).i32(it.type).bool(it.published).i32(it.state)
                .utf8(it.description).i32(it.likes.size()).bool(it.likes.contains(viewer)).bool(it.favourites.contains(viewer))
                .i32(it.favourites.size()).i32(it.comments.size()).i32(it.likes.size()).i64(it.createdAt).i32(it.albumId)
                .utf8chunk(albums.containsKey(it.albumId) ? albums.get(it.albumId).title : it.caption).i32(it.rotation).i32(it.width).i32(it.height).i32(it.ownerUserId)
                .utf8chunk(owner == null ? "" : owner.nickname).i32(index).i32(owner == null ? 0 : owner.sex)
                .i32(it.viewers.size()).i32(0).i32(0);
    }

    private static void writePartial(Wire.Out o, Item it) {
        o.i32(it.id).i32(it.type).bool(it.published).i32(it.rotation).i32(it.height).i32(it.ownerUserId).i32(it.state);
    }

    private void writeComment(Wire.Out o, State st, Item it, Comment c) {
        State.Member a = st.member(c.authorUserId);
        o.i32(c.id).utf8(a == null ? "" : a.nickname).i32(0).utf8chunk(c.text).i32(0).i32(a == null ? 0 : a.sex)
                .i64(c.time).i32(c.authorUserId).i32(it.type);
    }

    private Item visible(ClientSession s, int id) {
        Item it = items.get(id);
        if (it == null || it.community != s.community) {
            return null;
        }
        if (it.ownerUserId != s.userId) {
            Album a = albums.get(it.albumId);
            if (a != null && a.accessMode == 1) {
                return null;
            }
        }
        return it;
    }

    // ------------------------------------------------------------------ requests

    /** The community's media categories (MediaListRequest 15168: id, name, notify): public pictures (the app sorts -1004), friends', favourites. */
    static Requests.Reply categories() {
        return Requests.ok(new Wire.Out().i32(3).i32(-1004).utf8("All pictures").bool(false).i32(-1009).utf8("Friends' pictures").bool(false)
                .i32(-1006).utf8("Favourites").bool(false));
    }

    /**
     * UGCContentListRequest 15166: list 1 = a user's content (album = subcategory, -1 or -1005 all); list 2 = public content
     * (-1006 favourites, -1009 friends'); sort 0 newest, 1 and 4 likes, 2 views, 3 comments.
     */
    synchronized Requests.Reply list(ClientSession s, State st, Wire.In in) throws IOException {
        int listType = in.i32();
        int sub = listType == 1 ? in.i32() : -1;
        int category = listType == 2 ? in.i32() : -1;
        int limit = in.i32();
        int sort = in.i32();
        int owner = -1;
        boolean ascending = false;
        if (listType == 1) {
            owner = in.i32();
            in.i32();
            ascending = in.bool();
        }
        List<Item> found = new ArrayList<>();
        for (Item it : items.values()) {
            if (it.community != s.community || visible(s, it.id) == null) {
                continue;
            }
            if (listType == 1) {
                // -1 and the list ids from -1000 down (-1005: the content chooser's "all") take every album
                if (it.ownerUserId == owner && (sub == -1 || sub <= -1000 || it.albumId == sub)) {
                    found.add(it);
                }
            } else if (listType == 2) {
                if (category == -1006 ? it.favourites.contains(s.userId) : it.published && it.albumId != PROFILE_ALBUM
                        && (category != -1009 || st.member(s.userId).friends.contains(it.ownerUserId))) {
                    found.add(it);
                }
            }
        }
        if (!ascending) {
            Collections.reverse(found);
        }
        if (sort >= 1 && sort <= 4) {
            Collections.sort(found, (a, b) -> sortCount(b, sort) - sortCount(a, sort));
        }
        int total = found.size();
        if (limit > 0 && found.size() > limit) {
            found = found.subList(0, limit);
        }
        Wire.Out o = new Wire.Out().i32(found.size()).i32(total);
        int i = 0;
        for (Item it : found) {
            writeItem(o, st, it, s.userId, i++);
        }
        return Requests.ok(o);
    }

    private static int sortCount(Item it, int sort) {
        return sort == 2 ? it.viewers.size() : sort == 3 ? it.comments.size() : it.likes.size();
    }

    /** UGCContentRequest 15169: one item, with its comments on request. */
    synchronized Requests.Reply item(ClientSession s, State st, Wire.In in) throws IOException {
        Item it = visible(s, in.i32());
        boolean withComments = in.bool();
        if (it == null) {
            return Requests.error(101, "This content does not exist.");
        }
        it.viewers.add(s.userId);
        Wire.Out o = new Wire.Out();
        writeItem(o, st, it, s.userId, 0);
        if (withComments) {
            o.i32(it.comments.size());
            for (Comment c : it.comments) {
                writeComment(o, st, it, c);
            }
        }
        return Requests.ok(o);
    }

    /** UGCCommentListRequest 15009: a page of comments (content id in the 4th field). */
    synchronized Requests.Reply comments(ClientSession s, State st, Wire.In in) throws IOException {
        int first = in.i32();
        int offset = Math.max(0, in.i32());
        int limit = in.i32();
        int contentId = in.i32();
        in.i32();
        Item it = visible(s, contentId > 0 ? contentId : first);
        if (it == null) {
            return Requests.error(101, "This content does not exist.");
        }
        List<Comment> list = new ArrayList<>(it.comments);
        Collections.reverse(list); // newest first; the client reverses the page
        int end = limit <= 0 ? list.size() : Math.min(list.size(), offset + limit);
        Wire.Out o = new Wire.Out().i32(it.comments.size()).i32(Math.max(0, end - offset));
        for (int i = offset; i < end; i++) {
            writeComment(o, st, it, list.get(i));
        }
        return Requests.ok(o);
    }

    synchronized Requests.Reply addComment(ClientSession s, Wire.In in) throws IOException {
        Item it = visible(s, in.i32());
        String text = in.utf8().trim();
        if (it == null) {
            return Requests.error(101, "This content does not exist.");
        }
        if (text.isEmpty()) {
            return Requests.error(101, "Empty comment");
        }
        it.comments.add(new Comment(nextCommentId++, s.userId, text));
        return Requests.ok(null);
    }

    synchronized Requests.Reply deleteComment(ClientSession s, Wire.In in) throws IOException {
        Item it = visible(s, in.i32());
        int commentId = in.i32();
        if (it == null) {
            return Requests.error(101, "This content does not exist.");
        }
        for (Iterator<Comment> i = it.comments.iterator(); i.hasNext(); ) {
            Comment c = i.next();
            if (c.id == commentId) {
                if (c.authorUserId != s.userId && it.ownerUserId != s.userId) {
                    return Requests.error(101, "You cannot delete this comment.");
                }
                i.remove();
                return Requests.ok(null);
            }
        }
        return Requests.error(101, "This comment does not exist.");
    }

    /** BooleanSettingRequest 15178 (like) and SetOptionRequest 15179 (favourite). */
    synchronized Requests.Reply mark(ClientSession s, Wire.In in, boolean favourite) throws IOException {
        Item it = visible(s, in.i32());
        boolean on = in.bool();
        if (it == null) {
            return Requests.error(101, "This content does not exist.");
        }
        Set<Integer> set = favourite ? it.favourites : it.likes;
        if (on) {
            set.add(s.userId);
        } else {
            set.remove(s.userId);
        }
        return Requests.ok(null);
    }

    synchronized void viewed(ClientSession s, Wire.In in) throws IOException {
        Item it = visible(s, in.i32());
        if (it != null) {
            it.viewers.add(s.userId);
        }
    }

    private List<Item> ownItems(ClientSession s, Wire.In in) throws IOException {
        int n = in.i32();
        List<Item> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Item it = items.get(in.i32());
            if (it != null && it.ownerUserId == s.userId) {
                list.add(it);
            }
        }
        return list;
    }

    /** UpdateUserIdsRequest 15176: deletes own items; answers the (possibly new) profile picture. */
    synchronized Requests.Reply delete(ClientSession s, State st, Wire.In in) throws IOException {
        List<Item> list = ownItems(s, in);
        State.Member m = st.member(s.userId);
        for (Item it : list) {
            items.remove(it.id);
        }
        return Requests.ok(new Wire.Out().i32(keepProfileImage(st, m)));
    }

    /** A member's profile picture after deletions: the last one left in the profile album once it is gone, or none. */
    private int keepProfileImage(State st, State.Member m) {
        synchronized (st) {
            Item item = items.get(m.profileImage);
            if (item == null) {
                m.profileImage = 0;
                for (Item it : items.values()) {
                    if (it.ownerUserId == m.userId && it.albumId == PROFILE_ALBUM) {
                        m.profileImage = it.id;
                    }
                }
            }
            return m.profileImage;
        }
    }

    /** ArrayStringRequest 15173: description of own items. */
    synchronized Requests.Reply describe(ClientSession s, Wire.In in) throws IOException {
        List<Item> list = ownItems(s, in);
        String text = in.utf8();
        for (Item it : list) {
            it.description = text;
        }
        return Requests.ok(null);
    }

    /** IntArrayAndIntRequest 15174: rotates own items by the given quarter turns. */
    synchronized Requests.Reply rotate(ClientSession s, Wire.In in) throws IOException {
        List<Item> list = ownItems(s, in);
        int turns = in.i32();
        for (Item it : list) {
            it.rotation = ((it.rotation + turns) % 4 + 4) % 4;
        }
        return Requests.ok(null);
    }

    /** ContentDeleteRequest 15175: moves own items to an album. */
    synchronized Requests.Reply move(ClientSession s, Wire.In in) throws IOException {
        List<Item> list = ownItems(s, in);
        int album = in.i32();
        Album a = albums.get(album);
        if (album != PROFILE_ALBUM && album != 0 && (a == null || a.ownerUserId != s.userId)) {
            return Requests.error(101, "This album does not exist.");
        }
        for (Item it : list) {
            it.albumId = album;
        }
        return Requests.ok(null);
    }

    /** VideoLinkRequest 15081: the link to a video's stored bytes (on the server's HTTP port). */
    synchronized Requests.Reply videoLink(ClientSession s, Wire.In in, int httpPort) throws IOException {
        Item it = visible(s, in.i32());
        in.i32(); // type
        in.i32(); // height
        in.i32(); // width
        in.bool();
        if (it == null || (it.type != 2 && it.type != 3)) {
            return Requests.error(101, "This video does not exist.");
        }
        return Requests.ok(new Wire.Out().utf8("http://localhost:" + httpPort + "/content/" + it.id));
    }

    /** GetUserInfoRequest 15162: makes an own picture the profile picture. */
    synchronized Requests.Reply setProfilePicture(ClientSession s, State st, Wire.In in) throws IOException {
        Item it = items.get(in.i32());
        if (it == null || it.ownerUserId != s.userId) {
            return Requests.error(101, "This picture does not exist.");
        }
        synchronized (st) {
            st.member(s.userId).profileImage = it.id;
        }
        return Requests.ok(null);
    }

    // ------------------------------------------------------------------ albums

    private void writeAlbum(Wire.Out o, int id, String title, int access, List<Item> content) {
        int likes = 0;
        int comments = 0;
        int rejected = 0;
        for (Item it : content) {
            likes += it.likes.size();
            comments += it.comments.size();
            rejected += it.state == -1 ? 1 : 0;
        }
        o.i32(id).utf8(title).i32(access).i32(rejected).i32(comments).i32(likes).i32(content.size());
        for (Item it : content) {
            writePartial(o, it);
        }
    }

    private List<Item> albumContent(int owner, int album) {
        List<Item> list = new ArrayList<>();
        for (Item it : items.values()) {
            if (it.ownerUserId == owner && it.albumId == album) {
                list.add(it);
            }
        }
        return list;
    }

    /** UGCAlbumListRequest 15167: a user's albums (the profile album last: the upload screen preselects the first). */
    synchronized Requests.Reply albums(ClientSession s, State st, Wire.In in) throws IOException {
        int owner = in.i32();
        in.bool();
        List<Album> list = new ArrayList<>();
        for (Album a : albums.values()) {
            if (a.ownerUserId == owner && (owner == s.userId || a.accessMode != 1)) {
                list.add(a);
            }
        }
        Wire.Out o = new Wire.Out().i32(list.size() + 1);
        for (Album a : list) {
            writeAlbum(o, a.id, a.title, a.accessMode, albumContent(owner, a.id));
        }
        writeAlbum(o, PROFILE_ALBUM, PROFILE_ALBUM_NAME, 0, albumContent(owner, PROFILE_ALBUM));
        return Requests.ok(o);
    }

    /** UGCAlbumRequest 15181: one album of a user (i32 1 + album, or i32 0). */
    synchronized Requests.Reply album(ClientSession s, Wire.In in) throws IOException {
        int id = in.i32();
        int owner = in.i32();
        Album a = albums.get(id);
        Wire.Out o = new Wire.Out();
        if (id == PROFILE_ALBUM) {
            writeAlbum(o.i32(1), PROFILE_ALBUM, PROFILE_ALBUM_NAME, 0, albumContent(owner, PROFILE_ALBUM));
        } else if (a != null && a.ownerUserId == owner && (owner == s.userId || a.accessMode != 1)) {
            writeAlbum(o.i32(1), a.id, a.title, a.accessMode, albumContent(owner, a.id));
        } else {
            o.i32(0);
        }
        return Requests.ok(o);
    }

    synchronized Requests.Reply createAlbum(ClientSession s, Wire.In in) throws IOException {
        String title = in.utf8().trim();
        int access = in.i32();
        if (title.isEmpty()) {
            return Requests.error(101, "Please enter an album name.");
        }
        addAlbum(s.userId, title, access);
        return Requests.ok(null);
    }

    synchronized Requests.Reply editAlbum(ClientSession s, Wire.In in) throws IOException {
        Album a = albums.get(in.i32());
        String title = in.utf8().trim();
        int access = in.i32();
        if (a == null || a.ownerUserId != s.userId) {
            return Requests.error(101, "This album does not exist.");
        }
        if (title.isEmpty()) {
            return Requests.error(101, "Please enter an album name.");
        }
        a.title = title;
        a.accessMode = access;
        return Requests.ok(null);
    }

    synchronized Requests.Reply deleteAlbum(ClientSession s, State st, Wire.In in) throws IOException {
        Album a = albums.get(in.i32());
        if (a == null || a.ownerUserId != s.userId) {
            return Requests.error(101, "This album does not exist.");
        }
        albums.remove(a.id);
        items.values().removeIf(it -> it.albumId == a.id);
        keepProfileImage(st, st.member(s.userId));
        return Requests.ok(null);
    }

    /** SetRoomFlagRequest 15186: deletes the rejected items of an own album. */
    synchronized Requests.Reply deleteRejected(ClientSession s, Wire.In in) throws IOException {
        int album = in.i32();
        items.values().removeIf(it -> it.ownerUserId == s.userId && it.albumId == album && it.state == -1);
        return Requests.ok(null);
    }
}
