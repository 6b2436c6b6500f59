/*
 * Sends a type, a label and a level under state 15171, and reads nothing beyond the base error
 * handling.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

public class ReportRequest extends BaseRequest<Void>
{
    private int type;
    private int level;
    private String label;

    public ReportRequest(int type,
                         String label,
                         int level,
                         ResponseListener callback,
                         Object arg0)
    {
        super(callback, arg0);

        state = 15171;

        this.type = type;
        this.label = label;
        this.level = level;
    }

    public void execute(MessageCodec codec) throws IOException
    {
        super.execute(codec);

        // The wire order is type, label, level, which follows the constructor's parameter order
        // rather than the order the fields are declared in.
        codec.writeInt(type);
        codec.writeUtf8String(label);
        codec.writeInt(level);
    }

    public void finish(MessageCodec codec) throws IOException
    {
        super.finish(codec);
    }
}
