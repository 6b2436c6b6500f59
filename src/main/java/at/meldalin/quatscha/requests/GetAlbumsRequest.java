package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.entities.UserAttributeOption;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads a list of UserAttributeOption entries
 */
public class GetAlbumsRequest extends BaseRequest<ArrayList<UserAttributeOption>> {

    private int serverId;


    public GetAlbumsRequest(ResponseListener listener, Object in) {
        super(listener, in);
        this.state = 15206;
        // The server id comes from the current server at construction, and is -1 without one. It is
        // not sent, only handed to each UserAttributeOption.
        if (SessionManager.getInstance().getServer() != null) {
            this.serverId = SessionManager.getInstance().getServer().getServerId();
        } else {
            this.serverId = -1;
        }
    }

    @Override
    public void execute(MessageCodec codec) throws IOException {
        // No fields are written beyond the base request.
        super.execute(codec);
    }

    public int getServerId() { return this.serverId; }

    @Override
    public void finish(MessageCodec replyCodec) throws IOException {
        super.finish(replyCodec);

        if (this.result == 100) {

            int count = replyCodec.readInt();

            this.response = new ArrayList<>(count);

            for (int i = 0; i < count; i++) {
                this.response.add(new UserAttributeOption(replyCodec, this.serverId));
            }

        }

    }

}
