/*
 * Sends three ints and a UTF-8 label under state 15201. It reads no payload, so the ActivityEvent
 * response stays null for listeners.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.quatscha.entities.ActivityEvent;
import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

public class TupleRequest extends BaseRequest<ActivityEvent>
{
    private int firstValue;
    private int secondValue;
    private int thirdValue;
    private String label;

    public TupleRequest(int firstValue,
                        int secondValue,
                        int thirdValue,
                        String label,
                        ResponseListener callback,
                        Object arg0
    )
    {
        super(callback, arg0);

        state = 15201;

        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
        this.label = label;
    }

    public void execute(MessageCodec codec) throws IOException
    {
        super.execute(codec);

        // Values go out in constructor order: (1, 2, 3, "a") is written as 1, 2, 3, then "a".
        codec.writeInt(firstValue);
        codec.writeInt(secondValue);
        codec.writeInt(thirdValue);
        codec.writeUtf8String(label);
    }

    public void finish(MessageCodec codec) throws IOException
    {
        super.finish(codec);

        if (result == 100)
        {
        }
    }
}
