/*
 * Represents one chat list entry, either a one-to-one or a group conversation, built from explicit
 * values or from a database Cursor and written back by toContentValues under the same column
 * names. Every constructor ends with updatePicMsgFlag and then loadImageKeys. That order matters,
 * because loadImageKeys reads the hasPicMsg and picMsgId values that updatePicMsgFlag may set. The
 * resulting keys are image cache file names, which getAvatar and getPicMsgBitmap use to look up
 * cached bitmaps, falling back to bundled drawables when an entry is absent.
 */
package at.meldalin.quatscha.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.common.UGCContentType;
import at.meldalin.quatscha.util.UIUtils;

public class Conversation extends ConversationBase{
	public boolean isGroup;
	public String lastMessage;
	public String picMsgId;
	public String picMsgUrl; 
	public String wearableString;
	public boolean hasPicMsg;
	/**
	 * Starts at 1 for conversations built from values; the Cursor constructor overwrites it with
	 * the stored count.
	 */
	public int newMsgCount = 1;
	
	// sender info
	public String senderName;
	public int senderPicId;
	public String senderPicUrl;
	public User.Sex senderSex;
	public int senderId;
	
	// group info
	public int groupId;
	public String groupName;
	public int groupPicId;
	public String groupPicUrl;
	
	/**
	 * Computed only in loadImageKeys and left null when the matching condition fails, which the
	 * TextUtils.isEmpty checks in getAvatar and getPicMsgBitmap treat as "no image".
	 */
	public String picMsgImageKey;
	public String profileImageKey;
	public String groupImageKey;
	
	/**
	 * 
	 * Single Chat (1:1)
	 * 
	 * @param receiverId
	 * @param serverAppId
	 * @param senderName
	 * @param senderPicId
	 * @param senderSex
	 * @param lastMessage
	 * @param wearableString
	 * @param picMsgId
	 * @param picMsgUrl
	 */
	public Conversation(int receiverId, int serverAppId, String senderName, int senderPicId, String senderPicUrl, 
			User.Sex senderSex, int senderId, String lastMessage, String picMsgId, String picMsgUrl, String wearableString) {
		this.receiverId = receiverId;
		this.serverAppId = serverAppId;
		this.senderName = senderName;
		this.senderPicId = senderPicId;
		this.senderPicUrl = senderPicUrl;
		this.senderSex = senderSex;
		this.senderId = senderId;
		this.lastMessage = lastMessage;
		this.picMsgId = picMsgId;
		this.picMsgUrl = picMsgUrl;
		this.wearableString = wearableString;
		
		// Group fields keep their defaults here, so groupPicId stays 0 and no groupImageKey is
		// built.
		isGroup = false;
		updatePicMsgFlag();
		loadImageKeys();
	}
	
	/**
	 * 
	 * Group Chat
	 * 
	 * @param receiverId
	 * @param serverAppId
	 * @param groupId
	 * @param groupName
	 * @param groupPicId
	 * @param lastMessage
	 * @param picMsgId
	 * @param picMsgUrl
	 */
	public Conversation(int receiverId, int serverAppId, int groupId, String groupName, int groupPicId, String groupPicUrl, 
			 String senderName, String lastMessage, String picMsgId, String picMsgUrl, String wearableString) {
		this.receiverId = receiverId;
		this.serverAppId = serverAppId;
		this.groupId = groupId;
		this.groupName = groupName;
		this.groupPicId = groupPicId;
		this.groupPicUrl = groupPicUrl;
		this.senderName = senderName;
		this.lastMessage = lastMessage;
		this.picMsgId = picMsgId;
		this.picMsgUrl = picMsgUrl;
		this.wearableString  = wearableString;
		
		// senderPicId, senderId and senderSex are not set here, so senderPicId stays 0, no
		// profileImageKey is built, and senderSex stays null.
		isGroup = true;
		updatePicMsgFlag();
		loadImageKeys();
	}
	
