package at.meldalin.stubserver;

import java.util.ArrayList;
import java.util.List;

/** Test access to the stand-in server's content (package-private) for the media tests. */
public final class MediaData {

    private final StandInServer server;

    public MediaData(StandInServer server) {
        this.server = server;
    }

    private int userId(int community, String nickname) {
        return server.state.memberByNickname(community, nickname).userId;
    }

    /** Ids of the member's stored items, oldest first. */
    public List<Integer> items(int community, String nickname) {
        int user = userId(community, nickname);
        List<Integer> out = new ArrayList<>();
        for (Content.Item it : server.content.all()) {
            if (it.ownerUserId == user) {
                out.add(it.id);
            }
        }
        return out;
    }

    /** The member's albums as "title/accessMode". */
    public List<String> albums(int community, String nickname) {
        List<String> out = new ArrayList<>();
        for (Content.Album a : server.content.albumsOf(userId(community, nickname))) {
            out.add(a.title + "/" + a.accessMode);
        }
        return out;
    }

    /** The comment texts of an item. */
    public List<String> comments(int id) {
        List<String> out = new ArrayList<>();
        synchronized (server.content) {
            for (Content.Comment c : server.content.get(id).comments) {
                out.add(c.text);
            }
        }
        return out;
    }

    public byte[] bytes(int id) {
        return server.content.data(id);
    }

    /** {albumId, type, width, height, rotation, likes, favourites, comments, viewers, published(0/1)} */
    public int[] item(int id) {
        synchronized (server.content) {
            Content.Item it = server.content.get(id);
            return new int[] { it.albumId, it.type, it.width, it.height, it.rotation, it.likes.size(), it.favourites.size(),
                it.comments.size(), it.viewers.size(), it.published ? 1 : 0 };
        }
    }

    public String description(int id) {
        synchronized (server.content) {
            return server.content.get(id).description;
        }
    }

    /** A picture as if the member had uploaded it (the other side of a job). */
    public int upload(int community, String nickname, byte[] png) {
        return server.storeContent(userId(community, nickname), community, "image/png", png, 1, false);
    }

    /** A video as if the member had uploaded it (type 3, live video). */
    public int uploadVideo(int community, String nickname, byte[] data) {
        return server.storeContent(userId(community, nickname), community, "video/mp4", data, 3, false);
    }

    /** Puts the item into a new album of its owner with the access mode (1 private, 3 public). */
    public void moveToNewAlbum(int id, String title, int accessMode) {
        Content.Item it = server.content.get(id);
        Content.Album a = server.content.addAlbum(it.ownerUserId, title, accessMode);
        synchronized (server.content) {
            it.albumId = a.id;
        }
    }

    /** Puts the item into an album of its owner. */
    public void moveTo(int id, int albumId) {
        synchronized (server.content) {
            server.content.get(id).albumId = albumId;
        }
    }

    /** A new album of the member (1 private, 3 public); its id. */
    public int addAlbum(int community, String nickname, String title, int accessMode) {
        return server.content.addAlbum(userId(community, nickname), title, accessMode).id;
    }

    /** The item's moderation state (0 waiting, 1 validated, -1 rejected). */
    public int state(int id) {
        synchronized (server.content) {
            return server.content.get(id).state;
        }
    }

    /** {chat colour (rrggbb), level (the colour the login hands back)} */
    public int[] colour(int community, String nickname) {
        synchronized (server.state) {
            State.Member m = server.state.memberByNickname(community, nickname);
            return new int[] { m.color, m.level };
        }
    }

    /** The back office decides the member's fake check: verified, or failed with the reason. */
    public void decideFakeCheck(int community, String nickname, boolean verified, String reason) {
        server.decideFakeCheck(userId(community, nickname), verified, reason);
    }

    /** The member's fake-check status (0 verified, 1 not verified, 2 in progress, 3 failed). */
    public int fakeCheck(int community, String nickname) {
        synchronized (server.state) {
            return server.state.memberByNickname(community, nickname).fakeCheck;
        }
    }

    /** Makes a stored picture the member's profile picture, as the edit-profile screen does (15162). */
    public void makeProfilePicture(int community, String nickname, int id) {
        synchronized (server.state) {
            server.state.memberByNickname(community, nickname).profileImage = id;
        }
    }

    public int profileImage(int community, String nickname) {
        synchronized (server.state) {
            return server.state.memberByNickname(community, nickname).profileImage;
        }
    }
}
