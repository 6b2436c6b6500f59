/*
 * Fetches a page of the list with thread -1 for ownerId. execute writes ownerId, kind, threshold
 * and reverse. finish reads the entries, marks each one flagged with room id -1, and then reads
 * age and requestId. There is no complete override, so BackgroundLoader is not touched.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.entities.ChatEntry;
import at.meldalin.quatscha.net.ResponseListener;
import at.meldalin.quatscha.response.MessageSyncResponse;

import java.io.IOException;
import java.util.ArrayList;

public class EntryPageTailRequest extends BaseRequest<MessageSyncResponse> {

    public int ownerId;
    public int kind;
    public boolean reverse;
    private int threshold;

    public EntryPageTailRequest(int ownerId, int kind, int threshold, boolean reverse,
                                ResponseListener listener, Object arg) {
        super(listener, arg);
        this.ownerId = ownerId;
        this.kind = kind;
        this.reverse = reverse;
        this.threshold = threshold;
        this.state = 0x3b10;
    }

    @Override
    public void execute(MessageCodec ms) throws IOException {
        super.execute(ms);
        ms.writeInt(ownerId);
        ms.writeInt(kind);
        ms.writeInt(threshold);
        ms.writeBoolean(reverse);
    }

    @Override
    public void finish(MessageCodec ms) throws IOException {
        super.finish(ms);
        // response exists whatever the result; only result 100 fills it.
        response = new MessageSyncResponse();
        if(result == 100) {
            // threadId is fixed at -1 rather than taken from ownerId or kind.
            response.threadId = -1;
            int len = ms.readInt();
            // A count at or above threshold (say 30 against 30) sets hasMore and completed; 29
            // does not.
            if(len >= threshold) {
                response.hasMore = true;
                response.completed = true;
            }
            ArrayList<ChatEntry> list = new ArrayList<>(len);
            for(int i = 0; i < len; i++) {
                ChatEntry ce = new ChatEntry(ms);
                ce.flagged = true;
                ce.setRoomId(-1);
                list.add(ce);
            }
            response.setEntries(list);
            // age and requestId follow the last entry. ownerId records ownerId for the next
            // page.
            response.age = ms.readInt();
            // Unlike EntryPageRequest, age and requestId are read on every result of 100, with no
            // kind or pageSize condition.
            response.requestId = ms.readInt();
            response.ownerId = ownerId;
        }
    }

}
