/*
 * Sends the installation id, email, last name, newsletter choice, session key and region under
 * state 15136. On result 137 the byte array from the reply becomes the response, and the server
 * users that follow are passed to ChatCommands.readServerUsers.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.ChatCommands;
import at.meldalin.quatscha.entities.RegistrationData;
import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

public class RegistrationRequest extends BaseRequest<byte[]>
{
    private RegistrationData data;

    public RegistrationRequest(RegistrationData data, ResponseListener callback, Object arg0)
    {
        super(callback, arg0);

        state = 15136;

        this.data = data;
    }

    public void execute(MessageCodec codec) throws IOException
    {
        super.execute(codec);

        codec.writeUtf8String(AppConfig.getInstallationId());
        codec.writeUtf8String(data.email);
        codec.writeUtf8String(data.lastName);
        codec.writeBoolean(data.newsletter);

        if (AppConfig.sessionKey != null)
            codec.setPending(AppConfig.sessionKey, 0, AppConfig.sessionKey.length);
        else
            codec.setPending(new byte[0], 0, 0);

        codec.writeUtf8String(AppConfig.regionCode);
    }

    public void finish(MessageCodec codec) throws IOException
    {
        // The payload is read before super.finish. Code 137 is not in the base list, so
        // BaseRequest then tries to read an error string after the server users, and a failed read
        // there is only logged.
        if (result == 137)
        {
            response = codec.readBytes();

            ChatCommands.readServerUsers(codec);
        }

        super.finish(codec);
    }
}
