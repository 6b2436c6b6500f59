/*
 * Sends a count-prefixed array of UTF-8 names under state 15210, with no listener or callback and
 * enabled set to false; {"a", "b"} goes out as 2, "a", "b".
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.entities.ActivityEvent;

import java.io.IOException;

public class StringArrayRequest extends BaseRequest<ActivityEvent>
{
	private final String[] names;
	public StringArrayRequest(String[] names)
	{
		super(null, null);
		state = 15210;
		enabled = false;
		this.names = names;
	}
	
	@Override
	public void execute(MessageCodec codec) throws IOException
	{
		super.execute(codec);
		codec.writeInt(names.length);
		for (String name : names)
		{
			codec.writeUtf8String(name);
		}
	}
}
