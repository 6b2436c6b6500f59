/*
 * Reports device identity under state 15191: the deviceIdHash bytes given to codec.setPending,
 * then the installation id in UTF-8 and the saved GCM registration id in Latin-1.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.ChatCommands;
import at.meldalin.quatscha.net.ResponseListener;
import at.meldalin.quatscha.response.MessageSyncResponse;

import java.io.IOException;

public class ClientInfoRequest extends BaseRequest<MessageSyncResponse>
{
	public ClientInfoRequest(ResponseListener listener, Object callback)
	{
		super(listener, callback);
		state = 15191;
	}
	@Override
	public void execute(MessageCodec codec) throws IOException
	{
		super.execute(codec);
		codec.setPending(AppConfig.deviceIdHash, 0 , AppConfig.deviceIdHash.length);
		codec.writeUtf8String(AppConfig.getInstallationId());
		// The two strings use different encodings, so the receiver must decode UTF-8 and then
		// Latin-1 in this order.
		codec.writeLatin1String(ChatCommands.getSavedGcmRegId());
	}
}
