/*
 * Sends a mode and a boolean under state 15148 with no listener attached.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.quatscha.entities.UserStatus;
import at.meldalin.netio.common.MessageCodec;

import java.io.IOException;

public class FlagRequest extends BaseRequest<UserStatus>
{
    private int mode;
    private boolean enabled6;

    public FlagRequest(int mode, boolean enabled6)
    {
        // Because the callback is null, BaseRequest.complete creates no ResponseEvent, so the
        // outcome of this request reaches no caller.
        super(null, 0);

        enabled = false;

        priority = 100;
        state = 15148;

        this.mode = mode;
        this.enabled6 = enabled6;
    }

    public void execute(MessageCodec codec) throws IOException
    {
        super.execute(codec);

        codec.writeInt(mode);
        codec.writeBoolean(enabled6);
    }
}
