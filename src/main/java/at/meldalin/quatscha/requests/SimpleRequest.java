/*
 * Request with state 15122 whose execute only delegates to the base class, so it sends no fields
 * of its own and parses no reply payload.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;
import at.meldalin.quatscha.response.MessageSyncResponse;

import java.io.IOException;

public class SimpleRequest extends BaseRequest<MessageSyncResponse>
{
	public SimpleRequest(ResponseListener listener, Object callback)
	{
		super(listener, callback);
		state = 15122;
	}
	@Override
	public void execute(MessageCodec codec) throws IOException
	{
		super.execute(codec);
	}
	
}
