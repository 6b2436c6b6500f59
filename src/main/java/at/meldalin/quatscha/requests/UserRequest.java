/*
 * Fetches one user. execute sends userId and the flag, and on result 100 finish builds a User from
 * the rest of the reply.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

public class UserRequest extends BaseRequest<User> {

    private int userId;
    private boolean flag;
    private String name;

    public UserRequest(int userId, boolean complete, ResponseListener listener, Object arg) {
        super(listener, arg);
        this.state = 0x3b3c;
        this.userId = userId;
        this.flag = complete;
        this.name = null;
    }

    @Override
    public void execute(MessageCodec ms) throws IOException {
        super.execute(ms);
        ms.writeInt(userId);
        ms.writeBoolean(flag);
    }

    @Override
    public void finish(MessageCodec ms) throws IOException {
        super.finish(ms);
        if(result == 100) {
            // Only result 100 assigns response; otherwise response is left as the base class has
            // it.
            response = new User(15014, ms);
            if(SessionManager.getInstance().getServer() != null) {
            }
        }
    }
}
