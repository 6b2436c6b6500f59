/*
 * Sends a request id followed by a length-prefixed list of ints. It reads no payload back, so
 * listeners receive only the result and any error text.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.quatscha.entities.ActivityEvent;
import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

public class ArrayRequest extends BaseRequest<ActivityEvent>
{
    private int[] values;
    private int requestId;

    public ArrayRequest(int requestId, int[] values, ResponseListener callback, Object arg0)
    {
        super(callback, arg0);

        state = 15202;

        this.requestId = requestId;
        this.values = values;
    }

    public void execute(MessageCodec codec) throws IOException
    {
        super.execute(codec);

        codec.writeInt(requestId);
        // The count goes first so the reader knows how many ints follow. An empty array sends just
        // 0, and a null array throws NullPointerException once requestId has been written.
        codec.writeInt(values.length);

        for (int i=0; i<values.length; i++)
            codec.writeInt(values[i]);
    }

    public void finish(MessageCodec codec) throws IOException
    {
        super.finish(codec);

        if (result == 100)
        {
        }
    }
}
