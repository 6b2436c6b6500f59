/*
 * Sends a room id, then clears the cached albums after the reply, whatever the result.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.common.ContentCache;
import at.meldalin.quatscha.net.ResponseListener;
import at.meldalin.quatscha.response.MessageSyncResponse;

import java.io.IOException;

/**
 * Sends a room id and clears the cached albums.
 */
public class SetRoomFlagRequest extends BaseRequest<MessageSyncResponse> {
    private int roomId;

    public SetRoomFlagRequest(int roomId, ResponseListener listener, Object in) {
        super(listener, in);

        this.roomId = roomId;
        this.state = 15186;
    }

    @Override
    public void execute(MessageCodec codec) throws IOException {
        super.execute(codec);

        codec.writeInt(this.roomId);
    }

    @Override
    public void finish(MessageCodec replyCodec) throws IOException {

        super.finish(replyCodec);

        // The clear is unconditional, so even a failed reply invalidates the albums.
        ContentCache.getInstance().clearAlbums();
    }


}
