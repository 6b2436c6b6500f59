/*
 * Sends a single int under state 15185 and parses nothing from the reply beyond the base class.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;
import at.meldalin.quatscha.response.MessageSyncResponse;

import java.io.IOException;

public class IntRequest extends BaseRequest<MessageSyncResponse>
{
	public IntRequest(int number, ResponseListener listener, Object callback)
	{
		super(listener, callback);
		this.number = number;
		state = 15185;
	}
	/**
	 * Set only by the constructor and written once by execute.
	 */
	private int number;
	@Override
	public void execute(MessageCodec codec) throws IOException
	{
		super.execute(codec);
		codec.writeInt(number);
	}
}
