/*
 * Sends the device id hash, installation id, nickname, password, zip code, an int code, the
 * session key and the region. On result 133 or 134 the raw byte reply becomes the response. On 133
 * only, the rest of the stream is also passed to ChatCommands.readServerUsers.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.ChatCommands;
import at.meldalin.quatscha.entities.RegistrationData;
import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

public class RegistrationConfirmRequest extends BaseRequest<byte[]>
{
    private RegistrationData data;

    public RegistrationConfirmRequest(RegistrationData data, ResponseListener callback, Object arg0)
    {
        super(callback, arg0);

        state = 15132;

        this.data = data;
    }

    public void execute(MessageCodec codec) throws IOException
    {
        super.execute(codec);

        codec.setPending(AppConfig.deviceIdHash, 0, AppConfig.deviceIdHash.length);
        codec.writeUtf8String(AppConfig.getInstallationId());
        codec.writeUtf8String(data.nickname);
        codec.writeUtf8String(data.password);
        codec.writeUtf8String(data.zipCode);
        codec.writeInt(data.sexCode);

        // With no session key an empty array is sent, so the region code still follows it in the
        // same position.
        if (AppConfig.sessionKey != null)
            codec.setPending(AppConfig.sessionKey, 0, AppConfig.sessionKey.length);
        else
            codec.setPending(new byte[0], 0, 0);

        codec.writeUtf8String(AppConfig.regionCode);
    }

    public void finish(MessageCodec codec) throws IOException
    {
        // For any other result nothing is read and response stays null.
        if (result == 133 ||
                result == 134)
        {
            response = codec.readBytes();

            if (result == 133)
            {
                ChatCommands.readServerUsers(codec);
            }
        }
    }

    /**
     * Returns data.sexCode, the same int that execute writes after the zip code.
     */
    public int getRegistrationCode()
    {
        return data.sexCode;
    }
}
