/*
 * Sends a single activity id under state 15208. Nothing is read from the reply body, so the
 * listener gets a null response along with the result code and any error message from BaseRequest.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.quatscha.entities.ActivityEvent;
import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

public class ActivityRequest extends BaseRequest<ActivityEvent>
{
    private int activityId;

    public ActivityRequest(int activityId, ResponseListener callback, Object arg0)
    {
        super(callback, arg0);

        state = 15208;

        this.activityId = activityId;
    }

    public void execute(MessageCodec codec) throws IOException
    {
        super.execute(codec);

        codec.writeInt(activityId);
    }

    public void finish(MessageCodec codec) throws IOException
    {
        super.finish(codec);

        if (result == 100)
        {
        }
    }
}
