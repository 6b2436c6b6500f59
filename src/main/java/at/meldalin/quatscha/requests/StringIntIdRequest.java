/*
 * Sends a UTF-8 string and then an int under state 15023, reads an int back for results 100, 125
 * or 126, and on completion selects that room in BackgroundLoader, or clears the selection when
 * the int is -1.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.common.BackgroundLoader;
import at.meldalin.quatscha.entities.RoomInfo;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

public class StringIntIdRequest extends BaseRequest<Integer>
{
	public StringIntIdRequest(String text, int number, ResponseListener listener, Object callback)
	{
		super(listener, callback);
		this.text = text;
		this.number = number;
		state = 15023;
	}
	private String text;
	int number;
	@Override
	public void execute(MessageCodec codec) throws IOException
	{
		super.execute(codec);
		codec.writeUtf8String(text);
		codec.writeInt(number);
	}
	@Override
	public void finish(MessageCodec codec) throws IOException
	{
		super.finish(codec);
		if (result == 100 || result == 125 || result == 126)
			response = codec.readInt();
	}
	@Override
	public void complete()
	{
		// A null response leaves the current selection unchanged.
		if (response != null)
		{
			int roomId = response.intValue();
			if (roomId != -1)
			{
				RoomInfo info = BackgroundLoader.getInstance().getEntity(response.intValue());
				// An id unknown to BackgroundLoader is still selected, wrapped in a new RoomInfo
				// that carries only that id.
				if (info == null)
					info = new RoomInfo(roomId);
				BackgroundLoader.getInstance().setSelectedEntity(info);
			}
			else
			{
				BackgroundLoader.getInstance().setSelectedEntity(null);
			}
		}
		// The base complete runs only after the selection has been updated.
		super.complete();
	}
}
