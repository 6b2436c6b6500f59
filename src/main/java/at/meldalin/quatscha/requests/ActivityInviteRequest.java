/*
 * Sends an invite id and the inviter name, and when the result code is 100 removes the stored
 * "invid" and "inviter" preferences.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.entities.ActivityEvent;

import java.io.IOException;

public class ActivityInviteRequest extends BaseRequest<ActivityEvent> {

	private final String inviteId;
	private final String inviter;
	
	public ActivityInviteRequest(String id, String inviter)
	{
		super(null, null);
		this.state = 0x3B6B;
		this.inviter = inviter;
		this.inviteId = id;
	}

	@Override
	public void execute(MessageCodec codec) throws IOException
	{
		super.execute(codec);
		// The id goes before the inviter, after whatever the base execute writes; this order is
		// part of the message layout.
		codec.writeUtf8String(this.inviteId);
		codec.writeUtf8String(this.inviter);
	}
	
	@Override
	public void complete()
	{
		super.complete();
		// With any result other than 100 both preferences are kept, so they are still there for a
		// later attempt.
		if (this.result == 100)
		{
			AppConfig.removePreference("invid");
			AppConfig.removePreference("inviter");
		}
	}
}
