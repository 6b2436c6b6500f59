/*
 * Sends a count-prefixed array of ids and reads a detailed UserRecord from the reply.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.entities.UserRecord;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

/**
 * Request profile data for a given set of user ids
 * returns a UserRecord
 */
public class GetProfilesRequest extends BaseRequest<UserRecord> {

    // requested user ids
    private int[] userIds;

    /**
     * The array is stored as given and written value by value, so it must be non-null.
     */
    public GetProfilesRequest(int[] propertyIds, ResponseListener listener, Object in) {

        super(listener, in);

        this.state = 15150;

        this.userIds = propertyIds;
    }


    @Override
    public void execute(MessageCodec codec) throws IOException {
        super.execute(codec);
        // For example, [5, 9] is written as 2, 5, 9.
        codec.writeInt(this.userIds.length);
        for (int userId : this.userIds) {
            codec.writeInt(userId);

        }
    }


    @Override
    public void finish(MessageCodec replyCodec) throws IOException {
        super.finish(replyCodec);

        // The record is created before the result check, so response is never null. On any result
        // other than 100 it is an unfilled UserRecord.
        response = new UserRecord();
        if (result == 100) {
            response.readDetailed(replyCodec);
        }

    }

}
