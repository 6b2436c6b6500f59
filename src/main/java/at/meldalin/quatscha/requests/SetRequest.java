/*
 * Sends a set of ids, each paired with the same group id, and on result 100 reads back a counted
 * list of ints as the response.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

public class SetRequest extends BaseRequest<ArrayList<Integer>>
{
    private int groupId;
    private Set<Integer> ids;

    public SetRequest(int groupId, Set<Integer> ids, ResponseListener callback, Object arg0)
    {
        super(callback, arg0);
        this.groupId = groupId;
        this.ids = ids;

        state = 15109;
    }

    public void execute(MessageCodec codec) throws IOException
    {
        super.execute(codec);
        // One count, then one pair per id: group 5 with ids {1, 2} goes out as 2, 5, 1, 5, 2. Pair
        // order follows the iteration order of the Set passed in.
        codec.writeInt(ids.size());

        for (Integer i : ids)
        {
            codec.writeInt(groupId);
            codec.writeInt(i);
        }
    }

    public void finish(MessageCodec codec) throws IOException
    {
        super.finish(codec);

        // The list is created for every result, so listeners get an empty list rather than null
        // when the result is not 100.
        response = new ArrayList<Integer>();

        if (result == 100)
        {
            int count = codec.readInt();

            for (int i=0; i<count; i++)
            {
                ((ArrayList<Integer>)response).add(codec.readInt());
            }
        }
    }
}
