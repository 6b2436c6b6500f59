/*
 * Uses the same exchange as EntityArrayLegacyRequest but with its own state value, and each record
 * is read in the detailed form. execute appends ownerId; finish reads a count-prefixed array and
 * then a trailing int into count.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.entities.UserRecord;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

public class EntityArrayRequest extends BaseRequest<UserRecord[]> {

    public int ownerId;
    public int count;

    public EntityArrayRequest(int ownerId, ResponseListener listener, Object arg) {
        super(listener, arg);
        this.ownerId = ownerId;
        this.state = 0x3b31;
    }

    @Override
    public void execute(MessageCodec ms) throws IOException {
        super.execute(ms);
        ms.writeInt(ownerId);
    }

    @Override
    public void finish(MessageCodec ms) throws IOException {
        super.finish(ms);
        if(result == 100) {
            // A prefix of 0 yields an empty array; otherwise each slot gets a new UserRecord
            // filled by readDetailed, in stream order.
            response = new UserRecord[ms.readInt()];
            for(int i = 0; i < response.length; i++) {
                response[i] = new UserRecord();
                response[i].readDetailed(ms);
            }
            count = ms.readInt();
        } else {
            // Any result other than 100 still leaves a non-null, empty array as the response.
            response = new UserRecord[0];
        }
    }

}
