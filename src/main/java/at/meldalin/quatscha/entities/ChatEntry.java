/*
 * Decodes one chat message from a MessageCodec stream and keeps it for display. The constructor
 * reads the fields in a fixed wire order. It maps the numeric type code to a ChatMessageType, with
 * an emote suffix for some codes, and then builds the formatted name prefix. ChatEntryQueue hands
 * one of the two static comparators to its TreeSet. The whisper helpers compare the sender and
 * recipient ids with the session's own user id.
 */
package at.meldalin.quatscha.entities;

import android.content.Context;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.entities.text.ChatMessageType;

import java.io.IOException;
import java.util.Calendar;
import java.util.Comparator;

public class ChatEntry
{
	private ChatMessageType type;
	private User.Sex sex;
	private int userId;
	private int channelId;
	private int recipientId;
	private String username;
	private String message;
	private long timestamp;
	@SuppressWarnings("unused")
	private int roomId;
	private int color;
	private String prefix;
	private String emote;
	private int invitationId;
	private Calendar calendar;
	/**
	 * Starts true and is read from the stream only for whispers that carry a message id, so every
	 * other entry counts as delivered unless setDelivered changes it.
	 */
	private boolean delivered = true;

	// used when sorting messages
	public int messageId;
	/**
	 * Read from the stream only when messageId is -1; isHighlighted tests its bit value 4.
	 */
	public int flags;

	public boolean read;
	public boolean flagged;
	public boolean hidden;
	public String tag;

	@SuppressWarnings("unused")
	public int priority;

	/**
	 * Orders by message id when both entries have one (not -1), and otherwise by ascending
	 * timestamp; a null entry sorts first. Returning 0 makes a TreeSet treat two entries with the
	 * same id, or with no id and the same timestamp, as one element.
	 */
	public static final Comparator<ChatEntry> idOrdering = new Comparator<ChatEntry>()
	{
		@Override
		public int compare(ChatEntry a, ChatEntry b)
		{
			return compareEntries(a, b);
		}

		public int compareEntries(ChatEntry a, ChatEntry b)
		{
			if (a == null) return -1;
			if (b == null) return 1;
			
			// if both messages have message ids use them for ordering
			if (b.messageId != -1 && a.messageId != -1)
			{
				if (a.messageId == b.messageId) return 0;
				if (a.messageId > b.messageId) return 1;
				if (a.messageId < b.messageId) return -1;				
			}
			
			// otherwise fall back to timestamp ordering
			long diff = b.getTimestamp() - a.getTimestamp();
			// diff is b minus a, so with a at 1000 and b at 2000 the result is -1 and the earlier
			// entry comes first.
			if (diff == 0) return 0;
			if (diff >= 0) return -1;
			return 1;
		}
	};

	/**
	 * Same as the timestamp fallback of idOrdering, with message ids ignored; entries with equal
	 * timestamps compare equal and collapse into one in a TreeSet.
	 */
	public static final Comparator<ChatEntry> timeOrdering = new Comparator<ChatEntry>()
	{
		@Override
		public int compare(ChatEntry a, ChatEntry b)
		{
			return compareEntries(a, b);
		}

		public int compareEntries(ChatEntry a, ChatEntry b)
		{
			if (a == null) return -1;
			if (b == null) return 1;
			long diff = b.getTimestamp() - a.getTimestamp();
			if (diff == 0) return 0;
			if (diff >= 0) return -1;
			return 1;			
		}
	};

	public boolean isHighlighted()
    {
	    return (flags & 4) != 0;
    }

	public ChatMessageType getType()
	{
		return type;
	}

	public User.Sex getSex()
	{
		return sex;
	}

	public int getUserId()
	{
		return userId;
	}

	public int getChannelId()
	{
		return channelId;
	}

	public String getUsername()
	{
		return username;
	}

