/*
 * Sends three UTF-8 strings, title, body and tag in that order, under state 15102. finish only
 * defers to the base class, so listeners receive the result code and any error text with a null
 * response.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

public class StringsRequest extends BaseRequest<Object>
{
    /**
     * These fields are public and not final, so their values can change until execute writes them.
     */
    public String title;
    public String body;
    public String tag;

    public StringsRequest(String title, String body, String tag, ResponseListener callback, Object arg0)
    {
        super(callback, arg0);

        state = 15102;

        this.title = title;
        this.body = body;
        this.tag = tag;
    }

    public void execute(MessageCodec codec) throws IOException
    {
        super.execute(codec);

        codec.writeUtf8String(title);
        codec.writeUtf8String(body);
        codec.writeUtf8String(tag);
    }

    public void finish(MessageCodec codec) throws IOException
    {
        super.finish(codec);
    }
}
