/*
 * Describes one piece of media on its way to upload or send: its path or Uri, MIME type, media
 * kind, rotation, size, and its chat or album target. It travels between Android components as a
 * Parcelable, and static helpers map extensions to MIME types and build timestamped file names.
 * After an upload ends, finishUpload reacts to the state: it hides the item when done, resends the
 * chat command when failed, and otherwise sends title and album for the new item and clears cached
 * album and content lists. It then deletes a temporary external file and can update the session
 * user's profile image.
 */
package at.meldalin.quatscha.entities;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.ChatCommands;
import at.meldalin.quatscha.common.ContentCache;
import at.meldalin.quatscha.common.EntityListCache;
import at.meldalin.quatscha.common.RequestHelper;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.common.UGCContentType;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ContentObject implements Parcelable {

	private String path;
	private String fileName;
	private String mimeType;
	public UGCAlbum album;
	private long size;
	public long length;
	public int uploadId;
	public int albumId;
	private int rotation = 0; // 0 no rotation, 1 = 90 deg, 2 = 180 deg, 3 =
								// 270 deg
	private String description = ""; // description
	public boolean selected = false;
	public boolean autoPlay = false;

	public int remoteId;
	public int sourceId = -1;
	public Uri uri;
	public String text;
	public int threadId;
	public int sendMode;
	public int state;
	public boolean isCompressed;
	public int uploadTokenId;

	public int width;
	public int height;
	private int mediaKind; // 1 = image, 2 = video
	public boolean visible = true;
	public String caption = null;

	// Upload parameters sent by ContentUploadRequest for the matching media kind
	public int duration = -1; // video length in seconds, -1 = read from the file when needed
	public int streamIndex;
	public boolean folder;
	public int parentId;
	public int linkType;

	public ContentObject() {
	}

	private static String padTwo(int n) {
		// Zero-pads values below 10 to two digits; for example, 5 becomes "05" and 12 stays "12".
		return n < 10 ? "0" + n : "" + n;
	}

	public static String formatDate(long timeStamp, String delim, boolean time) {
		long ts = timeStamp;
		// A timeStamp of 0 means the current time.
		if (timeStamp == 0)
			ts = System.currentTimeMillis();

		Date date = new Date(ts);
		// Calendar.getInstance uses the device's default time zone, so the same timestamp can
		// format differently on other devices.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int s = 0;
		// The time part is a single count of seconds since midnight, not hours and minutes;
		// 14:05:09 gives 14*3600 + 5*60 + 9 = 50709.
		if (time) {
			s = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60
					+ calendar.get(Calendar.MINUTE) * 60;
			s += calendar.get(Calendar.SECOND);
		}
		// Day and month are padded, and the zero-based Calendar month is raised by one, so day 7
		// of month index 2 gives "07", delim, "03", delim, year. The year and the seconds are not
		// padded.
		return padTwo(calendar.get(Calendar.DAY_OF_MONTH))
				+ delim
				+ padTwo(calendar.get(Calendar.MONTH) + 1)
				+ delim
				+ calendar.get(Calendar.YEAR)
				+ (time ? delim + s : "");
	}

	public static String mimeTypeOf(String fn) {
		// The whole argument is compared against bare extensions. So "JPG" maps to "image/jpg",
		// but a full name such as "a.jpg" matches nothing and returns null, as does any unlisted
		// extension.
		String ext = fn.toLowerCase(Locale.US);
		return ext.equals("jpg") || ext.equals("jpeg") ? "image/jpg"
				: ext.equals("png") ? "image/png"
						: ext.equals("bmp") ? "image/bmp"
								: ext.equals("gif") ? "image/gif"
										: ext.equals("3gp")
												|| ext.equals("3gpp")
												|| ext.equals("3gpp2") ? "video/3gpp"
												: ext.equals("mpg")
														|| ext.equals("mpeg")
														|| ext.equals("mp4")
														|| ext.equals("m4v")
														|| ext.equals("m4a") ? "video/mpeg"
														: ext.equals("avi") ? "video/x-msvideo"
																: ext.equals("wmv") ? "video/x-ms-wmv"
																		: ext.equals("movie") ? "video/x-sgi-movie"
																				: ext.equals("qt")
																						|| ext.equals("mov") ? "video/quicktime"
																						: null;
	}

	public static String buildFileName(long storeTime, String mimeType) {
		String fileName;
		if (mimeType != null) {
			int p = mimeType.indexOf("/");
			if (p != -1) {
				// The subtype after the slash becomes the extension; jpeg is shortened to jpg, and
				// h263-2000 and 3gpp both become 3gp. So "image/jpeg" yields the formatDate stamp
				// plus ".jpg".
				fileName = mimeType.substring(p + 1, mimeType.length());

				if (fileName.equals("jpeg")) {
					fileName = "jpg";
				} else if (fileName.equals("h263-2000")) {
					fileName = "3gp";
				} else if (fileName.equals("3gpp")) {
					fileName = "3gp";
				}

				return formatDate(storeTime, "_", true) + "." + fileName;
			}
		}

		// A null MIME type, or one without a slash, gives the bare timestamp with no extension.
		return formatDate(storeTime, "_", true);
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getFileName() {
		// Built lazily from the current time and MIME type, then kept, so later calls return the
		// same name even if the MIME type changes.
		if (this.fileName == null) {
			this.fileName = ContentObject.buildFileName(0, this.getMimeType());
		}

		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getTitle() {
		// The title is kept in description, the field that is parceled and that finishUpload sends
		// for the new item.
		return description;
	}

	public void setTitle(String title) {
		this.description = title;
	}

	public int getRotation() {
		return rotation;
	}

	public void setRotationDegrees(int degrees) {
		// Stores the 0 to 3 code held in rotation: 90, 180 and 270 become 1, 2 and 3, and any
		// other value is stored unchanged, so 0 stays 0.
		switch (degrees) {
		case 90:
			this.rotation = 1;
			break;
		case 180:
			this.rotation = 2;
			break;
		case 270:
			this.rotation = 3;
			break;
		default:
			this.rotation = degrees;
			break;
		}
	}

	public int getRotationDegrees() {
		int degrees = 0;

		// Reverse of setRotationDegrees; any code outside 1 to 3 reads as 0 degrees.
		switch (this.rotation) {
		case 1:
			degrees = 90;
			break;
		case 2:
			degrees = 180;
			break;
		case 3:
			degrees = 270;
			break;
		case 0:
		default:
			degrees = 0;
			break;
		}

		return degrees;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public boolean isVideo() {
		// Either source is enough: mediaKind 2, or a MIME type containing "video". So mediaKind 0
		// with "video/mp4" still counts as video.
		return (mediaKind != 0 && mediaKind == 2)
				|| (this.mimeType != null && this.mimeType.indexOf("video") != -1);
	}

	public boolean isImage() {
		// Same rule as isVideo, using mediaKind 1 and "image".
		return (mediaKind != 0 && mediaKind == 1)
				|| (this.mimeType != null && this.mimeType.indexOf("image") != -1);
	}

	public void setMediaKind(int newMediaKind) {
		mediaKind = newMediaKind;
	}

	public int getMediaKind() {
		return mediaKind;
	}

	/** Whether the upload becomes the profile picture: the choice made on the upload screen. */
	public boolean isAvatar() {
		return selected;
	}

	/**
	 * The UGCContentType value of the upload: a profile image or video for the avatar album
	 * (albumId -2), a live image or video otherwise.
	 */
	public int getContentType() {
		boolean avatar = albumId == -2;
		if (isVideo())
			return (avatar ? UGCContentType.ProfileVideo : UGCContentType.LiveVideo).getValue();
		return (avatar ? UGCContentType.ProfileImage : UGCContentType.LiveImage).getValue();
	}

	/**
	 * Video length in whole seconds, read once from the file's metadata; 0 if unknown.
	 */
	public int getDuration() {
		// Negative means not yet read. Setting 0 before the read means a failed read is not
		// retried on later calls.
		if (duration < 0) {
			duration = 0;
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				// The Uri, opened through the app context, takes precedence over the path.
				if (uri != null)
					retriever.setDataSource(QuatschaApp.getAppContext(), uri);
				else if (path != null)
					retriever.setDataSource(path);
				String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				if (ms != null)
					duration = (int) (Long.parseLong(ms) / 1000);
			} catch (Exception e) {
				AppLog.error("getDuration", e);
			} finally {
				try {
					// Released in finally so the retriever is freed on failure too; errors from
					// release itself are ignored.
					retriever.release();
				} catch (Exception ignored) {
				}
			}
		}
		return duration;
	}

	public boolean isVisible() {
		return visible;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public boolean isFailed() {
		// State 3 marks a failed send and 5 a finished upload; finishUpload branches on both.
		return this.state == 3;
	}

	public boolean isDone() {
		return this.state == 5;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the Parcel constructor read for read. album, uploadTokenId,
		// duration, streamIndex, folder, parentId and linkType are not written, so a rebuilt copy
		// has them at their defaults, with duration -1 so it is read again from the file.
		dest.writeString(path);
		dest.writeString(fileName);
		dest.writeString(mimeType);
		dest.writeLong(size);
		dest.writeLong(length);
		dest.writeInt(uploadId);
		dest.writeInt(albumId);
		dest.writeInt(rotation);
		dest.writeString(description);
		dest.writeByte((byte) (selected ? 1 : 0));
		dest.writeInt(mediaKind);
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeByte((byte) (autoPlay ? 1 : 0));
		dest.writeInt(state);
		// A 0 or 1 presence flag precedes the Uri, because a null Uri has no writeToParcel to
		// call.
		if (uri == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			uri.writeToParcel(dest, flags);
		}
		dest.writeByte((byte) (visible ? 1 : 0));
		dest.writeString(caption);
		dest.writeString(text);
		dest.writeInt(threadId);
		dest.writeInt(remoteId);
		dest.writeInt(sourceId);
		dest.writeInt(sendMode);
		dest.writeByte((byte) (isCompressed ? 1 : 0));
	}

	protected ContentObject(Parcel in) {
		path = in.readString();
		fileName = in.readString();
		mimeType = in.readString();
		size = in.readLong();
		length = in.readLong();
		uploadId = in.readInt();
		albumId = in.readInt();
		rotation = in.readInt();
		description = in.readString();
		selected = in.readByte() != 0;
		mediaKind = in.readInt();
		width = in.readInt();
		height = in.readInt();
		autoPlay = in.readByte() != 0;
		state = in.readInt();
		// Reads the Uri only when the flag is 1; otherwise uri stays null.
		if (in.readInt() == 1) {
			uri = Uri.CREATOR.createFromParcel(in);
		}
		visible = in.readByte() != 0;
		caption = in.readString();
		text = in.readString();
		threadId = in.readInt();
		remoteId = in.readInt();
		sourceId = in.readInt();
		sendMode = in.readInt();
		isCompressed = in.readByte() != 0;
	}

	public static final Parcelable.Creator<ContentObject> CREATOR = new Parcelable.Creator<ContentObject>() {
		public ContentObject createFromParcel(Parcel in) {
			return new ContentObject(in);
		}

		public ContentObject[] newArray(int size) {
			return new ContentObject[size];
		}
	};

	@Override
	public boolean equals(Object obj) {
		if (obj == null || (obj != null && !(obj instanceof ContentObject))) {
			return false;
		}

		ContentObject other = (ContentObject) obj;

		// Equality rests only on mediaKind and uploadId; path, Uri and all other fields are
		// ignored, so two objects with uploadId 0 and the same kind count as equal.
		boolean equal = (this.mediaKind == other.mediaKind && this.uploadId == other.uploadId) ? true
				: false;
		return equal;
	}

	public void finishUpload(String caption, int newProfileImageId) {

		// Branches on the upload state: done hides remoteId in the entity list cache, failed
		// resends the chat text, and any other state treats the upload as having produced a new
		// item.
		if (this.isDone()) {
			EntityListCache.getInstance().requestHide(this.remoteId);
		} else if (this.isFailed()) {
			if (TextUtils.isEmpty(caption)) {
				caption = "";
			}
			// An empty or null caption becomes "", so text still gains a trailing space.
			this.text += " " + caption;
			// sendMode 2 sends to the room remoteId; any other mode sends on threadId.
			if (this.sendMode == 2) {
				ChatCommands.sendRoomCommand(this.remoteId, this.text);
			} else {
				ChatCommands.sendRawCommand(this.threadId, this.text);
			}
		} else {
			// the title and album chosen on the upload screen go to the new item (15126 has no
			// field for them)
			if (newProfileImageId > 0 && !TextUtils.isEmpty(this.description))
				RequestHelper.requestTextIds(new int[] { newProfileImageId }, this.description, null, null);
			// Both follow-up requests need a positive newProfileImageId. The album request also
			// needs albumId above 0, so the avatar album -2 is skipped.
			if (newProfileImageId > 0 && this.albumId > 0)
				RequestHelper.requestIdsWithCount(new int[] { newProfileImageId }, this.albumId, null, null);
			// update album and content list
			ContentCache.getInstance().clearAlbums();
			// The parameter object identifies the cached list for this album and the session
			// user's id; removeContentList drops that entry after all albums were cleared.
			UGCContentListParameter params = new UGCContentListParameter(1);
			params.setSubcategoryId(this.albumId);
			params.setOwnerUserId(SessionManager.getInstance().getUserId());
			ContentCache.getInstance().removeContentList(params);
		}

		try {
			// Runs in every state. A Uri containing externalFile.jpg triggers a tracking event and
			// deletion of the file at its path; any failure is logged and does not stop the
			// profile update below.
			if (this.uri != null
					&& this.uri.toString().contains("externalFile.jpg")) {
				QuatschaApp.trackEvent("upload", "gotexternalintent_done", "",
						0L);
				File file = new File(this.uri.getPath());
				file.delete();
			}
		} catch (Exception ue) {
			AppLog.error("deletecachefile", ue);
		}

		// The profile image is updated only for the avatar choice with a positive id, and only
		// when the session has a user.
		if (this.selected && newProfileImageId > 0) {
			if (SessionManager.getInstance().getUser() != null) {
				SessionManager.getInstance().getUser()
						.updateProfileImage(newProfileImageId);
			}
		}
	}
}
