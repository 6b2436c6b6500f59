/*
 * Abstract base for MSISDN checks. It leaves the state code and request body to subclasses and
 * parses a UserAuthentification from the reply when the result is 100 or 15134.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.entities.UserAuthentification;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

/**
 * Checks the MSISDN and reads the user authentication.
 */
public abstract class CheckMsisdnRequest extends BaseRequest<UserAuthentification> {

    /**
     * No state code is set here; each subclass sets it.
     */
    public CheckMsisdnRequest(ResponseListener listener, Object in) {
        super(listener, in);
    }

    @Override
    public void finish(MessageCodec replyCodec) throws IOException {
        super.finish(replyCodec);

        AppLog.info("CHECKMSIDN RESPONSE");

        if (result == 100 ||
                result == 15134 // also carries the authentication
                ) {
            // For any other result, response stays null.
            response = new UserAuthentification(replyCodec, true);
        }
    }
}
