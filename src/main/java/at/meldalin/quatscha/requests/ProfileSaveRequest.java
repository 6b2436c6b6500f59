/*
 * Saves or fetches notification and privacy settings under state 15196. execute writes a leading
 * boolean: false followed by every settings field when a profile is given, or true alone when it
 * is null. finish always reads a complete UserSettings from the reply and records whether the
 * request carried no profile.
 */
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
		// Both inherited flags are set explicitly for this request.
		enabled = true;
		active = false;
		this.profile = profile;
	}

	@Override
	public void execute(MessageCodec codec) throws IOException
	{
		super.execute(codec);
		
		if (profile != null)
		{
			// A leading false means a settings block follows; with a null profile only true is
			// written.
			codec.writeBoolean(false);
			codec.writeInt(profile.imageMessageMode);
			codec.writeBoolean(profile.onlineMessages);
			
			codec.writeInt(profile.blockMode);
			
			codec.writeBoolean(profile.pmFakeFilter);
			codec.writeBoolean(profile.pmSearchFilter);
			// Both flag sets go out as longs, which finish reads back with readLong.
			codec.writeLong(profile.mobileFlags);
			codec.writeLong(profile.emailFlags);
			
			// Eight frequency ints follow, mobile first and then email, each in the order message,
			// picture, user, activity.
			codec.writeInt(profile.mobileMessageFrequency);
			codec.writeInt(profile.mobilePictureFrequency);
			codec.writeInt(profile.mobileUserFrequency);
			codec.writeInt(profile.mobileActivityFrequency);
			codec.writeInt(profile.emailMessageFrequency);
			codec.writeInt(profile.emailPictureFrequency);
			codec.writeInt(profile.emailUserFrequency);
			codec.writeInt(profile.emailActivityFrequency);
			codec.writeInt(profile.mobileSounds);
			codec.writeInt(profile.mobileVibration);
			codec.writeInt(profile.notifyMessageImage);
			codec.writeInt(profile.notifyNewsImage);
			codec.writeBoolean(profile.primarySelected);
			codec.writeBoolean(profile.primarySendAgain);
			// The alternative email sits between the two primary flags and altSelected; moving it
			// would shift every later field.
			codec.writeUtf8String(profile.altEmail);
			codec.writeBoolean(profile.altSelected);
			codec.writeBoolean(profile.altSendAgain);
			
			codec.writeBoolean(profile.statsOptOut);
			codec.writeBoolean(profile.compactMode);
			codec.writeBoolean(profile.invisibleVisitor);
		}
		else
			codec.writeBoolean(true); // empty
	}

	@Override
	public void finish(MessageCodec codec) throws IOException
	{
		super.finish(codec);
		
		// finish does not check result, so the reply must hold the full settings layout for every
		// outcome, or the reads run past its payload.
		response = new UserSettings();
		// These reads mirror the sent order as far as notifyNewsImage; after that the layouts
		// differ.
		response.imageMessageMode = codec.readInt();
		response.onlineMessages = codec.readBoolean();
		
		response.blockMode = codec.readInt();
		response.pmFakeFilter = codec.readBoolean();
		response.pmSearchFilter = codec.readBoolean();
		response.mobileFlags = codec.readLong();
		response.emailFlags = codec.readLong();
		response.mobileMessageFrequency = codec.readInt();
		response.mobilePictureFrequency = codec.readInt();
		response.mobileUserFrequency = codec.readInt();
		response.mobileActivityFrequency = codec.readInt();
		response.emailMessageFrequency = codec.readInt();
		response.emailPictureFrequency = codec.readInt();
		response.emailUserFrequency = codec.readInt();
		response.emailActivityFrequency = codec.readInt();
		response.mobileSounds = codec.readInt();
		response.mobileVibration = codec.readInt();
		response.notifyMessageImage = codec.readInt();
		response.notifyNewsImage = codec.readInt();
		// The reply layout differs from what is sent. It has primaryEmail, primaryValid and
		// altValid where the request has primarySendAgain and altSendAgain, and it has no
		// leading boolean, so the two field lists cannot be shared.
		response.primaryEmail = codec.readUtf8String();
		response.primaryValid = codec.readBoolean();
		response.primarySelected = codec.readBoolean();
		response.altEmail = codec.readUtf8String();
		response.altValid = codec.readBoolean();
		response.altSelected = codec.readBoolean();
		response.statsOptOut = codec.readBoolean();
		response.compactMode = codec.readBoolean();
		response.invisibleVisitor = codec.readBoolean();
		
		// setInitial(true) records that the request carried no profile, and setInitial(false) that
		// it carried one.
		if (profile == null)
			response.setInitial(true);
		else
			response.setInitial(false);
	}
	
}
