/*
 * Sends the device id hash and the installation id. When the result code is 100 it reads a name,
 * level, rank and timestamp into public fields for the caller.
 */
package at.meldalin.quatscha.requests;

import java.io.IOException;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.net.ResponseListener;
import at.meldalin.quatscha.response.MessageSyncResponse;

public class SessionInfoRequest extends BaseRequest<MessageSyncResponse>{

    public String name;
    public int level;
    public int rank;
    public long timestamp;

    public SessionInfoRequest(ResponseListener responseListener, Object tag) {
        super(responseListener, tag);
        this.state = 15192;
    }

    @Override
    public void execute(MessageCodec codec) throws IOException
    {
        super.execute(codec);
        // deviceIdHash must be non-null here, since its length is read directly.
        codec.setPending(AppConfig.deviceIdHash, 0, AppConfig.deviceIdHash.length);
        codec.writeUtf8String(AppConfig.getInstallationId());
    }

	@Override
	public void finish(MessageCodec codec) throws IOException
	{
		super.finish(codec);
		// On any other result the four fields keep their defaults: null, 0, 0 and 0.
		if (this.result == 100) {
            this.name = codec.readUtf8String();
            this.level = codec.readInt();
            this.rank = codec.readInt();
            this.timestamp = codec.readLong();
        }
	}	
}
