/*
 * Fetches the list of labels. finish builds one LabelEntry per reply item, tagged with the
 * serverId captured at construction and with the item's position in the reply.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.entities.LabelEntry;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LabelListRequest extends BaseRequest<List<LabelEntry>> {

    private int serverId;

    public LabelListRequest(ResponseListener listener, Object arg) {
        super(listener, arg);
        // serverId is taken from SessionManager at construction, or -1 when there is no server,
        // and is not re-read when the reply arrives.
        if(SessionManager.getInstance().getServer() != null) {
            serverId = SessionManager.getInstance().getServer().getServerId();
        } else {
            serverId = -1;
        }
        this.state = 0x3b0a;
        this.enabled = true;
    }

    public int getServerId() {
        return serverId;
    }

    @Override
    public void finish(MessageCodec ms) throws IOException {
        super.finish(ms);
        // The list is created before the result check, so it is empty but non-null when the result
        // is not 100.
        response = new ArrayList<LabelEntry>();
        if(result == 100) {
            int len = ms.readInt();
            for(int i = 0; i < len; i++) {
                // Each item is read with readLatin1Chunk and then readUtf8String, in that order; i
                // becomes the entry's index, so entries number 0, 1, 2 in reply order.
                String abbreviation = ms.readLatin1Chunk();
                String name = ms.readUtf8String();
                LabelEntry e = new LabelEntry(serverId, i, abbreviation, name);
                response.add(e);
            }
        }
    }
}
