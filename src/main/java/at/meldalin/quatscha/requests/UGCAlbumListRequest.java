/*
 * Fetches the albums of the user with ownerId. execute sends ownerId and the flag. finish reads a
 * count-prefixed list of UGCAlbum and stores it in ContentCache under the same ownerId and flag.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.common.ContentCache;
import at.meldalin.quatscha.entities.UGCAlbum;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;
import java.util.ArrayList;

public class UGCAlbumListRequest extends BaseRequest<ArrayList<UGCAlbum>> {

    private int ownerId;
    private boolean flag;

    public UGCAlbumListRequest(int userId, boolean complete, ResponseListener listener, Object arg) {
        super(listener, arg);
        this.ownerId = userId;
        this.flag = complete;
        this.state = 0x3b3f;
    }

    @Override
    public void execute(MessageCodec ms) throws IOException {
        super.execute(ms);
        ms.writeInt(ownerId);
        ms.writeBoolean(flag);
    }

    @Override
    public void finish(MessageCodec ms) throws IOException {
        super.finish(ms);
        // A result other than 100 still returns an empty list.
        response = new ArrayList<UGCAlbum>();
        if(result == 100) {
            int len = ms.readInt();
            for(int i = 0; i < len; i++) {
                UGCAlbum s = new UGCAlbum();
                s.readFrom(ms);
                response.add(s);
            }
            // The cache is updated only on result 100, with the same list object that the listener
            // receives as response; failed replies leave the cached albums unchanged.
            ContentCache.getInstance().setAlbums(ownerId, flag, response);
        }
    }
}
