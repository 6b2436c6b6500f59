/*
 * Sends the installation id and then the caller's text, both UTF-8, under state 15143.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

public class StringRequest2 extends BaseRequest<Object>
{
	public StringRequest2(String text, ResponseListener listener, Object callback)
	{
		super(listener, callback);
		state = 15143;
		this.text = text;
	}
	private String text;
	
	@Override
	public void execute(MessageCodec codec) throws IOException
	{
		super.execute(codec);
		// The installation id is read from AppConfig when execute runs, not when the request is
		// built.
		codec.writeUtf8String(AppConfig.getInstallationId());
		codec.writeUtf8String(text);
	}
}
