/*
 * Sends a request with no body and handles the reply only through the base finish.
 */
package at.meldalin.quatscha.requests;

import java.io.IOException;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;

public class PingRequest extends BaseRequest<Void> {

    public PingRequest(ResponseListener listener, Object tag)
	{
	    super(listener, tag);
        this.state = 15107;
    }
	
	@Override
	public void finish(MessageCodec codec) throws IOException
	{
		super.finish(codec);
	}
}
