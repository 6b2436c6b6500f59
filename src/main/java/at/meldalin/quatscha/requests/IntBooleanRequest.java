/*
 * Sends an int and then a boolean under state 15160, with no reply parsing beyond the base class.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

public class IntBooleanRequest extends BaseRequest<Object>
{
	public IntBooleanRequest(int number, boolean b, ResponseListener listener, Object callback)
	{
		super(listener, callback);
		state = 15160;
		this.number = number;
		this.flag = b;
	}
	private int number;
	private boolean flag;
	@Override
	public void execute(MessageCodec codec) throws IOException
	{
		super.execute(codec);
		// The receiver reads the int before the boolean, so these two writes cannot be swapped.
		codec.writeInt(number);
		codec.writeBoolean(flag);
	}
}
