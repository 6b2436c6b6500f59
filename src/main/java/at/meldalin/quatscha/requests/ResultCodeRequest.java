/*
 * Reads one int code from the reply and then hands over to BaseRequest.finish. It writes no
 * request fields of its own.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

public class ResultCodeRequest extends BaseRequest<Void>
{
    public int code;

    /**
     * Creates a new ResultCodeRequest with an attached callback.
     *
     * @param callback
     * @param arg0
     */
    public ResultCodeRequest(ResponseListener callback, Object arg0)
    {
        super(callback, arg0);

        state = 15103;

    }

    @Override
    public void finish(MessageCodec codec) throws IOException
    {
        // Read first, so any error string the base class reads is taken from after this int.
        code = codec.readInt();

        super.finish(codec);
    }

}
