/*
 * Sends one token and, on result 100, reads one int into the public result7 field rather than into
 * response.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

public class CountRequest extends BaseRequest
{
    private int token;
    public int result7;

    public CountRequest(int token, ResponseListener callback, Object arg0)
    {
        super(callback, arg0);

        state = 15200;

        this.token = token;
    }

    public void execute(MessageCodec codec) throws IOException
    {
        super.execute(codec);

        codec.writeInt(token);
    }

    public void finish(MessageCodec codec) throws IOException
    {
        super.finish(codec);

        if (result == 100)
        {
            // Callers must read result7 from the request object; it stays 0 for any result other
            // than 100.
            result7 = codec.readInt();
        }
    }
}
