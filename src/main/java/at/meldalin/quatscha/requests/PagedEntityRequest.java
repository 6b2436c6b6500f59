/*
 * Fetches a page of the list with thread -2 for ownerId. execute writes ownerId, limit, threshold
 * and the hasMore field. The reply carries the count, a reload flag, the entries, age and
 * requestId, in that order. Every entry gets ownerId as priority, flagged set and room id -2, and
 * ownerId is also copied into pageCount.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.entities.ChatEntry;
import at.meldalin.quatscha.net.ResponseListener;
import at.meldalin.quatscha.response.MessageSyncResponse;

import java.io.IOException;
import java.util.ArrayList;

public class PagedEntityRequest extends BaseRequest<MessageSyncResponse> {

    public int ownerId;
    public int limit;
    public boolean hasMore;
    private int threshold;

    public PagedEntityRequest(int ownerId, int limit, int threshold,
                              boolean hasMore, ResponseListener listener, Object arg) {
        super(listener, arg);
        this.ownerId = ownerId;
        this.limit = limit;
        this.hasMore = hasMore;
        this.threshold = threshold;
        this.state = 0x3b32;
    }

    @Override
    public void execute(MessageCodec ms) throws IOException {
        super.execute(ms);
        ms.writeInt(ownerId);
        ms.writeInt(limit);
        ms.writeInt(threshold);
        ms.writeBoolean(hasMore);
    }

    @Override
    public void finish(MessageCodec ms) throws IOException {
        super.finish(ms);
        // response is non-null on every result; it is filled only on 100.
        response = new MessageSyncResponse();
        if(result == 100) {
            response.threadId = -2;
            // Here the count comes before the reload flag, the reverse of EntryPageRequest, so len
            // must be read first.
            int len = ms.readInt();
            // With threshold 15, a count of 15 sets hasMore and completed on the response; this is
            // separate from the request's own hasMore field, which only feeds execute.
            if(len >= threshold) {
                response.hasMore = true;
                response.completed = true;
            }
            response.reload = ms.readBoolean();
            ArrayList<ChatEntry> list = new ArrayList<>(len);
            for(int i = 0; i < len; i++) {
                ChatEntry ce = new ChatEntry(ms);
                // ownerId is stamped into each entry's priority before the entry is added.
                ce.priority = ownerId;
                ce.flagged = true;
                ce.setRoomId(-2);
                list.add(ce);
            }
            response.setEntries(list);
            response.age = ms.readInt();
            response.requestId = ms.readInt();
            // pageCount receives ownerId, not a value read from the stream.
            response.pageCount = ownerId;
        }
    }

}