	public Conversation(Cursor c) {
		receiverId = c.getInt(c.getColumnIndexOrThrow("receiver"));
		serverAppId = c.getInt(c.getColumnIndexOrThrow("serverappid"));
		// Any stored value other than 1 reads as false, matching the 1/0 written by
		// toContentValues.
		isGroup = c.getInt(c.getColumnIndexOrThrow("isgroup")) == 1;
		lastMessage = c.getString(c.getColumnIndexOrThrow("lastmessage"));
		wearableString = c.getString(c.getColumnIndexOrThrow("wearablestring"));
		// The stored flag can still be switched to true by updatePicMsgFlag when picmsgurl is
		// non-empty; it is never cleared there.
		hasPicMsg = c.getInt(c.getColumnIndexOrThrow("haspicmsg")) == 1;
		picMsgId = c.getString(c.getColumnIndexOrThrow("picmsgid"));
		picMsgUrl = c.getString(c.getColumnIndexOrThrow("picmsgurl"));
		newMsgCount = c.getInt(c.getColumnIndexOrThrow("newmsgcount"));
		
		// sender info
		senderId = c.getInt(c.getColumnIndexOrThrow("senderid"));
		senderName = c.getString(c.getColumnIndexOrThrow("sendername"));
		senderPicId = c.getInt(c.getColumnIndexOrThrow("senderpicid"));
		senderPicUrl = c.getString(c.getColumnIndexOrThrow("senderpicurl"));
		
		// Sex is stored as an enum ordinal; any value matching neither Female nor Male falls back
		// to Unknown.
		int sex = c.getInt(c.getColumnIndexOrThrow("sendersex")); 
		if(sex == User.Sex.Female.ordinal()) senderSex = User.Sex.Female;
		else if(sex == User.Sex.Male.ordinal()) senderSex = User.Sex.Male;
		else senderSex = User.Sex.Unknown;
		
		// group info
		groupId = c.getInt(c.getColumnIndexOrThrow("groupid"));
		groupName = c.getString(c.getColumnIndexOrThrow("groupname"));
		groupPicId = c.getInt(c.getColumnIndexOrThrow("grouppicid"));
		groupPicUrl = c.getString(c.getColumnIndexOrThrow("grouppicurl"));
		
		updatePicMsgFlag();
		loadImageKeys();
	}
	
	public ContentValues toContentValues() {
		ContentValues contentValues = new ContentValues();
		
		contentValues.put("receiver", receiverId);
		contentValues.put("serverappid", serverAppId);
		contentValues.put("isgroup", isGroup ? 1 : 0);
		contentValues.put("lastmessage", lastMessage);
		contentValues.put("wearablestring", wearableString);
		contentValues.put("haspicmsg", hasPicMsg ? 1 : 0);
		contentValues.put("picmsgid", picMsgId);
		contentValues.put("picmsgurl", picMsgUrl);
		contentValues.put("newmsgcount", newMsgCount);
		
		// sender info
		contentValues.put("senderid", senderId);
		contentValues.put("sendername", senderName);
		contentValues.put("senderpicid", senderPicId);
		contentValues.put("senderpicurl", senderPicUrl);
		// A null sex is written as 0, so reading it back yields Female or Male if either has
		// ordinal 0, otherwise Unknown.
		contentValues.put("sendersex", senderSex != null ? senderSex.ordinal() : 0);
		
		// group info
		contentValues.put("groupid", groupId);
		contentValues.put("groupname", groupName);
		contentValues.put("grouppicid", groupPicId);
		contentValues.put("grouppicurl", groupPicUrl);
		
		return contentValues;
	}

	public String getDisplayName() {
		// May return null when the relevant name was never set.
		return (isGroup) ? groupName : senderName;
	}
	
