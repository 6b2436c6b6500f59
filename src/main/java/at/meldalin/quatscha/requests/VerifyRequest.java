/*
 * Sends a user id and a password under state 15012, and turns the result code into a Boolean
 * response.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

public class VerifyRequest extends BaseRequest<Boolean>
{
    private int userId;
    private String password;

    public VerifyRequest(int userId, String password, ResponseListener callback, Object arg0)
    {
        super(callback, arg0);

        state = 15012;

        this.userId = userId;
        this.password = password;
    }

    public void execute(MessageCodec codec) throws IOException
    {
        super.execute(codec);

        codec.writeInt(userId);
        codec.writeUtf8String(password);
    }

    public void finish(MessageCodec codec) throws IOException
    {
        super.finish(codec);

        // The response is true only for result 100 and false for any other code, so listeners
        // never receive null here.
        if (result == 100)
        {
            response = true;
        }
        else
            response = false;
    }
}
