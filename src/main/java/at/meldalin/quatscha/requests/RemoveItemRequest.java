/*
 * Sends an item id, then clears the cached albums after the reply, whatever the result.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.common.ContentCache;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

/**
 * Removes an item by id.
 */
public class RemoveItemRequest extends BaseRequest<Void> {
    private int itemId;

    public RemoveItemRequest(int itemId, ResponseListener listener, Object in) {
        super(listener, in);

        this.state = 15172;
        this.itemId = itemId;
    }

    @Override
    public void execute(MessageCodec codec) throws IOException {
        super.execute(codec);
        // The id is the only field after the base fields.
        codec.writeInt(itemId);
    }

    @Override
    public void finish(MessageCodec replyCodec) throws IOException {
        super.finish(replyCodec);
        // Invalidate cached album data
        ContentCache.getInstance().clearAlbums();
    }
}
