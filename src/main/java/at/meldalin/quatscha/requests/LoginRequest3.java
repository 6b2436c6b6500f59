/*
 * Logs in to a session. execute writes the saved GCM registration id, the session key or an empty
 * key, the login and ids, referral values from preferences, and the version details. When the
 * result code is 100, finish reads a long fixed sequence of profile fields and server settings
 * into AppConfig, stores the user locally and sets it on the session. Adding or moving any read
 * shifts every field after it.
 */
package at.meldalin.quatscha.requests;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseArray;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.billing.BillingInfo;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.ChatCommands;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.entities.ProfileSections;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.events.EmailValidatedEvent;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;
import java.util.GregorianCalendar;

import at.meldalin.netio.common.MessageCodec;

import de.greenrobot.event.EventBus;

public class LoginRequest3 extends BaseRequest<Void> {

	private String login;
	private int userId;
	private int sessionId;

	public LoginRequest3(String login, int userId, int sessionId, ResponseListener listener, Object tag)
	{
		super(listener, tag); 
		this.state = 0x3B23;
		this.login = login;
		this.userId = userId;
		this.sessionId = sessionId;
	}
	
	@Override
	public void execute(MessageCodec codec) throws IOException
	{
		super.execute(codec);
		// The registration id is written as Latin-1, unlike the UTF-8 strings that follow.
		codec.writeLatin1String(ChatCommands.getSavedGcmRegId());
		if (AppConfig.sessionKey != null)
		{
			codec.setPending(AppConfig.sessionKey, 0, AppConfig.sessionKey.length);
		}
		else
		{
			codec.setPending(new byte[]{}, 0, 0);
		}
		codec.writeUtf8String(this.login);
		codec.writeInt(this.userId);
		codec.writeInt(this.sessionId);
		codec.writeBoolean(AppConfig.hasWearApp2);
		
		// Each preference defaults to an empty string, so a missing value is still written and the
		// number of fields stays fixed.
		SharedPreferences prefs = AppConfig.getPreferences();
		codec.writeUtf8String(prefs.getString("utm_source", ""));
		codec.writeUtf8String(prefs.getString("utm_medium", ""));
		codec.writeUtf8String(prefs.getString("utm_term", ""));
		codec.writeUtf8String(prefs.getString("utm_content", ""));
		codec.writeUtf8String(prefs.getString("utm_campaign", ""));

		codec.writeUtf8String(prefs.getString("s2s1", ""));
		codec.writeUtf8String(prefs.getString("s2s2", ""));
		codec.writeUtf8String(prefs.getString("bid", ""));
		codec.writeInt(AppConfig.versionCode);
		codec.writeBoolean(AppConfig.isBeta);
	}
	
