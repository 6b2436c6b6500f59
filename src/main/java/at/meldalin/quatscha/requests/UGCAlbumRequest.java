/*
 * Fetches one album by albumId and kind. finish builds a UGCAlbum only when the reply carries a
 * leading marker of 1.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.entities.UGCAlbum;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

public class UGCAlbumRequest extends BaseRequest<UGCAlbum> {

    private int albumId;
    private int kind;

    public UGCAlbumRequest(int id, int kind, ResponseListener listener, Object arg) {
        super(listener, arg);
        this.albumId = id;
        this.kind = kind;
        this.state = 0x3b4d;
    }

    @Override
    public void execute(MessageCodec ms) throws IOException {
        super.execute(ms);
        ms.writeInt(albumId);
        ms.writeInt(kind);
    }

    @Override
    public void finish(MessageCodec ms) throws IOException {
        super.finish(ms);
        if(result == 100) {
            // The marker is read only on result 100. A marker of 1 means an album follows. Any
            // other value, such as 0, reads nothing more and leaves response as it was.
            int flag = ms.readInt();
            if(flag == 1) {
                response = new UGCAlbum();
                response.readFrom(ms);
            }
        }
    }
}
