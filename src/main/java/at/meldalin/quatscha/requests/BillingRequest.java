/*
 * Reads its own int code first, plus a message when that code is not 100, and then runs the base
 * error handling. After the listener step it signals BillingInfo in a way that depends on the
 * code.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.quatscha.billing.BillingInfo;
import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

/**
 * Reads the billing result code and notifies BillingInfo when complete.
 */
public class BillingRequest extends BaseRequest<Void>
{
    public int code;
    public String message;

    public BillingRequest(ResponseListener callback, Object arg0)
    {
        super(callback, arg0);

        state = 15195;
    }

    @Override
    public void finish(MessageCodec codec) throws IOException
    {
        // Read before super.finish, so these values are taken from the stream ahead of anything
        // the base class reads.
        code = codec.readInt();
        if (code != 100)
        {
            message = codec.readUtf8String();
        }

        super.finish(codec);
    }

    @Override
    public void complete()
    {
        super.complete();

        // A code other than 100 posts the update with true; a code of 100 uses the no-argument
        // form.
        if (code != 100)
            BillingInfo.postUpdate(true);
        else
            BillingInfo.postUpdate();
    }
}
