/*
 * User record filled by one of three readers. Each reader records in recordType which one ran and
 * stores a room id in its own field, and getRoomId picks the field that matches. The boolean
 * getters test bits of flags, and getDotIconRes picks a status dot from them based on the
 * session's server type. A user list can be cached on the record, and expireCache drops it after
 * five idle minutes.
 */
package at.meldalin.quatscha.entities;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.common.SessionManager;

import java.io.IOException;
import java.util.ArrayList;

public class UserRecord
{
	// main properties
	public int userId;
	public String nickname;
	public int flags;
	public int age;
	public User.Sex sex;
	public String statusText;

	// extra info
	public String country;
	public long lastActive;
	public int rating;
	public String signature;
	public int pendingCount;

	// chat relation
	private int recordType; // 0=basic, 1=detailed, other values read from the stream

	private int mainRoomId;
	private int subRoomId;

	// temporary cache
	private ArrayList<User> cachedUsers = null;
	private long cachedAt = 0;

	public UserRecord()
	{
		super();
	}

	public UserRecord(int recordType)
	{
		this.recordType = recordType;
	}

	public boolean isOnline()
	{
		return (flags & 0x02) != 0;
	}

	public boolean isIgnored()
	{
		return (flags & 0x200) != 0;
	}

	public boolean isFlirter()
	{
		return (flags & 0x400) != 0;
	}

	public boolean isRomantic()
	{
		// Bits 0x8000 and 0x10000 form a two-bit field: 0x8000 alone, 0x10000 alone and both set
		// pick the three categories, and neither set picks none. The gay getters read the same
		// field. For flags 0x18402 the field is 0x18000, so isUnrestrained and isGayPassive hold,
		// along with isFlirter (0x400) and isOnline (0x02).
		return (flags & 0x018000) == 0x8000;
	}

	public boolean isExperimental()
	{
		return (flags & 0x018000) == 0x010000;
	}

	public boolean isUnrestrained()
	{
		return (flags & 0x018000) == 0x018000;
	}

	public boolean isGayActive()
	{
		return (flags & 0x018000) == 0x8000;
	}

	public boolean isGayActivePassive()
	{
		return (flags & 0x018000) == 0x010000;
	}

	public boolean isGayPassive()
	{
		return (flags & 0x018000) == 0x018000;
	}

	public boolean isVerified()
	{
		return (flags & 0x080000) != 0;
	}

	public boolean isPremium()
	{
		return (flags & 0x100000) != 0;
	}

	public boolean hasPendingMessages() {
		return (this.pendingCount > 0);
	}

	public int getDotIconRes()
	{
		int res = R.drawable.nd_user_dot_none;
		// Without a current server the neutral dot is returned. Server type 1 shows only flirters,
		// type 4 the gay categories, and every other type the romantic categories.
		if (SessionManager.getInstance().getServer() != null)
		{
			switch (SessionManager.getInstance().getServerType())
			{
				case 1:
					if (this.isFlirter())
					{
						res = R.drawable.nd_user_dot_flirter;
					}
					break;
				case 4:
					if (this.isGayActive())
					{
						res = R.drawable.nd_user_dot_gayactive;
					}
					else if (this.isGayActivePassive())
					{
						res = R.drawable.nd_user_dot_gayactivepassive;
					}
					else if (this.isGayPassive())
					{
						res = R.drawable.nd_user_dot_gaypassive;
					}
					break;
				default:
					if (this.isRomantic())
					{
						res = R.drawable.nd_user_dot_romantic;
					}
					else if (this.isExperimental())
					{
						res = R.drawable.nd_user_dot_experiment;
					}
					else if (this.isUnrestrained())
					{
						res = R.drawable.nd_user_dot_unrestrained;
					}
					break;
			}
		}
		return res;
	}

	public boolean isMale()
	{
		return (flags & 0x01) != 0;
	}

	public boolean isRoomListing()
	{
		return this.recordType == 1;
	}

	public boolean isPlainRecord()
	{
		return this.recordType == 0;
	}
	public boolean isOtherType()
	{
		return this.recordType == 3;
	}

	public boolean isDetailRecord()
	{
		return this.recordType == 2;
	}

	public boolean isSpecialRecord()
	{
		return this.recordType == 4;
	}

	public boolean isMaleInRoom()
	{
		// The room-presence bits are read only when recordType is 1, which readDetailed sets.
		return isRoomListing() && (flags & 0x01) != 0;
	}

	public boolean isFemaleInRoom()
	{
		return isRoomListing() && (flags & 0x02) != 0;
	}

	public boolean isSpecialInRoom()
	{
		return isRoomListing() && (flags & 0x04) != 0;
	}

	// //////////////////////////////////////////////
	// Parser

	public void readBasic(MessageCodec reader) throws IOException
	{
		recordType = 0;

		// Fields not read here, such as rating, signature and pendingCount, keep their previous
		// values.
		mainRoomId = reader.readInt();

		userId = reader.readInt();
		nickname = reader.readUtf8Chunk();
		flags = reader.readInt();
		sex = User.sexFromCode(reader.readInt());
		age = reader.readInt();

		statusText = reader.readUtf8String();

		lastActive = reader.readLong();
	}

	/**
	 * Copies only the id, nickname and flags and keeps the cached user list, unlike
	 * copyDetailFrom.
	 */
	public void copyBasicFrom(UserRecord another)
    {
		this.userId = another.userId;
		this.nickname = another.nickname;
		this.flags = another.flags;
    }

	public void readDetailed(MessageCodec reader) throws IOException
	{
		recordType = 1;

		// Unlike readBasic, this reads no sex code, so sex keeps its previous value.
		subRoomId = reader.readInt();
		userId = reader.readInt();
		nickname = reader.readUtf8Chunk();
		flags = reader.readInt();

		age = reader.readInt();
		statusText = reader.readUtf8String();
		lastActive = reader.readLong();

		rating = reader.readInt();
		signature = reader.readUtf8String();

		pendingCount = reader.readInt();
	}

	public void readFull(MessageCodec reader) throws IOException
	{
		// The record type comes from the stream, and both room ids get the same value.
		recordType = reader.readInt();

		mainRoomId = reader.readInt();
		subRoomId = mainRoomId;

		userId = reader.readInt();
		nickname = reader.readUtf8Chunk();
		flags = reader.readInt();
		age = reader.readInt();

		statusText = reader.readUtf8Chunk();		
		lastActive = reader.readLong();
	}

	public void copyDetailFrom(UserRecord another)
    {
		this.userId = another.userId;
		this.nickname = another.nickname;
		this.flags = another.flags;
		this.cachedUsers = null; // expire cached users
    }

	public int getRoomId()
	{
		// After readFull with a type other than 0 or 1 the result is -1.
		if (this.recordType == 1)
		{
			return subRoomId;
		}

		if (this.recordType == 0)
		{
			return mainRoomId;
		}

		return -1;
	}

	public ArrayList<User> getCachedUsers()
	{
		// Each read resets cachedAt, so a list that keeps being read never expires.
		cachedAt = System.currentTimeMillis();
		return cachedUsers;
	}

	public void setCachedUsers(ArrayList<User> cachedUsers)
	{
		this.cachedUsers = cachedUsers;
		cachedAt = System.currentTimeMillis();
	}

	public void expireCache() {
		// expire after 5 minutes
		if (cachedUsers != null && (cachedAt + 5* 60*1000) < System.currentTimeMillis())
		{
			// With cachedAt at 0, the list is dropped once the clock passes 300000 ms; nothing
			// clears it unless this method is called.
			cachedUsers = null;
		}
	}
}
