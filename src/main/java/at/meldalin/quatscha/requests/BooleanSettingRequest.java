/*
 * Sends one setting id and its on/off value; nothing is read back beyond what the base finish
 * handles.
 */
package at.meldalin.quatscha.requests;

import java.io.IOException;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;

public class BooleanSettingRequest extends BaseRequest<Void>
{	
	private int id;
	private boolean enabled;
	
	public BooleanSettingRequest(int id, boolean enabled, ResponseListener connection, Object tag)
	{
		super(connection, tag);
		this.id = id;
		this.enabled = enabled;
		this.state = 0x3B4A;
	}

	@Override
	public void execute(MessageCodec codec) throws IOException
	{
		super.execute(codec);
		// The id goes first, then the boolean; this order is the message layout.
		codec.writeInt(this.id);
		codec.writeBoolean(this.enabled);
	}
	
	@Override
	public void finish(MessageCodec codec) throws IOException
	{
		super.finish(codec);
	}
}