	/**
	 * 
	 * Liefert Avatarbild fuer diese Konversation, basierend auf Geschlecht und Gruppenbild
	 * 
	 * @param getLargest
	 * @return
	 */
	public Bitmap getAvatar(boolean getLargest) {
		Bitmap avatarBitmap;
		int avatarId;
		// The large variant is a fixed 400 px square; the small one is 50 dp converted to pixels
		// for the current screen.
		int dpSize = (getLargest) ? 400 : UIUtils.dpToPx(50);
		
		if (isGroup) {
			// im Gruppenchat
			if (!TextUtils.isEmpty(groupImageKey)) {
				// Gruppe hat Avatar
				uk.co.senab.bitmapcache.CacheableBitmapDrawable entry = QuatschaApp.getImageCache().get(groupImageKey);
				if (entry != null) {
					// Bild ist im Bitmap Cache
					Bitmap gb = entry.getBitmap();
					// The cached bitmap is centred on a transparent square. For example, dpSize
					// 400 and a 250 px wide image gives an x offset of 200 - 125 = 75; an image
					// larger than dpSize gets a negative offset, and its edges are cut off.
					avatarBitmap = Bitmap.createBitmap(dpSize, dpSize, Bitmap.Config.ARGB_8888);
					Canvas avatarCanvas = new Canvas(avatarBitmap);
					
					avatarCanvas.drawBitmap(gb, (dpSize / 2 - gb.getWidth() / 2), 
							(dpSize / 2 - gb.getHeight() / 2), null);
					
				} else {
					// Fallback for a group image that is not yet cached: a filled circle in the
					// notification colour with the users icon centred on it.
					avatarId = R.drawable.ic_action_users;
					
					// TODO: body nicht in Cache, was passiert dann???
					Bitmap bodyBitmap = BitmapFactory.decodeResource(QuatschaApp.getAppContext().getResources(), avatarId);
					avatarBitmap = Bitmap.createBitmap(dpSize, dpSize, Bitmap.Config.ARGB_8888);
					
					Paint paint = new Paint();
					paint.setAntiAlias(true);
					paint.setColor(QuatschaApp.getAppContext().getResources().getColor(R.color.notification_circle_background));
					Canvas avatarCanvas = new Canvas(avatarBitmap);
					// A radius of dpSize / 2 makes the circle touch all four edges, leaving the
					// corners transparent.
					avatarCanvas.drawCircle(dpSize / 2, dpSize / 2, dpSize / 2, paint);
					avatarCanvas.drawBitmap(bodyBitmap, (dpSize / 2 - bodyBitmap.getWidth() / 2), 
							(dpSize / 2 - bodyBitmap.getHeight() / 2), paint);
				}
			} else {
				avatarId = R.drawable.ic_action_users;
				
				// TODO: body nicht in Cache, was passiert dann???
				Bitmap bodyBitmap = BitmapFactory.decodeResource(QuatschaApp.getAppContext().getResources(), avatarId);
				avatarBitmap = Bitmap.createBitmap(dpSize, dpSize, Bitmap.Config.ARGB_8888);
				
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setColor(QuatschaApp.getAppContext().getResources().getColor(R.color.notification_circle_background));
				Canvas avatarCanvas = new Canvas(avatarBitmap);
				avatarCanvas.drawCircle(dpSize / 2, dpSize / 2, dpSize / 2, paint);
				avatarCanvas.drawBitmap(bodyBitmap, (dpSize / 2 - bodyBitmap.getWidth() / 2), 
						(dpSize / 2 - bodyBitmap.getHeight() / 2), paint);
			}
		} else {
			// im Einzelchat
			
			if (!TextUtils.isEmpty(profileImageKey)) {
				// Benutzer hat Profil
				uk.co.senab.bitmapcache.CacheableBitmapDrawable entry = QuatschaApp.getImageCache().get(profileImageKey);
				if (entry != null) {
					// Bild ist im Bitmap Cache
					Bitmap pb = entry.getBitmap();
					avatarBitmap = Bitmap.createBitmap(dpSize, dpSize, Bitmap.Config.ARGB_8888);
					Canvas avatarCanvas = new Canvas(avatarBitmap);
					avatarCanvas.drawBitmap(pb, (dpSize / 2 - pb.getWidth() / 2), 
							(dpSize / 2 - pb.getHeight() / 2), null);
					
				} else {
					// TODO verschwommenes Profile?
					Bitmap bodyBitmap = BitmapFactory.decodeResource(QuatschaApp.getAppContext().getResources(), 
																		UIUtils.getAvatarResId(senderSex, 2, senderId));
					avatarBitmap = Bitmap.createBitmap(dpSize, dpSize, Bitmap.Config.ARGB_8888);
					Canvas avatarCanvas = new Canvas(avatarBitmap);
					avatarCanvas.drawBitmap(bodyBitmap, (dpSize / 2 - bodyBitmap.getWidth() / 2), 
							(dpSize / 2 - bodyBitmap.getHeight() / 2), null);
				}
			} else {
				// With no profile key, the same sex-based drawable is used as in the uncached case
				// above.
				avatarId = UIUtils.getAvatarResId(senderSex, 2, senderId);
				
				// TODO: body nicht in Cache, was passiert dann???
				Bitmap bodyBitmap = BitmapFactory.decodeResource(QuatschaApp.getAppContext().getResources(), avatarId);
				avatarBitmap = Bitmap.createBitmap(dpSize, dpSize, Bitmap.Config.ARGB_8888);
				Canvas avatarCanvas = new Canvas(avatarBitmap);
				avatarCanvas.drawBitmap(bodyBitmap, (dpSize / 2 - bodyBitmap.getWidth() / 2), 
						(dpSize / 2 - bodyBitmap.getHeight() / 2), null);
			}
		}
		
		return avatarBitmap;		
	}
	
