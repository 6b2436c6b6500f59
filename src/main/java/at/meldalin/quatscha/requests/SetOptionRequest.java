/*
 * Sends an option number and an on/off flag. No reply data is read.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

/**
 * Set Option Switches
 */
public class SetOptionRequest extends BaseRequest<Void> {

    private int option;
    private boolean enabled;


    public SetOptionRequest(int option, boolean enabled, ResponseListener listener, Object in) {

        super(listener, in);

        this.option = option;
        this.enabled = enabled;

        this.state = 15179;
    }


    @Override
    public void execute(MessageCodec codec) throws IOException {
        super.execute(codec);

        // The option goes first as an int, then the flag as a boolean.
        codec.writeInt(this.option);
        codec.writeBoolean(this.enabled);
    }


    @Override
    public void finish(MessageCodec replyCodec) throws IOException {
        // This override only delegates to the base finish.
        super.finish(replyCodec);

    }

}
