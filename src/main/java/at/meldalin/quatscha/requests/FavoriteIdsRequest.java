/*
 * Sends a count-prefixed list of favorite ids and, on result 100, reads one integer into result2.
 * The generic response is not set here.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;
import at.meldalin.quatscha.response.MessageSyncResponse;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Sends a list of favorite ids and reads a number back
 */

public class FavoriteIdsRequest extends BaseRequest<MessageSyncResponse> {

    /**
     * The list must be non-null, and a null element fails on unboxing. For example, [3, 5, 9] is
     * written as 3, 3, 5, 9.
     */
    public ArrayList<Integer> ids;
    public int result2;

    public FavoriteIdsRequest(ArrayList<Integer> favoriteIds, ResponseListener listener, Object in) {
        super(listener, in);

        this.ids = favoriteIds;
        this.state = 15157;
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
            // For any other result, result2 keeps its previous value, which is 0 for a fresh
            // request.
            this.result2 = replyCodec.readInt();
        }

    }

}
