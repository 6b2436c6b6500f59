package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;
import at.meldalin.quatscha.response.UserSettings;

import java.io.IOException;

public class ProfileSaveRequest extends BaseRequest<UserSettings>
{
	private UserSettings profile;
	
	public ProfileSaveRequest(UserSettings profile, ResponseListener listener, Object callback)
	{
		super(listener, callback);
		state = 15196;
		enabled = true;
		active = false;
		this.profile = profile;
	}

	@Override
	public void execute(MessageCodec codec) throws IOException
	{
		super.execute(codec);
		
		// A leading false marks a full settings block. A lone true sends no settings, and finish
		// then flags the reply as initial.
		if (profile != null)
		{
			codec.writeBoolean(false);
			codec.writeInt(profile.mode);
			codec.writeBoolean(profile.visible);
			
			codec.writeInt(profile.radius);
			
			codec.writeBoolean(profile.showAge);
			codec.writeBoolean(profile.showOnline);
			codec.writeLong(profile.lastChanged);
			codec.writeLong(profile.validUntil);
			
			codec.writeInt(profile.ageFrom);
			codec.writeInt(profile.ageTo);
			codec.writeInt(profile.gender);
			codec.writeInt(profile.region);
			codec.writeInt(profile.messageFilter);
			codec.writeInt(profile.contactFilter);
			codec.writeInt(profile.giftFilter);
			codec.writeInt(profile.visitFilter);
			codec.writeInt(profile.friendFilter);
			codec.writeInt(profile.chatFilter);
			codec.writeInt(profile.soundMode);
			codec.writeInt(profile.vibrateMode);
			codec.writeBoolean(profile.pushEnabled);
			codec.writeBoolean(profile.mailEnabled);
			// The ringtone sits between the two push and mail flags and locationEnabled; moving it
			// would shift every later field.
			codec.writeUtf8String(profile.ringtone);
			codec.writeBoolean(profile.locationEnabled);
			codec.writeBoolean(profile.trackingEnabled);
			
			codec.writeBoolean(profile.adsEnabled);
			codec.writeBoolean(profile.statsEnabled);
			codec.writeBoolean(profile.previewEnabled);
		}
		else
			codec.writeBoolean(true); // empty
	}

	@Override
	public void finish(MessageCodec codec) throws IOException
	{
		// The reply is read no matter what result the base finish produced.
		super.finish(codec);
		
		response = new UserSettings();
		response.mode = codec.readInt();
		response.visible = codec.readBoolean();
		
		response.radius = codec.readInt();
		response.showAge = codec.readBoolean();
		response.showOnline = codec.readBoolean();
		response.lastChanged = codec.readLong();
		response.validUntil = codec.readLong();
		response.ageFrom = codec.readInt();
		response.ageTo = codec.readInt();
		response.gender = codec.readInt();
		response.region = codec.readInt();
		response.messageFilter = codec.readInt();
		response.contactFilter = codec.readInt();
		response.giftFilter = codec.readInt();
		response.visitFilter = codec.readInt();
		response.friendFilter = codec.readInt();
		response.chatFilter = codec.readInt();
		response.soundMode = codec.readInt();
		response.vibrateMode = codec.readInt();
		// The reply layout differs from what is sent. It has language, newsletter and
		// emailVerified where the request has mailEnabled and trackingEnabled, and it has no
		// leading boolean, so the two field lists cannot be shared.
		response.language = codec.readUtf8String();
		response.pushEnabled = codec.readBoolean();
		response.newsletter = codec.readBoolean();
		response.ringtone = codec.readUtf8String();
		response.locationEnabled = codec.readBoolean();
		response.emailVerified = codec.readBoolean();
		response.adsEnabled = codec.readBoolean();
		response.statsEnabled = codec.readBoolean();
		response.previewEnabled = codec.readBoolean();
		
		// initial is true only when the request was sent without a profile.
		if (profile == null)
			response.setInitial(true);
		else
			response.setInitial(false);
	}
	
}
