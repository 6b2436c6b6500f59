/*
 * Sends a count-prefixed list of blocked ids and, on result 100, reads one integer into result3.
 * The generic response is not set here.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;
import at.meldalin.quatscha.response.MessageSyncResponse;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Sends a list of blocked ids and reads a number back
 */

public class BlockedIdsRequest extends BaseRequest<MessageSyncResponse> {

    /**
     * The list must be non-null, and a null element fails on unboxing. For example, [7, 12] is
     * written as 2, 7, 12.
     */
    public ArrayList<Integer> ids;
    public int result3;

    public BlockedIdsRequest(ArrayList<Integer> blockedIds, ResponseListener listener, Object in) {
        super(listener, in);

        this.ids = blockedIds;
        this.state = 15141;
    }

    @Override
    public void execute(MessageCodec codec) throws IOException {
        super.execute(codec);

        codec.writeInt(ids.size());
        for (Integer id : ids) {
            codec.writeInt(id.intValue());
        }

    }

    @Override
    public void finish(MessageCodec replyCodec) throws IOException {

        super.finish(replyCodec);

        if (result == 100) {
            // For any other result, result3 keeps its previous value, which is 0 for a fresh
            // request.
            this.result3 = replyCodec.readInt();
        }

    }

}
