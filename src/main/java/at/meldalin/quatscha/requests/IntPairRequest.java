/*
 * Sends two ints, first then second, after the base fields, and leaves reading the reply to the
 * base finish.
 */
package at.meldalin.quatscha.requests;

import java.io.IOException;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;

public class IntPairRequest extends BaseRequest<Object>
{
	private int first;
    private int second;

	public IntPairRequest(int first, int second, ResponseListener connection, Object tag)
	{
		super(connection, tag);
		this.state = 0x3B5A;

		this.first = first;
		this.second = second;
	}

	@Override
	public void execute(MessageCodec codec) throws IOException
	{
		super.execute(codec);
		codec.writeInt(this.first);
        codec.writeInt(this.second);
	}
}
