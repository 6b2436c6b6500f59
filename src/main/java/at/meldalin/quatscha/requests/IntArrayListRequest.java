/*
 * Sends a slot number and a length-prefixed int array under state 15155. Without a finish override
 * the listener gets a null response.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

public class IntArrayListRequest extends BaseRequest<Object>
{
    private int slot;
    private int[] items;

    public IntArrayListRequest(int slot, int[] items, ResponseListener callback, Object arg0)
    {
        super(callback, arg0);

        state = 15155;

        this.slot = slot;
        this.items = items;
    }

    public void execute(MessageCodec codec) throws IOException
    {
        super.execute(codec);

        codec.writeInt(slot);
        // Example: slot 3 with items {7, 8} goes out as 3, 2, 7, 8.
        codec.writeInt(items.length);

        for (int i : items)
            codec.writeInt(i);
    }
}
