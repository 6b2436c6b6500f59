/*
 * Under state 15158, writes the size of ids and then each id, and for result 100 stores the single
 * int in the reply into result5.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;
import at.meldalin.quatscha.response.MessageSyncResponse;

import java.io.IOException;
import java.util.ArrayList;

public class IntListRequest extends BaseRequest<MessageSyncResponse>
{
	/**
	 * Remains 0 when the result is anything other than 100.
	 */
	public int result5;
	public ArrayList<Integer> ids;
	
	public IntListRequest(ArrayList<Integer> ids, ResponseListener listener, Object callback)
	{
		super(listener, callback);
		this.ids = ids;
		state = 15158;
	}
	
	@Override
	public void execute(MessageCodec codec) throws IOException
	{
		super.execute(codec);
		
		codec.writeInt(ids.size());
		// Each element is unboxed to an int, so a null entry throws NullPointerException.
		for (Integer id : ids)
			codec.writeInt(id);
	}
	
	@Override
	public void finish(MessageCodec codec) throws IOException
	{
		super.finish(codec);
		if (result == 100)
		{
			result5 = codec.readInt();
		}
	}
}
