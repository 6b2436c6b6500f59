/*
 * Sends a count-prefixed list of Integer ids under state 15142, and when the result is 100 reads
 * one int from the reply into the public result6 field.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;
import at.meldalin.quatscha.response.MessageSyncResponse;

import java.io.IOException;
import java.util.ArrayList;

public class IntListQueryRequest extends BaseRequest<MessageSyncResponse>
{
	/**
	 * Stays 0 unless finish saw result 100.
	 */
	public int result6;
	public ArrayList<Integer> ids;
	
	public IntListQueryRequest(ArrayList<Integer> ids, ResponseListener listener, Object callback)
	{
		super(listener, callback);
		this.ids = ids;
		state = 15142;
	}
	@Override
	public void execute(MessageCodec codec) throws IOException
	{
		super.execute(codec);
		codec.writeInt(ids.size());
		for (Integer id : ids)
		{
			// Each Integer is unboxed, so a null element throws NullPointerException.
			codec.writeInt(id);
		}
	}
	@Override
	public void finish(MessageCodec codec) throws IOException
	{
		super.finish(codec);
		if (result == 100)
		{
			result6 = codec.readInt();
		}
	}
}
