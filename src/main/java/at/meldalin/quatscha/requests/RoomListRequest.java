/*
 * Fetches the room list. finish reads a count and then that many RoomInfo records, in stream
 * order.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.entities.RoomInfo;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;
import java.util.ArrayList;

public class RoomListRequest extends BaseRequest<ArrayList<RoomInfo>> {

    public RoomListRequest(ResponseListener listener, Object arg) {
        super(listener, arg);
        this.state = 0x3b29;
    }

    @Override
    public void finish(MessageCodec ms) throws IOException {
        super.finish(ms);
        // The list exists before the result check, so a result other than 100 gives an empty list,
        // not null.
        response = new ArrayList<RoomInfo>();
        if(result == 100) {
            int len = ms.readInt();
            for(int i = 0; i < len; i++) {
                RoomInfo ri = new RoomInfo();
                // Each RoomInfo is filled from the stream through read.
                ri.read(ms);
                response.add(ri);
            }
        }
    }

}
