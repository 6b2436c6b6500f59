/*
 * Sends one id followed by a counted list of ids: the id, then the array length, then each
 * element, so an empty array sends the id and 0.
 */
package at.meldalin.quatscha.requests;

import java.io.IOException;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;

public class IdListSendRequest extends BaseRequest<Object>
{
	private int id;
	private int[] ids;

	public IdListSendRequest(int id, int[] ids, ResponseListener connection, Object tag)
	{
		super(connection, tag);
		this.state = 0x3B56;

		this.id = id;
		this.ids = ids;
	}

	@Override
	public void execute(MessageCodec codec) throws IOException
	{
		super.execute(codec);
		codec.writeInt(this.id);
        codec.writeInt(this.ids.length);

		for (int chatId : this.ids)
		{
			codec.writeInt(chatId);
		}
	}
}
