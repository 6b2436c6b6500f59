/*
 * Sends an int and then a UTF-8 string under state 15151, with no reply parsing beyond the base
 * class.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

public class StringIntRequest extends BaseRequest<Integer>
{
	public StringIntRequest(String text, int number, ResponseListener listener, Object callback)
	{
		super(listener, callback);
		this.text = text;
		this.number = number;
		state = 15151;
	}
	private String text;
	int number;
	@Override
	public void execute(MessageCodec codec) throws IOException
	{
		super.execute(codec);
		// The number goes first on the wire, the reverse of both the constructor's argument order
		// and StringIntIdRequest's layout.
		codec.writeInt(number);
		codec.writeUtf8String(text);
	}
}
