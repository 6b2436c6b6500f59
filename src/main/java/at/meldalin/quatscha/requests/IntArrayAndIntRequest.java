/*
 * Writes a length-prefixed int array and then a type int under state 15174, the reverse of
 * IntAndIntArrayRequest's order.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

public class IntArrayAndIntRequest extends BaseRequest<Void>
{
	public int[] values;
	private int type;

	public IntArrayAndIntRequest(int[] values, int type, ResponseListener listener, Object callback)
	{
		super(listener, callback);
		this.values = values;
		this.type = type;
		state = 15174;
	}

	@Override
	public void execute(MessageCodec codec) throws IOException
	{
		super.execute(codec);
		codec.writeInt(values.length);
		for (int id : values)
			codec.writeInt(id);	
		// The type trails the elements, so values {4, 9} with type 1 go out as 2, 4, 9, 1.
		codec.writeInt(type);
	}
}
