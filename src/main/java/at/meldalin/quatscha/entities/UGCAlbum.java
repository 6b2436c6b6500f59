/*
 * Serializable album read from a message. The message holds header counters, then a count-prefixed
 * list of contents in their short form. status doubles as a marker, with -1, -2 and -3 tested by
 * the is-methods.
 */
package at.meldalin.quatscha.entities;

import at.meldalin.netio.common.MessageCodec;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public class UGCAlbum implements Serializable {

    private static final long serialVersionUID = 6590264250441046953L;

    public int status;
    public String title;

    public int viewCount;
    public int ownerId;
    public int commentCount;
    public int likeCount;

    public ArrayList<UGCContent> contents;

    public void readFrom(MessageCodec codec) throws IOException {
        status = codec.readInt();
        title = codec.readUtf8String();
        viewCount = codec.readInt();
        ownerId = codec.readInt();
        commentCount = codec.readInt();
        likeCount = codec.readInt();
        // A count of zero gives an empty list, and a negative count makes the ArrayList
        // constructor throw. Each entry is read with readPartial, so its loaded flag stays false.
        int count = codec.readInt();
        contents = new ArrayList<>(count);
        for(int i=0;i<count;i++) {
            UGCContent content = new UGCContent();
            content.readPartial(codec);
            contents.add(content);
        }
    }

    public boolean hasSpecialStatus() {
        return status == -3 || status == -1 || status == -2;
    }

    public boolean isLocked() {
        return status == -2;
    }

    public boolean isPending() {
        return status == -1;
    }

    public boolean isDeleted() {
        return status == -3;
    }

    /**
     * viewCount carries the album's access level: 1 private, 3 public.
     */
    public boolean isPublic() {
        return viewCount == 3;
    }
}