	/**
	 * 
	 * Liefert Bitmap von passendem Bild aus dem Chat, wenn im Bitmap Cache enthalten
	 * 
	 * @return
	 */
	public Bitmap getPicMsgBitmap() {
		Bitmap bitmap;
		
		// Only reads the cache and never starts a download, so null means either no picture
		// message or an image not loaded yet.
		if (!TextUtils.isEmpty(picMsgImageKey)) {
			uk.co.senab.bitmapcache.CacheableBitmapDrawable entry = QuatschaApp.getImageCache().get(picMsgImageKey);
			if (entry != null) {
				bitmap = entry.getBitmap();
				return bitmap;
			}
		}
		
		return null;
	}
	
	/*
	 * hasPicMsg und picMsgId aus picMsgUrl uebernehmen
	 */
	private void updatePicMsgFlag() {
		// Only ever sets the flag; picMsgId is replaced by the URL, so the picture-message cache
		// key is built from the URL.
		if(!TextUtils.isEmpty(picMsgUrl)){
			hasPicMsg = true;
			picMsgId = picMsgUrl;
		}
	}
	
	private void loadImageKeys() {
		// pic msg
		if (hasPicMsg) {
			// The picture-message key uses serverAppId with content id 0 and picMsgId, at a 250 dp
			// square size.
			ImageInfo imageInfo = new ImageInfo(serverAppId, 0, UGCContentType.PicMsg, UIUtils.dpToPx(250), 
					UIUtils.dpToPx(250), 1, 0, picMsgId, 0, 0);
			picMsgImageKey = imageInfo.getFileName();
		}
		
		// 1:1 chat, user profil
		if (senderPicId > 0) {
			// Profile and group keys use the session's server id rather than serverAppId, so they
			// depend on the session state at construction time.
			ImageInfo imageInfo = new ImageInfo(
					SessionManager.getInstance().getServerId(), senderPicId,
					UGCContentType.ProfileImage, UIUtils.dpToPx(250), UIUtils.dpToPx(250),
					1, 0, null, 0, 0);

			profileImageKey = imageInfo.getFileName();
		}

		// group chat, group image
		if (groupPicId > 0) {
			ImageInfo imageInfo = new ImageInfo(
					SessionManager.getInstance().getServerId(), groupPicId,
					UGCContentType.GroupImage, UIUtils.dpToPx(250), UIUtils.dpToPx(250),
					1, 0, null, 0, 0);

			groupImageKey = imageInfo.getFileName();
		}
	}
}
