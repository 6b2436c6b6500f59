/*
 * Sends one activity id and, when the result code is 100, decodes a UserStatus from the reply. The
 * reads in finish are the wire order and must match what the server sends.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.entities.UserStatus;
import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

public class ActivityListRequest2 extends BaseRequest<UserStatus>
{
    private int activityId;

    public ActivityListRequest2(int activityId, ResponseListener callback, Object arg0)
    {
        super(callback, arg0);

        this.activityId = activityId;
        state = 15123;
    }

    public void execute(MessageCodec codec) throws IOException
    {
        super.execute(codec);

        codec.writeInt(activityId);
    }

    public void finish(MessageCodec codec) throws IOException
    {
        super.finish(codec);

        // Fields are read in this order: nickname, two flags, statusFlags, avatar URL, two more
        // flags, then an int. That last int goes into the shared AppConfig.maxAttempts, not into
        // the response.
        if (result == 100)
        {
            response = new UserStatus();
            response.nickname = codec.readUtf8String();

            response.hidden = codec.readBoolean();
            response.banned = codec.readBoolean();

            response.statusFlags = codec.readInt();
            response.avatarUrl = codec.readUtf8String();
            response.verified = codec.readBoolean();
            response.premium = codec.readBoolean();

            AppConfig.maxAttempts = codec.readInt();

            // lastSeen is the local clock in milliseconds at decode time, not a value from the
            // reply.
            response.lastSeen = System.currentTimeMillis();
        }
    }
}
