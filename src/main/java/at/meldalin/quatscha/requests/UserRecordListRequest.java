/*
 * Fetches a list of user records for ownerId and kind. Each record in the reply is preceded by a
 * marker that selects the basic or the detailed form. A trailing int is kept in nextCursor.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.entities.UserRecord;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;
import java.util.ArrayList;

public class UserRecordListRequest extends BaseRequest<ArrayList<UserRecord>> {

    public int ownerId;
    public int kind;
    public int nextCursor;

    public UserRecordListRequest(int ownerId, int kind, ResponseListener listener, Object arg) {
        super(listener, arg);
        this.ownerId = ownerId;
        this.kind = kind;
        this.state = 0x3b30;
    }

    @Override
    public void execute(MessageCodec ms) throws IOException {
        super.execute(ms);
        ms.writeInt(ownerId);
        ms.writeInt(kind);
    }

    @Override
    public void finish(MessageCodec ms) throws IOException {
        super.finish(ms);
        if(result == 100) {
            int len = ms.readInt();
            // The list capacity comes from the count, and the records are added in stream order.
            response = new ArrayList<UserRecord>(len);
            for(int i = 0; i < len; i++) {
                UserRecord user = new UserRecord();
                // A marker of 0 reads the basic form and 1 the detailed form. With any other
                // marker, the UserRecord is still added with nothing read for it.
                int detail = ms.readInt();
                if(detail == 0) {
                    user.readBasic(ms);
                } else if(detail == 1) {
                    user.readDetailed(ms);
                }
                response.add(user);
            }
            // nextCursor is read after the last record, so its position depends on every record
            // above having been read fully.
            nextCursor = ms.readInt();
        } else {
            // A result other than 100 gives an empty list, and nextCursor keeps its previous value
            // (0 on a new request).
            response = new ArrayList<UserRecord>(0);
        }
    }

}
