/*
 * Sends a text and, when the result code is 100, replaces the stored text with the chunk read
 * back, which getText then returns.
 */
package at.meldalin.quatscha.requests;

import java.io.IOException;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.net.ResponseListener;

public class TextUploadRequest extends BaseRequest<String> {

	private String text;
	private boolean compressed;
	
	public TextUploadRequest(String text, boolean compressed, ResponseListener listener, Object tag)
	{
		super(listener, tag);
		this.state = 0x3B24;
		this.text = text;
		this.compressed = compressed;
	}

	@Override
	public void execute(MessageCodec codec) throws IOException
	{
		super.execute(codec);
		codec.writeUtf8String(this.text);

		// The session key is passed only when one exists and the text is not flagged compressed;
		// otherwise an empty key of length 0 is passed.
		if (AppConfig.sessionKey != null && !this.compressed)
		{
            codec.setPending(AppConfig.sessionKey, 0, AppConfig.sessionKey.length);
		}
		else
		{
            codec.setPending(new byte[]{}, 0, 0);
		}
	}
	
	@Override
	public void finish(MessageCodec codec) throws IOException
	{
		super.finish(codec);

        if (this.result == 100) {
            this.text = codec.readUtf8Chunk();
        }
	}
	
	public String getText()
	{
		return this.text;
	}
}