	public String getMessage()
	{
		return message;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public void setRoomId(int roomId)
	{
		this.roomId = roomId;
	}

	public int getRoomId()
	{
		return roomId;
	}

	public void setColor(int color)
	{
		this.color = color;
	}

	/**
	 * builds the colored name prefix including the emote
	 */
	public void buildPrefix()
	{
		// The mask drops the alpha byte, so color 0xFF3366CC gives "[col=#3366CC][bold]" followed
		// by the username, the emote and a colon. This needs username, emote and color to be set
		// already; setColor does not rebuild the prefix, so call this again after changing the
		// color.
		try
		{
			// make sure there is no transparency in color
			prefix = "[col=" + String.format("#%06X", color & 0x00ffffff) + "][bold]" + username + emote + ":[/bold][/col] ";
		}
		catch (Exception ex)
		{
			AppLog.error("generateCompactPrefix", ex);
		}
	}
	
	public String getPrefix()
	{
		return prefix;
	}
	
	public String getEmote()
	{
		return emote;
	}


	public int getColor()
	{
		return color;
	}

	public Calendar getCalendar()
	{
		// Built once on first use from timestamp and reused after that.
		if (calendar == null)
		{
			calendar = Calendar.getInstance();
			calendar.setTimeInMillis(timestamp);
		}
		return calendar;
	}

	public void setRecipientId(int recipientId)
	{
		this.recipientId = recipientId;
	}

	public int getRecipientId()
	{
		return recipientId;
	}

	/**
	 * For whisper messages only, get the partner id for the message
	 * 
	 * @return id of partner
	 */
	public int getPartnerId()
	{
		// With session user id 7, an entry from 3 to 7 and an entry from 7 to 3 both give 3; an
		// entry that does not involve the session user gives -1.
		if (recipientId == SessionManager.getInstance().getUserId()) 
			return this.userId;
		
		if (userId == SessionManager.getInstance().getUserId()) 
			return this.recipientId;
		
		return -1;
	}

	public boolean isUnreadForMe()
	{
		return (recipientId == SessionManager.getInstance().getUserId() && !delivered);
	}

	public void setDelivered(boolean delivered)
	{
		this.delivered = delivered;
	}
	
	public boolean isDelivered()
	{
		return this.delivered;
	}

	public void setInvitationId(int invitationId)
	{
		this.invitationId = invitationId;
	}

	@Override
	public String toString()
	{
		return "ChatEntry [message=" + message + ", msgTimestamp=" + timestamp + ", roomId=" + roomId + ", userId="
		        + userId + ", username=" + username + "]";
	}


	/////////////////////////////////////////////////////////
	// Codec

	public ChatEntry(MessageCodec reader) throws IOException
	{
		messageId = reader.readInt();
		// The raw code is kept so that the later field reads can branch on the wire code rather
		// than on the mapped enum.
		int t = reader.readInt();
		emote = "";
		Context context = QuatschaApp.getAppContext();

		switch (t)
		{
		case 1:
			type = ChatMessageType.TEXT;
			break;
		case 2:
			type = ChatMessageType.WHISPER;
			break;
		case 20:
			type = ChatMessageType.SYSTEM;
			break;
		case 21:
			type = ChatMessageType.INVITATION;
			break;
		case 26:
			type = ChatMessageType.GROUP;
			break;
		case 27:
			type = ChatMessageType.GROUPSYSTEM;
			break;

		case 3:
			type = ChatMessageType.SCREAM;
			emote = " " + context.getString(R.string.msg_emote_scream);
			break;
		case 4:
			type = ChatMessageType.YODEL;
			emote = " " + context.getString(R.string.msg_emote_yodel);
			break;
		case 5:
			type = ChatMessageType.WHINE;
			emote = " " + context.getString(R.string.msg_emote_whine);
			break;
		case 6:
			type = ChatMessageType.THINK;
			emote = " " + context.getString(R.string.msg_emote_think);
			break;
		case 7:
			type = ChatMessageType.MIMBLE;
			emote = " " + context.getString(R.string.msg_emote_murmur);
			break;
		case 8:
			type = ChatMessageType.EXULT;
			emote = " " + context.getString(R.string.msg_emote_excite);
			break;
		case 9:
			type = ChatMessageType.SING;
			emote = " " + context.getString(R.string.msg_emote_sing);
			break;
		case 10:
			type = ChatMessageType.YAWN;
			emote = " " + context.getString(R.string.msg_emote_yawn);
			break;
		case 11:
			type = ChatMessageType.LAUGH;
			emote = " " + context.getString(R.string.msg_emote_laugh);
			break;

		case 22:
			type = ChatMessageType.GRIN;
			emote = " " + context.getString(R.string.msg_emote_grin);
			break;
		case 23:
			type = ChatMessageType.ASK;
			emote = " " + context.getString(R.string.msg_emote_ask);
			break;
		case 24:
			type = ChatMessageType.BLUBBER;
			emote = " " + context.getString(R.string.msg_emote_blubber);
			break;
		case 25:
			type = ChatMessageType.VIP;
			emote = " " + context.getString(R.string.msg_emote_vip);
			break;

		// An unknown code is logged and shown as plain text with no emote; no extra fields are
		// read for it.
		default:
			AppLog.warn("Unknow msgType: " + t);
			type = ChatMessageType.TEXT;
			break;
		}
		
		userId = reader.readInt();
		username = reader.readUtf8Chunk();
		if (t == 2)
		{
			// Whispers carry a channel id and a recipient id. Code 26 carries only a channel id
			// and leaves recipientId at 0. All other codes set both to -1.
			channelId = reader.readInt();
			setRecipientId(reader.readInt());
		}
		else if (t == 26)
        {
            channelId = reader.readInt();
        }			
		else
		{
			channelId = -1;
			setRecipientId(-1);
		}
		message = reader.readUtf8String();

		setColor(reader.readInt());
		timestamp = reader.readLong();
		// An invitation id follows only for code 21, which maps to INVITATION.
		if (type == ChatMessageType.INVITATION)
		{
			this.setInvitationId(reader.readInt());
		}
		// Never both on the wire: whispers with a message id send the delivered flag, and entries
		// without an id (-1) send the flags word.
		if (messageId != -1 && t == 2)
        {
			delivered = reader.readBoolean();
        }
		if (messageId == -1)
        {
			flags = reader.readInt();
        }

		buildPrefix();

		sex = User.sexFromCode(reader.readInt());
    }
}
