/*
 * Room record filled from a MessageCodec stream. read decodes the full listing, including sample
 * profiles, and then calls readUsers. readStatus refreshes rank and the capacity fields, and the
 * user lists when present. The bits in flags drive the boolean getters, and hasSpecialFlag also
 * decides which users readUsers puts into matchUsers. Equality and hashing use roomId alone, while
 * compareTo orders by rank.
 */
package at.meldalin.quatscha.entities;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.common.SessionManager;

import java.io.IOException;
import java.util.ArrayList;

public class RoomInfo implements Comparable
{
	public int roomId;
	public int rank;
	public int maxUsers;
	public int level;
	public int flags;
	public String topic;
	public String title;
	public String description;
	public ArrayList<SimpleUserInfo> profiles;
	public int capacity;
	
	public int minLevel;
	public User.Sex sex;

	public int romanticCount;
	public int experimentCount;
	public int unrestrainedCount;
	public int otherCount;
	
	public int gayActiveCount;
	public int gayActivePassiveCount;
	public int gayPassiveCount;

	public ArrayList<User> users = new ArrayList<User>();
	public ArrayList<User> visibleUsers = new ArrayList<User>();
	public ArrayList<User> matchUsers = new ArrayList<User>();
	public ArrayList<User> extraUsers = new ArrayList<User>();

	public boolean detailsLoaded;

	public boolean isLocked()
    {
		return (flags & 0x01) != 0;
    }

	public boolean isPrivate()
    {
		return (flags & 0x02) != 0;
    }

	public boolean isFull()
    {
		return (flags & 0x08) != 0;
    }

	public boolean isHidden()
	{
		return (flags & 0x20) != 0;
	}
	
	public boolean isModerated()
	{
		return (flags & 0x40) != 0;
	}
	
	public boolean isMuted()
	{
		return (flags & 0x80) != 0;
	}

	public boolean isRecordedFlag()
	{
		return (flags & 0x100) != 0;
	}
	
	public boolean hasSpecialFlag()
	{
		// readUsers calls this, so flags must already hold the current value when the user list is
		// decoded.
		return isModerated() || isMuted() | isRecordedFlag();
	}

	public boolean hasActiveUsers()
	{
		// Only the counters for the current server type matter: type 3 uses the first three
		// counters, type 4 the three gay counters, and any other type gives false.
		return ((romanticCount + experimentCount + unrestrainedCount) > 0) && SessionManager.getInstance().getServerType() == 3 || ((gayActiveCount + gayActivePassiveCount + gayPassiveCount) > 0) && SessionManager.getInstance().getServerType() == 4;
	}

	public RoomInfo()
	{
	}
	
	public RoomInfo(int roomId)
	{
		this.roomId = roomId;
    }
	

	// //////////////////////////////////////////
	// Compare logic

	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + roomId;
		return result;
	}

	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		RoomInfo other = (RoomInfo) obj;
		if (roomId != other.roomId) return false;
		return true;
	}

	@Override
    public int compareTo(Object another)
    {
		return compareByRank((RoomInfo) another);
    }

	/**
	 * Higher rank sorts first, and equal ranks sort by ascending roomId: rank 5 comes before rank
	 * 3, and two rank-5 rooms 12 and 9 come out as 9, then 12.
	 */
	public int compareByRank(RoomInfo another)
    {
	    if (rank == another.rank)
	    {
	    	if (roomId == another.roomId) return 0;
	    	if (roomId > another.roomId)
	    	{
	    		return 1;
	    	}
	    	else
	    	{
		        return -1;
	    	}
	    }
	    else if (rank < another.rank)
	    {
	    	return 1;
	    }
	    else
	    {
	        return -1;
	    }
    }



	//////////////////////////////////////////////////
	// Codec
	
	public void read(MessageCodec reader) throws IOException
	{
		roomId = reader.readInt();
		title = reader.readUtf8Chunk();
		description = reader.readUtf8String();
		rank = reader.readInt();
		maxUsers = reader.readInt();
		level = reader.readInt();
		// Read before readUsers runs, so the match list uses this room's flags.
		flags = reader.readInt();
		capacity = reader.readInt();
		topic = reader.readUtf8Chunk();
		minLevel = reader.readInt();
		sex = User.sexFromCode(reader.readInt());
		int count = reader.readInt();
		profiles = new ArrayList<SimpleUserInfo>(count);
		for (int i=0; i<count; i++)
		{
			SimpleUserInfo entry = new SimpleUserInfo();
			entry.read(reader);
			profiles.add(entry);
		}
		readUsers(reader, flags);
	}

	public void readUsers(MessageCodec reader, int roomFlags) throws IOException
	{
		// Each call replaces all four user lists and zeroes the counters before filling them.
		detailsLoaded = true; 
		
		int count = reader.readInt();
		users = new ArrayList<User>(count);
		visibleUsers = new ArrayList<User>(count);
		matchUsers = new ArrayList<User>(count);
		romanticCount = 0;
		experimentCount = 0;
		unrestrainedCount = 0;
		otherCount = 0;
		gayActiveCount = 0;
		gayActivePassiveCount = 0;
		gayPassiveCount = 0;
		for (int i=0; i<count; i++)
		{
			User entry = new User();
			entry.readStats(reader);
			if (entry.isMarked()) visibleUsers.add(entry);
			
			// Flirting users go into matchUsers only when the room has its moderated, muted or
			// recorded bit set.
			if (hasSpecialFlag() && entry.isFlirter()) matchUsers.add(entry);

			if (SessionManager.getInstance().getServerType() == 3)
			{
				if (entry.isProfileLow()) romanticCount++;
				if (entry.isProfileMed()) experimentCount++;
				if (entry.isProfileHigh()) unrestrainedCount++;
			}
			
			if (SessionManager.getInstance().getServerType() == 4)
			{
				if (entry.isGayActive()) gayActiveCount++;
				if (entry.isGayActivePassive()) gayActivePassiveCount++;
				if (entry.isGayPassive()) gayPassiveCount++;
			}
			
			users.add(entry);
		}
		
		if (SessionManager.getInstance().getServerType() == 3)
		{
			// Counts the users outside the counted categories: with server type 3, 10 users of
			// which 2 are low, 3 medium and 1 high give an otherCount of 4. For server types other
			// than 3 and 4, every user counts here.
			otherCount = count-romanticCount-experimentCount-unrestrainedCount;
		}
		else if (SessionManager.getInstance().getServerType() == 4)
		{
			otherCount = count-gayActiveCount-gayActivePassiveCount-gayPassiveCount;
		}
		else 
		{
			otherCount = count;
		}
		// A second list follows with its own count; these users go only into extraUsers and change
		// no counter.
		count = reader.readInt();
		extraUsers = new ArrayList<User>(count);
		for (int i=0; i<count; i++)
		{
			User entry = new User();
			entry.readStats(reader);
			extraUsers.add(entry);
		}
	}

	public void readStatus(MessageCodec reader) throws IOException
    {
		rank = reader.readInt();
		maxUsers = reader.readInt();
		level = reader.readInt();
		// When this is false, no user data follows and the existing lists stay as they are.
		detailsLoaded = reader.readBoolean();
		if (detailsLoaded)
		{
			readUsers(reader, 0);
		}
		try
		{
			// flags comes after the user lists here, so matchUsers above was built with the
			// previous flags; if this read throws, the old value stays.
			flags = reader.readInt();
		}
		catch (Exception ex)
		{
			// flags may be missing from the response; ignored
		}
    }	
}
