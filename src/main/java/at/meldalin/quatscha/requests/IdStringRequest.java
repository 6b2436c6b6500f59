/*
 * Sends an int followed by a UTF-8 name under state 15203. finish adds nothing to the base
 * handling, so listeners see only the result code and any error message, with a null response.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.quatscha.entities.ActivityEvent;
import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

public class IdStringRequest extends BaseRequest<ActivityEvent>
{
    private int count;
    private final String name;

    public IdStringRequest(int count, String name, ResponseListener callback, Object arg0)
    {
        super(callback, arg0);

        state = 15203;
        this.count = count;
        this.name = name;
    }

    public void execute(MessageCodec codec) throws IOException
    {
        super.execute(codec);

        codec.writeInt(count);
        codec.writeUtf8String(name);
    }

    public void finish(MessageCodec codec) throws IOException
    {
        super.finish(codec);
    }
}
