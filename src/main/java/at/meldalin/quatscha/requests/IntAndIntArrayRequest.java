/*
 * Writes a type int and then a length-prefixed int array under state 15156.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

public class IntAndIntArrayRequest extends BaseRequest<Object>
{
	private int[] values;
	private int type;
	public IntAndIntArrayRequest(int type, int[] values, ResponseListener listener, Object callback)
	{
		super(listener, callback);
		state = 15156;
		this.type = type;
		this.values = values;
	}
	@Override
	public void execute(MessageCodec codec) throws IOException
	{
		super.execute(codec);
		codec.writeInt(type);
		// The count comes before the elements, so type 3 with {4, 9} goes out as 3, 2, 4, 9; a
		// null array throws NullPointerException here.
		codec.writeInt(values.length);
		for (int id : values)
			codec.writeInt(id);
	}
}
