/*
 * Sends an int number, then a count-prefixed id list, under state 15121, and for result 100 reads
 * two ints into resultA and resultB.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;
import at.meldalin.quatscha.response.MessageSyncResponse;

import java.io.IOException;
import java.util.ArrayList;

public class IntListWithIdRequest extends BaseRequest<MessageSyncResponse>
{
	public int resultA;
	public int resultB;
	private ArrayList<Integer> ids;
	public int number;
	
	public IntListWithIdRequest(ArrayList<Integer> ids, int number, ResponseListener listener, Object callback)
	{
		super(listener, callback);
		this.ids = ids;
		this.number = number;
		state = 15121;
	}
	
	@Override
	public void execute(MessageCodec codec) throws IOException
	{
		super.execute(codec);
		codec.writeInt(number);
		codec.writeInt(ids.size());
		for (Integer id : ids)
			codec.writeInt(id);
		// ids is cleared once written, so execute works only once; a second call throws
		// NullPointerException at ids.size().
		ids = null;
	}
	
	@Override
	public void finish(MessageCodec codec) throws IOException
	{
		super.finish(codec);
		if (result == 100)
		{
			// Read in this order, resultA and then resultB; both stay 0 unless result is 100.
			resultA = codec.readInt();
			resultB = codec.readInt();
		}
	}
}
