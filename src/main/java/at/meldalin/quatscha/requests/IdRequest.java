/*
 * Sends one int id under state 15180; it has no listener or callback, and the inherited enabled
 * flag is set to false.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;

import java.io.IOException;

public class IdRequest extends BaseRequest<Void>
{
	public IdRequest(int id)
	{
		super(null,null);
		enabled = false;
		this.id = id;
		state = 15180;
	}
	private int id;
	
	@Override
	public void execute(MessageCodec codec) throws IOException
	{
		super.execute(codec);
		codec.writeInt(id);
	}
}
