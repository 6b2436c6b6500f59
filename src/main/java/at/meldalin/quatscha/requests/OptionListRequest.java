/*
 * Fetches the option list. finish builds one OptionItem per reply item from a location id, a name
 * and a short name, tagged with the serverId captured at construction.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.entities.OptionItem;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OptionListRequest extends BaseRequest<List<OptionItem>> {

    private int serverId;

    public OptionListRequest(ResponseListener listener, Object arg) {
        super(listener, arg);
        // serverId falls back to -1 when SessionManager has no server; it is fixed for the life of
        // this request.
        if(SessionManager.getInstance().getServer() != null) {
            serverId = SessionManager.getInstance().getServer().getServerId();
        } else {
            serverId = -1;
        }
        this.state = 0x3ac4;
    }

    public int getServerId() {
        return serverId;
    }

    @Override
    public void finish(MessageCodec ms) throws IOException {
        super.finish(ms);
        // A result other than 100 leaves an empty, non-null list.
        response = new ArrayList<OptionItem>();
        if(result == 100) {
            int len = ms.readInt();
            for(int i = 0; i < len; i++) {
                // The reads are kept as separate statements so their order is explicit: int, then
                // readUtf8String, then readUtf8Chunk.
                int locationId = ms.readInt();
                String name = ms.readUtf8String();
                String shortName = ms.readUtf8Chunk();
                OptionItem e = new OptionItem(serverId, locationId, name, shortName);
                response.add(e);
            }
        }
    }

}
