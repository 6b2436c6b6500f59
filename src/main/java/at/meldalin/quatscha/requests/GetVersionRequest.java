/*
 * Asks for the server version and, on result 100, reads the version and build strings into public
 * fields.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

/**
 * Get the current Version from the Server
 */
public class GetVersionRequest extends BaseRequest<Object> {

    /**
     * Both fields start empty, so readers get "" rather than null when the result is not 100.
     */
    public String version = "";
    public String build = "";


    public GetVersionRequest(ResponseListener listener, Object in) {
        super(listener, in);
        this.state = 15125;
    }

    @Override
    public void finish(MessageCodec replyCodec) throws IOException {
        super.finish(replyCodec);

        if (result == 100) {
            version = replyCodec.readUtf8String();
            build = replyCodec.readUtf8String();
        }

    }

    @Override
    public void complete() {
        // This override only delegates to the base complete.
        super.complete();
    }

}
