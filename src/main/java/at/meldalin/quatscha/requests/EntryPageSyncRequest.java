/*
 * Fetches a page of chat entries keyed by ownerId and uses its own state value. It writes the same
 * five request fields as EntryPageRequest. The reply has only a leading int before the count:
 * there is no reload flag and no trailing paging keys. finish tags every entry with ownerId as
 * room id. complete ensures BackgroundLoader has a selected RoomInfo for an unknown room before
 * handing over to the base class.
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

public class EntryPageSyncRequest extends BaseRequest<MessageSyncResponse> {

    private int ownerId;
    private long timestamp;
    private int threshold;
    private int pageSize;
    private boolean reverse;

    public EntryPageSyncRequest(int ownerId, long timestamp, int threshold,
                            int pageSize, boolean reverse, ResponseListener listener, Object arg) {
        super(listener, arg);
        this.ownerId = ownerId;
        this.timestamp = timestamp;
        this.threshold = threshold;
        this.pageSize = pageSize;
        this.reverse = reverse;
        this.state = 0x3ab1;
    }

    @Override
    public void execute(MessageCodec ms) throws IOException {
        super.execute(ms);
        ms.writeInt(ownerId);
        ms.writeLong(timestamp);
        ms.writeInt(threshold);
        ms.writeInt(pageSize);
        ms.writeBoolean(reverse);
    }

    @Override
    public void finish(MessageCodec ms) throws IOException {
        super.finish(ms);
        // Creating response before the result check keeps it non-null on every result, and empty
        // when the result is not 100.
        response = new MessageSyncResponse();
        if(result == 100) {
            // The reply is an int, then the entry count. response.threadId is then set to ownerId.
            response.requestId = ms.readInt();
            response.threadId = ownerId;
            int len = ms.readInt();
            // With threshold 10, ten or more entries set hasMore and completed; nine leave them
            // untouched.
            if(len >= threshold) {
                response.hasMore = true;
                response.completed = true;
            }
            ArrayList<ChatEntry> list = new ArrayList<ChatEntry>(len);
            for(int i = 0; i < len; i++) {
                ChatEntry ce = new ChatEntry(ms);
                // An ownerId of -1 marks every entry flagged; any other ownerId keeps each entry's
                // own flag.
                if(ownerId == -1) {
                    ce.flagged = true;
                }
                ce.setRoomId(ownerId);
                list.add(ce);
            }
            response.setEntries(list);
        }
    }

    @Override
    public void complete() {
        // Only for result 100 and a threadId unknown to BackgroundLoader. -1 is excluded; any
        // other id, such as 7, gets a new RoomInfo(7) set as the selected entity.
        if(result == 100) {
            RoomInfo target = BackgroundLoader.getInstance().getEntity(response.threadId);
            if(target == null) {
                if(response.threadId != -1) {
                    target = new RoomInfo(response.threadId);
                    BackgroundLoader.getInstance().setSelectedEntity(target);
                }
            }
        }
        // The base completion follows the selection, so it always runs after BackgroundLoader has
        // been updated.
        super.complete();
    }
}
