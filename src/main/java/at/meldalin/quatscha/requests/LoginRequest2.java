/*
 * Sends identity data after the base fields and passes the reply to ChatCommands.readServerUsers.
 * finish does not check result, so the reply is always handed on.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.ChatCommands;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

public class LoginRequest2 extends BaseRequest<Void> {

    public LoginRequest2(ResponseListener listener, Object arg) {
        super(listener, arg);
        state = 0x3b54;
    }

    @Override
    public void execute(MessageCodec ms) throws IOException {
        super.execute(ms);
        // The whole deviceIdHash array (offset 0, its full length) goes to setPending before the
        // installation id and region code are written.
        ms.setPending(AppConfig.deviceIdHash, 0, AppConfig.deviceIdHash.length);
        ms.writeUtf8String(AppConfig.getInstallationId());
        ms.writeUtf8String(AppConfig.regionCode);
    }

    @Override
    public void finish(MessageCodec ms) throws IOException {
        super.finish(ms);
        // readServerUsers starts reading right after the fields that the base finish consumed.
        ChatCommands.readServerUsers(ms);
    }
}