	@Override
	public void finish(MessageCodec codec) throws IOException
	{
		super.finish(codec);
		if (this.result == 100)
		{
			AppConfig.markIrSet();
			// The key is cleared right after a 100 result, so the next login passes an empty key
			// unless one is set again.
			AppConfig.sessionKey = null; // reset session key!
			
			// These profile values come first in the reply but are applied to the User only after
			// the settings below have been read.
			int userId = codec.readInt();
			String nickname = codec.readUtf8String();
			String status = codec.readUtf8Chunk();
			int imageIdSmall = codec.readInt();
			int imageIdLarge = codec.readInt();
			long flags = codec.readLong();
			int level = codec.readInt();
			int sex = codec.readInt();
			int birthYear = codec.readInt();
			int birthMonth = codec.readInt();
			int birthDay = codec.readInt();
			int regionId = codec.readInt();
			String comment = codec.readUtf8String();
			SparseArray<Object> values = ProfileSections.readSearchValues(codec);
			String quote = codec.readUtf8String();
			
			AppConfig.isFirstLaunch = codec.readBoolean();

			// The first-launch source is present only when the flag is true, so every read after
			// this depends on taking the right branch.
			if (AppConfig.isFirstLaunch)
			{
				AppConfig.firstLaunchSource = codec.readUtf8String();
			}
			else
			{
				EventBus.getDefault().post(new EmailValidatedEvent()); // no address waits for its confirmation: the validation screen closes
			}
			
			AppConfig.hasWearApp = codec.readBoolean();
			
            ChatCommands.readServerUsers(codec);
			
			AppConfig.isDebugBuild = codec.readBoolean();
			AppConfig.isTabletLayout = codec.readBoolean();
			
			String gcmSessionId = codec.readUtf8String();
			// An empty GCM session id keeps the previously saved value instead of overwriting it.
			if (!TextUtils.isEmpty(gcmSessionId))
			{
				AppConfig.saveString("gcmsid", gcmSessionId);
			}
			
			AppConfig.countryCodeOverride = codec.readUtf8String();
			AppConfig.privacyUrl = codec.readUtf8String();
			AppConfig.helpUrl = codec.readUtf8String();
			AppConfig.publicKeyDer = codec.readUtf8String();
			AppConfig.apiBaseUrl = codec.readUtf8String();
			AppConfig.launchSource = codec.readUtf8String();
			AppConfig.buildFlavor = codec.readUtf8String();
			// Beta testing is turned on whenever the flavor string is non-empty; an empty string
			// turns it off.
			AppConfig.betaTestEnabled = !TextUtils.isEmpty(AppConfig.buildFlavor);
			AppConfig.deviceLabel = codec.readLatin1Chunk();
			AppConfig.installerStore = codec.readUtf8Chunk();
			AppConfig.connectionType = codec.readInt();
			
			AppConfig.lastClientType = codec.readUtf8String();
			AppConfig.pendingMessageCount = codec.readInt();
			AppConfig.saveString("lk", codec.readUtf8String());
			AppConfig.pendingAction = codec.readLatin1String();
			AppConfig.pendingPayload = codec.readLatin1String();
			AppConfig.salt = codec.readLatin1String();
			AppConfig.maxPhotos = codec.readInt();
			AppConfig.minSeverity = codec.readInt();
			AppConfig.retryLimit = codec.readInt();
			AppConfig.maxTags = codec.readInt();
			AppConfig.fallbackUrl = codec.readUtf8String();
			AppConfig.serverPath = codec.readUtf8String();
			AppConfig.tokenPrefix = codec.readUtf8String();
			AppConfig.retryCount = codec.readInt();
			AppConfig.bufferSize = codec.readInt();
			AppConfig.isPushEnabled = codec.readBoolean();
			AppConfig.isTrackingEnabled = codec.readBoolean();
			
			// A failure in the billing update is logged and swallowed, so the rest of the login
			// reply is still applied.
			try
			{
				BillingInfo.postUpdate();
			}
			catch (Exception ex)
			{
				AppLog.error("", ex);
			}
			
			User user = new User();
			user.setUserId(userId);
			user.setNickname(nickname);
			user.setStatus(status);
			// The large image is used when its id is positive; for example, small 12 and large 0
			// give image 12 with loaded false.
			user.setProfileImage(imageIdLarge > 0 ? imageIdLarge : imageIdSmall);
			user.loaded = imageIdLarge > 0;
			// The long flags are cast to int, which keeps only the low 32 bits.
			user.setFlags((int)flags);
			user.level = level;
			// Sex code 2 maps to female, 1 to male, and any other value to unknown.
			if (sex == 2)
			{
				user.setSex(User.Sex.Female);
			}
			else if (sex == 1)
			{
				user.setSex(User.Sex.Male);
			}
			else
			{
				user.setSex(User.Sex.Unknown);
			}
			
			
			user.setBirthDate(new GregorianCalendar(birthYear, birthMonth, birthDay).getTime());
			user.setRegionId(regionId);
			user.setAttributes(values);
			user.setViewMode(4);
			user.setQuote(quote);
			
			user.comment = comment;
			
			// If the local store fails, the error is logged and the user is still set on the
			// session.
			try
			{
				QuatschaApp.getLocalStore().insertOrUpdateUser(SessionManager.getInstance().getServerId(), user, 23);
		    }
			catch (Exception ex)
			{
				AppLog.error("", ex);
			}
			SessionManager.getInstance().setUser(user);
			
			AppConfig.setPermissionState(1, 1);
		}
		else
		{
			super.finish(codec);
		}
	}
}
