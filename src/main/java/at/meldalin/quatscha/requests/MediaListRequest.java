/*
 * Fetches the media list. finish builds one MediaItem per reply item, each tagged with the
 * serverId captured when the request was constructed.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaListRequest extends BaseRequest<List<MediaItem>> {

    private int serverId;

    public MediaListRequest(ResponseListener listener, Object arg) {
        super(listener, arg);
        // serverId is -1 when SessionManager has no server at construction time; a later server
        // change does not affect it.
        if(SessionManager.getInstance().getServer() != null) {
            serverId = SessionManager.getInstance().getServer().getServerId();
        } else {
            serverId = -1;
        }
        this.state = 0x3b40;
    }

    public int getServerId() {
        return serverId;
    }

    @Override
    public void finish(MessageCodec ms) throws IOException {
        super.finish(ms);
        // response is an empty, non-null list for any result other than 100.
        response = new ArrayList<MediaItem>();
        if(result == 100) {
            int len = ms.readInt();
            for(int i = 0; i < len; i++) {
                // Java evaluates arguments left to right, so each item is read as an int, a UTF-8
                // string and then a boolean. Reordering the arguments would change the layout that
                // is read.
                MediaItem e = new MediaItem(serverId, ms.readInt(), ms.readUtf8String(), ms.readBoolean());
                response.add(e);
            }
        }
    }

}
