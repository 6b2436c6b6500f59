/*
 * Requests one page of home items by offset and limit. When the result code is 100 it reads a
 * count followed by that many items, each parsed by the HomeResponseData constructor from the
 * codec.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;
import at.meldalin.quatscha.response.HomeResponseData;

import java.io.IOException;
import java.util.ArrayList;

public class PagedListRequest extends BaseRequest<ArrayList<HomeResponseData>>
{	
	private int offset;
	private int limit;
	
	public PagedListRequest(int offset, int limit, ResponseListener connection, Object tag)
	{
		super(connection, tag);
		this.state = 0x3B39;
		this.offset = offset;
		this.limit = limit;
	}

	@Override
	public void execute(MessageCodec codec) throws IOException
	{
		super.execute(codec);
		// Offset goes before limit; for example, offset 20 and limit 10 write 20 then 10.
		codec.writeInt(offset);
		codec.writeInt(limit);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void finish(MessageCodec codec) throws IOException
	{
		super.finish(codec);
		if (this.result == 100)
		{
			// With any other result this method does not set the response.
			int count = codec.readInt();
			this.response = new ArrayList<HomeResponseData>(count);
			
			for (int i = 0; i < count; i++)
			{
				((ArrayList<HomeResponseData>)this.response).add(new HomeResponseData(codec));
			}
		}
		if (this.response == null)
		{
			this.response = null;
		}
	}
}
