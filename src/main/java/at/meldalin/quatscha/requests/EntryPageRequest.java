/*
 * Fetches a page of chat entries for the room or list chosen by kind. execute writes kind,
 * timestamp, threshold, pageSize and reverse in that order. finish decodes a MessageSyncResponse
 * whose entries all carry kind as their room id. complete then makes sure BackgroundLoader has a
 * selected RoomInfo for a room it does not yet hold, and only afterwards hands over to the base
 * class.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.common.BackgroundLoader;
import at.meldalin.quatscha.entities.ChatEntry;
import at.meldalin.quatscha.entities.RoomInfo;
import at.meldalin.quatscha.net.ResponseListener;
import at.meldalin.quatscha.response.MessageSyncResponse;

import java.io.IOException;
import java.util.ArrayList;

public class EntryPageRequest extends BaseRequest<MessageSyncResponse> {

    private int kind;
    private long timestamp;
    private int threshold;
    public int pageSize;
    private boolean reverse;

    public EntryPageRequest(int kind, long timestamp, int threshold,
                            int pageSize, boolean reverse, ResponseListener listener, Object arg) {
        super(listener, arg);
        this.kind = kind;
        this.timestamp = timestamp;
        this.threshold = threshold;
        this.pageSize = pageSize;
        this.reverse = reverse;
        this.state = 0x3b02;
    }

    @Override
    public void execute(MessageCodec ms) throws IOException {
        super.execute(ms);
        ms.writeInt(kind);
        ms.writeLong(timestamp);
        ms.writeInt(threshold);
        ms.writeInt(pageSize);
        ms.writeBoolean(reverse);
    }

    @Override
    public void finish(MessageCodec ms) throws IOException {
        super.finish(ms);
        // response is created before the result check, so it is non-null whatever the result; on a
        // result other than 100 it holds no entries.
        response = new MessageSyncResponse();
        if(result == 100) {
            // The reply starts with an int, then a boolean, then the entry count. response.threadId is
            // then set to kind.
            response.requestId = ms.readInt();
            response.reload = ms.readBoolean();
            response.threadId = kind;
            int len = ms.readInt();
            // threshold is compared with the entry count. With threshold 20, a reply of 20 or 25
            // entries sets hasMore and completed; a reply of 19 leaves both as MessageSyncResponse
            // has them.
            if(len >= threshold) {
                response.hasMore = true;
                response.completed = true;
            }
            ArrayList<ChatEntry> list = new ArrayList<ChatEntry>(len);
            for(int i = 0; i < len; i++) {
                ChatEntry ce = new ChatEntry(ms);
                // Only kind -1 forces flagged on every entry; for other kinds the value ChatEntry
                // read is kept.
                if(kind == -1) {
                    ce.flagged = true;
                }
                ce.setRoomId(kind);
                list.add(ce);
            }
            response.setEntries(list);
            // Paging keys are present only for kind -1 with a positive pageSize, and pageSize is
            // then stored as ownerId.
            if(kind == -1) {
                if(pageSize > 0) {
                    // The requestId read here replaces the one read at the start of the reply.
                    response.age = ms.readInt();
                    response.requestId = ms.readInt();
                    response.ownerId = pageSize;
                }
            }
        }
    }

    @Override
    public void complete() {
        // The check runs only for result 100, and only when BackgroundLoader has no entity for
        // threadId. Thread -1 is skipped, so no RoomInfo is built for that list; for an unknown
        // room such as 42, a new RoomInfo(42) becomes the selected entity.
        if(result == 100) {
            RoomInfo target = BackgroundLoader.getInstance().getEntity(response.threadId);
            if(target == null) {
                if(response.threadId != -1) {
                    target = new RoomInfo(response.threadId);
                    BackgroundLoader.getInstance().setSelectedEntity(target);
                }
            }
        }
        // The base completion runs last, so the selected entity is already set when it runs.
        super.complete();
    }
}
