/*
 * Sends a kind, a number and a UTF-8 text under state 15159. Without a finish override the reply
 * gets only the base error handling, and the listener receives a null response.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

public class ConfigRequest extends BaseRequest<Object>
{
    private int kind;
    private int number;
    private String text;

    public ConfigRequest(int kind, int number, String text, ResponseListener callback, Object arg0)
    {
        super(callback, arg0);

        state = 15159;

        this.kind = kind;
        this.number = number;
        this.text = text;
    }

    public void execute(MessageCodec codec) throws IOException
    {
        super.execute(codec);

        codec.writeInt(kind);
        codec.writeInt(number);
        codec.writeUtf8String(text);
    }
}
