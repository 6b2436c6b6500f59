/*
 * Sends an album id and, on result 100, reads a RoomInfo. In complete, it stores that RoomInfo as
 * the selected entity in BackgroundLoader before calling super.complete.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.common.BackgroundLoader;
import at.meldalin.quatscha.entities.RoomInfo;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

/**
 * Request Profile action.
 */
public class GetProfileRequest extends BaseRequest<RoomInfo> {

    private int albumId;

    public GetProfileRequest(int albumId, ResponseListener listener, Object in) {
        super(listener, in);

        this.state = 15020;

        this.albumId = albumId;
    }

    @Override
    public void execute(MessageCodec codec) throws IOException {
        super.execute(codec);

        codec.writeInt(this.albumId);
    }

    @Override
    public void finish(MessageCodec replyCodec) throws IOException {
        super.finish(replyCodec);

        if (result == 100) {
            // A fresh RoomInfo is filled from the reply; for any other result, response stays
            // null.
            response = new RoomInfo();
            response.read(replyCodec);
        }
    }

    @Override
    public void complete() {
        // The selection is made only on result 100, and it is in place before super.complete runs.
        if (result == 100) {
            // Set to selectedEntity of Application
            BackgroundLoader.getInstance().setSelectedEntity(response);
        }
        super.complete();
    }
}
