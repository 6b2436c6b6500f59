/*
 * Sends the device's identity and environment to start a session. On result 100 it builds a
 * UserAuthentification from the reply, applies the server capabilities and the imprint URL, and
 * marks init as sent in SessionManager. The write order in execute and the read order in finish
 * form the wire format and must stay in step with the server.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.entities.UserAuthentification;
import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;
import java.util.Calendar;

public class InitRequest extends BaseRequest<UserAuthentification>
{
    public InitRequest(ResponseListener callback, Object arg0)
    {
        super(callback, arg0);

        state = 15138;
    }

    public void execute(MessageCodec codec) throws IOException
    {
        super.execute(codec);

        codec.writeUtf8String(AppConfig.getInstallationId());
        // Byte arrays go through setPending with their full length; a null deviceIdHash or
        // accountsHash throws NullPointerException here.
        codec.setPending(AppConfig.deviceIdHash, 0, AppConfig.deviceIdHash.length);
        codec.setPending(AppConfig.accountsHash, 0, AppConfig.accountsHash.length);
        codec.writeLatin1String(AppConfig.simOperator);
        codec.writeLatin1String(AppConfig.networkOperator);
        codec.writeUtf8String(Calendar.getInstance().getTimeZone().getID());

        // With no session key an empty array is still sent, so simCountry and the fields after it
        // keep their position.
        if (AppConfig.sessionKey != null)
            codec.setPending(AppConfig.sessionKey, 0, AppConfig.sessionKey.length);
        else
            codec.setPending(new byte[0], 0, 0);

        codec.writeUtf8String(AppConfig.simCountry);
        codec.writeBoolean(AppConfig.readPhoneStateDenied);
        codec.writeBoolean(AppConfig.accountsPermissionDenied);

        codec.writeInt(AppConfig.securityFlags);
        codec.writeUtf8String(AppConfig.regionCode);
    }

    public void finish(MessageCodec codec) throws IOException
    {
        super.finish(codec);

        AppLog.info("INIT RESPONSE " + SessionManager.getInstance().getServer());

        if (result == 100)
        {
            // The constructor is given the codec, and the reads below continue from wherever it
            // leaves the stream.
            response = new UserAuthentification(codec);

            int capabilities = codec.readInt();

            // Capabilities are always read so the stream stays aligned; when there is no server
            // object they are simply not applied.
            if (SessionManager.getInstance().getServer() != null)
                SessionManager.getInstance().getServer().setOptions(capabilities);

            AppConfig.imprintUrl = codec.readUtf8String();

            // The value may be missing, so read errors are ignored
            try
            {
                ((UserAuthentification)response).hasExtraFlag = codec.readBoolean();


                // extraName is read only when the flag is true; a failed read of either value
                // leaves the defaults in place.
                if (((UserAuthentification)response).hasExtraFlag)
                    ((UserAuthentification)response).extraName = codec.readUtf8String();
            }
            catch (Exception e)
            {
                // Do nothing
            }

            AppLog.info("AUTHTYPE " + response.getAuthentificationType() + ", Capabilities=" + capabilities);

            // Set only on result 100; other results leave initSent unchanged.
            SessionManager.getInstance().setInitSent(true);
        }
    }
}
