/*
 * Sends a kind and value pair and turns the result code into a Boolean response.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

/**
 * Checks a status; the response tells whether the server accepted it.
 */
public class CheckStatusRequest extends BaseRequest<Boolean> {

    public int value;
    public int kind;

    public CheckStatusRequest(int kind, int value, ResponseListener listener, Object in) {
        super(listener, in);

        this.state = 15011;
        // The fields are assigned in a different order than the constructor parameters, but
        // execute writes kind before value.
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void execute(MessageCodec codec) throws IOException {
        super.execute(codec);

        codec.writeInt(this.kind);
        codec.writeInt(this.value);
    }

    @Override
    public void finish(MessageCodec replyCodec) throws IOException {
        super.finish(replyCodec);
        // A result of 100 gives true, and any other code gives false. For example, result 15134
        // gives false. The response is never null after finish.
        if (result == 100) {
            this.response = true;
        } else {
            this.response = false;
        }

    }
}
