/*
 * Sends a single user id under its state code. There is no finish override, so reading the reply
 * is left to BaseRequest, and nothing here sets response.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;
import at.meldalin.quatscha.response.MessageSyncResponse;

import java.io.IOException;

/**
 * Sends a user id.
 */
public class GetUserInfoRequest extends BaseRequest<MessageSyncResponse> {
    public int userId;

    public GetUserInfoRequest(int userId, ResponseListener listener, Object in) {
        super(listener, in);

        this.userId = userId;
        this.state = 15162;
    }

    @Override
    public void execute(MessageCodec codec) throws IOException {
        super.execute(codec);

        codec.writeInt(this.userId);
    }


}
