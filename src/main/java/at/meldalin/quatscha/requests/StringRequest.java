/*
 * Sends one UTF-8 string and, when the result code is 100, reads one string back as the response;
 * the completion adds nothing to the base.
 */
package at.meldalin.quatscha.requests;

import java.io.IOException;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;

public class StringRequest extends BaseRequest<String> {

	private String value;
	
	public StringRequest(String value, ResponseListener connection, Object tag)
	{
		super(connection, tag);
        this.value = value;
		this.state = 0x3B00;
	}
	
	@Override
	public void execute(MessageCodec codec) throws IOException
	{
		super.execute(codec);
        codec.writeUtf8String(this.value);
	}
	
	@Override
	public void finish(MessageCodec codec) throws IOException
	{
		super.finish(codec);
		if (this.result == 100)
		{
			// With other results this class leaves the response unset.
			this.response = codec.readUtf8String();
		}
	}

	@Override
	public void complete()
	{
		super.complete();
	}
}
