/*
 * Appends device details to what CheckMsisdnRequest writes and changes the state to 15133. The
 * write order below is the wire order.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

public class DeviceInfoRequest extends CheckMsisdnRequest
{
    public DeviceInfoRequest(ResponseListener callback, Object arg0)
    {
        super(callback, arg0);

        state = 15133;
    }

    public void execute(MessageCodec codec) throws IOException
    {
        super.execute(codec);

        // The device id hash is passed through setPending with its full length. After it come the
        // installation id, both operators as Latin-1, and the region code.
        codec.setPending(AppConfig.deviceIdHash, 0, AppConfig.deviceIdHash.length);
        codec.writeUtf8String(AppConfig.getInstallationId());
        codec.writeLatin1String(AppConfig.simOperator);
        codec.writeLatin1String(AppConfig.networkOperator);
        codec.writeUtf8String(AppConfig.regionCode);
    }
}
