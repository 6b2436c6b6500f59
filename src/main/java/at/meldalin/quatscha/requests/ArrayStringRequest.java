/*
 * Sends a length-prefixed int array and then a UTF-8 note. The reply has no payload of its own, so
 * finish only runs the base error handling.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

public class ArrayStringRequest extends BaseRequest<Void>
{
    public int[] numbers;
    public String note;

    public ArrayStringRequest(int[] numbers, String note, ResponseListener callback, Object arg0)
    {
        super(callback, arg0);

        this.numbers = numbers;
        this.note = note;

        state = 15173;
    }

    public void execute(MessageCodec codec) throws IOException
    {
        super.execute(codec);

        // The count comes first, then the elements: {4, 9} goes out as 2, 4, 9, followed by the
        // note.
        codec.writeInt(numbers.length);

        for (int i : numbers)
            codec.writeInt(i);

        codec.writeUtf8String(note);
    }

    public void finish(MessageCodec codec) throws IOException
    {
        super.finish(codec);
    }
}
